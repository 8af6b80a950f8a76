/*
 * Hosts the Capacitor web app, registering the export and update plugins and, only in debuggable
 * builds, relaxing the WebView's mixed-content rule.
 */
package cn.calredor.creator;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(SaveExportPlugin.class);
    registerPlugin(UpdatePlugin.class);
    super.onCreate(savedInstanceState);
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      getBridge().getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }
  }

}
