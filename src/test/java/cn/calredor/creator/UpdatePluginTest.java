package cn.calredor.creator;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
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
    server = UpdateServer.start(new UpdateServer(folder.getRoot(), UpdateServer.releaseKey()));
    web = new WebLayer();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /** Puts a file for the stand-in to offer as that version. */
  private File offer(String version, byte[] bytes) throws Exception {
    return Files.write(folder.getRoot().toPath().resolve("鲸鱼工场-" + version + "-Android.apk"), bytes).toFile();
  }

  private JSONObject check() throws Exception {
    return web.call("WhaleUpdates", "check", "{}");
  }

  @Test
  public void checkOffersANewerVersionOnly() throws Exception {
    offer("1.0.0", new byte[] {1});
    assertEquals(0, check().getJSONObject("data").length());
    offer("1.0.1", new byte[] {1, 2, 3});
    JSONObject offer = check().getJSONObject("data");
    assertEquals("1.0.0", offer.getString("installedVersion"));
    assertEquals("1.0.1", offer.getString("version"));
    assertEquals(3, offer.getLong("bytes"));
  }

  @Test
  public void checkRejectsAManifestThatTheReleaseKeyDidNotSign() throws Exception {
    server.removeContext("/");
    server.createContext("/", new UpdateServer(folder.getRoot(),
      KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
    offer("1.0.1", new byte[] {1});
    assertEquals("无法检查新版本。", WebLayer.error(check()));
  }
}
