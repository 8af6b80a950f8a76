/*
 * Runs the update plugin's check and install calls against a local HTTPS server on port 443. That
 * server signs a manifest of the APK files in a temporary folder. The server starts before the
 * activity is built and is stopped after each test. check compares the offered versions with the
 * installed 1.0.0. install needs the unknown-sources permission, downloads the file into the
 * cache's whale-updates folder, rejects it on a hash or version mismatch, and hands it to the
 * system installer, whose result becomes the call's answer.
 */
package cn.calredor.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import updates.UpdateServer;

// The stand-in's JDK HTTPS server resets handshakes in a JVM where Conscrypt is installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class UpdatePluginTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();
  private HttpsServer server;
  private WebLayer web;

  @Before
  public void start() throws Exception {
    // The folder is empty until a test offers a file, so the manifest starts with no artifacts.
    server = UpdateServer.start(new UpdateServer(folder.getRoot(), UpdateServer.releaseKey()));
    web = new WebLayer();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /** Puts a file for the stand-in to offer as that version. */
  private File offer(String version, byte[] bytes) throws Exception {
    // The name has to match the server's pattern of three numeric parts, or the file is left out
    // of the manifest.
    return Files.write(folder.getRoot().toPath().resolve("鲸鱼工场-" + version + "-Android.apk"), bytes).toFile();
  }

  private JSONObject check() throws Exception {
    return web.call("WhaleUpdates", "check", "{}");
  }

  @Test
  public void checkOffersANewerVersionOnly() throws Exception {
    offer("1.0.0", new byte[] {1});
    // Only 1.0.0 is offered, which is no newer than the installed version, so check answers an
    // empty object.
    assertEquals(0, check().getJSONObject("data").length());
    offer("1.0.1", new byte[] {1, 2, 3});
    JSONObject offer = check().getJSONObject("data");
    assertEquals("1.0.0", offer.getString("installedVersion"));
    assertEquals("1.0.1", offer.getString("version"));
    // bytes is the file length the manifest reports, three here.
    assertEquals(3, offer.getLong("bytes"));
  }

  @Test
  public void checkRejectsAManifestThatTheReleaseKeyDidNotSign() throws Exception {
    // Swaps the handler for one that signs with a fresh random RSA key. The signature then fails
    // against the release key, and check errors even though 1.0.1 is offered.
    server.removeContext("/");
    server.createContext("/", new UpdateServer(folder.getRoot(),
      KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
    offer("1.0.1", new byte[] {1});
    assertEquals("无法检查新版本。", WebLayer.error(check()));
  }

  /** Offers the update that resources.sh builds: this package at version 1.0.1, versionCode 2. */
  private void offerUpdate(String version) throws Exception {
    offer(version, Files.readAllBytes(Paths.get("target/update.apk")));
  }

  private String install(String version) {
    return web.post("WhaleUpdates", "install", "{\"version\":\"" + version + "\"}");
  }

  private void allowInstalls(boolean allowed) {
    shadowOf(web.activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  @Test
  public void installHandsTheVerifiedUpdateToTheSystemInstaller() throws Exception {
    offerUpdate("1.0.1");
    File updates = new File(web.activity.getCacheDir(), "whale-updates");
    File older = new File(updates, "鲸鱼工场-0.9.0-Android.apk");
    updates.mkdirs();
    older.createNewFile();
    allowInstalls(true);
    // The progress listener's messages arrive under this callbackId. The last one carries the
    // label shown once the installer starts.
    String listener = web.post("WhaleUpdates", "addListener", "{\"eventName\":\"progress\"}");
    String id = install("1.0.1");
    IntentForResult installer = web.started();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
    assertEquals("cn.calredor.creator.fileprovider", installer.intent.getData().getAuthority());
    assertTrue(new File(updates, "鲸鱼工场-1.0.1-Android.apk").isFile());
    // The older APK left in the updates folder is gone by the time the installer starts.
    assertFalse(older.exists());
    assertEquals("请在系统弹框中确认安装", web.messages(listener).get(web.messages(listener).size() - 1)
      .getJSONObject("data").getString("label"));
    // Cancelled, the old version stays installed.
    shadowOf(web.activity).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
    assertEquals("安装已取消或未完成，可以稍后重试。", WebLayer.error(web.answer(id)));

    id = install("1.0.1");
    installer = web.started();
    // Raises the installed version name to the offered one before sending RESULT_OK, as a finished
    // install would.
    shadowOf(web.activity.getPackageManager()).getInternalMutablePackageInfo("cn.calredor.creator").versionName = "1.0.1";
    shadowOf(web.activity).receiveResult(installer.intent, Activity.RESULT_OK, null);
    assertTrue(web.answer(id).getBoolean("success"));
  }

  @Test
  public void installAsksForThePermissionAndRunsOneAtATime() throws Exception {
    // Robolectric keeps the grant between tests.
    allowInstalls(false);
    String id = install("1.0.1");
    IntentForResult settings = web.started();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals("package:cn.calredor.creator", settings.intent.getDataString());
    // A second install, made while the first waits on the settings screen, is refused at once.
    assertEquals("正在更新。", WebLayer.error(web.answer(install("1.0.1"))));
    shadowOf(web.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    assertEquals("未允许安装更新，可以稍后重试。", WebLayer.error(web.answer(id)));
    // A later install goes on, and finds that nothing offers that version any more.
    allowInstalls(true);
    // No file was offered in this test, so the manifest lacks 1.0.1 and the install fails after
    // the permission check.
    assertEquals("新版本已变更，请重新检查。", WebLayer.error(web.answer(install("1.0.1"))));
  }

  @Test
  public void installRejectsAnUpdateThatIsNotTheOfferedVersion() throws Exception {
    offerUpdate("1.0.2");
    allowInstalls(true);
    // The file built as 1.0.1 is offered under the name 1.0.2, so the APK's own version does not
    // match the requested one.
    assertEquals("安装包与当前应用不匹配。", WebLayer.error(web.answer(install("1.0.2"))));
  }

  @Test
  public void installRejectsADownloadThatIsNotTheSignedFile() throws Exception {
    byte[] update = Files.readAllBytes(Paths.get("target/update.apk"));
    offer("1.0.1", update);
    allowInstalls(true);
    // The download has the signed size, but one byte differs from the file the manifest hashed.
    server.createContext("/downloads/", exchange -> {
      byte[] body = update.clone();
      // Flipping the lowest bit keeps the length the manifest signed, so only the SHA-256
      // comparison can catch the change.
      body[0] ^= 1;
      exchange.sendResponseHeaders(200, body.length);
      try (exchange) {
        exchange.getResponseBody().write(body);
      }
    });
    assertEquals("安装包校验失败。", WebLayer.error(web.answer(install("1.0.1"))));
    // The rejected download is not left behind in the cache.
    assertFalse(new File(web.activity.getCacheDir(), "whale-updates/鲸鱼工场-1.0.1-Android.apk").exists());
  }
}
