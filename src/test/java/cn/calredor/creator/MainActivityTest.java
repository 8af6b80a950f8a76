/*
 * Starts MainActivity under Robolectric and checks that the export and update plugins answer calls
 * from the page. It also checks that the WebView allows mixed content only when the application
 * info carries the debuggable flag.
 */
package cn.calredor.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startRegistersBothPluginsAndKeepsMixedContentOfARelease() throws Exception {
    WebLayer web = new WebLayer();
    assertNotEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.webView().getSettings().getMixedContentMode());
    // An empty path gets the same refusal as any path that names no export. That answer shows the
    // export plugin is registered and reachable through the bridge.
    assertEquals("无法打开文件保存位置。", WebLayer.error(web.call("WhaleExport", "save", "{\"path\":\"\"}")));
    // Nothing serves updates.example in this test.
    assertEquals("无法检查新版本。", WebLayer.error(web.call("WhaleUpdates", "check", "{}")));
  }

  @Test
  public void debuggableBuildAllowsMixedContent() {
    // The flag is set before WebLayer builds the activity, so the WebView it creates already sees
    // a debuggable build.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
      new WebLayer().webView().getSettings().getMixedContentMode());
  }
}
