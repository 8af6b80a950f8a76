package cn.calredor.creator;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and calls its plugins as the web page does, through
 * Capacitor's bridge. */
final class WebLayer {

  final MainActivity activity;
  /** Every script the bridge ran in the WebView, plugin answers and events among them. */
  final List<String> scripts = new ArrayList<>();
  private int callbacks;

  WebLayer() {
    // The device's WebView package, which Capacitor reads at start.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  WebView webView() {
    return activity.getBridge().getWebView();
  }

  /** Posts a call and returns its callbackId. */
  String post(String plugin, String method, String options) {
    String id = String.valueOf(++callbacks);
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method +
      "\",\"options\":" + options + "}");
    return id;
  }

  /** The messages the page got for a callbackId so far. */
  List<JSONObject> messages(String id) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    for (String script : scripts) {
      JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      if (id.equals(message.getString("callbackId"))) found.add(message);
    }
    return found;
  }

  /** Idles the main thread until the plugin's threads give a value, for at most half a minute. */
  <T> T await(Callable<T> value) throws Exception {
    for (int tries = 0; tries < 1500; tries += 1) {
      idle();
      T found = value.call();
      if (found != null) return found;
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }

  /** Waits for the first answer to a call. */
  JSONObject answer(String id) throws Exception {
    return await(() -> messages(id).isEmpty() ? null : messages(id).get(0));
  }

  /** Waits for the activity that a plugin starts for a result. */
  IntentForResult started() throws Exception {
    return await(() -> shadowOf(activity).getNextStartedActivityForResult());
  }

  JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(post(plugin, method, options));
  }

  static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /** Runs the main thread's due tasks one by one, keeping each script they run. */
  void idle() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    while (!looper.isIdle()) {
      looper.runOneTask();
      String script = shadowOf(webView()).getLastEvaluatedJavascript();
      if (script != null && script.startsWith("window.Capacitor.fromNative(") &&
          (scripts.isEmpty() || scripts.get(scripts.size() - 1) != script)) scripts.add(script);
    }
  }
}
