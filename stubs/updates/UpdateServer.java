// Stand-in for the update server behind https://updates.example, which can't be had here. It serves
// GET /updates.json, signed with the stand-in's release key (stubs/release.p12; whale_release_key is
// its public half), from the files named 鲸鱼工场-<x.y.z>-Android.apk in a folder, newest first, and
// GET /downloads/<file> with a file's bytes. On its own: java stubs/updates/UpdateServer.java <folder>
package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements HttpHandler {

  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final Pattern APK = Pattern.compile("鲸鱼工场-([0-9]{1,8})\\.([0-9]{1,8})\\.([0-9]{1,8})-Android\\.apk");

  private final File folder;
  private final PrivateKey key;

  public UpdateServer(File folder, PrivateKey key) {
    this.folder = folder;
    this.key = key;
  }

  private static KeyStore store(String name) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/" + name)) {
      store.load(input, PASSWORD);
    }
    return store;
  }

  public static PrivateKey releaseKey() throws Exception {
    return (PrivateKey) store("release.p12").getKey("release", PASSWORD);
  }

  /** Serves a handler on port 443 over TLS, with the certificate for updates.example. */
  public static HttpsServer start(HttpHandler handler) throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store("tls.p12"), PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", handler);
    server.start();
    return server;
  }

  private byte[] manifest() throws IOException, GeneralSecurityException {
    Map<String, String> artifacts = new TreeMap<>(Comparator.reverseOrder());
    for (File file : folder.listFiles()) {
      Matcher name = APK.matcher(file.getName());
      if (!name.matches()) continue;
      byte[] bytes = Files.readAllBytes(file.toPath());
      StringBuilder sha256 = new StringBuilder();
      for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", value));
      String version = name.group(1) + "." + name.group(2) + "." + name.group(3);
      artifacts.put(String.format("%08d%08d%08d", Integer.parseInt(name.group(1)), Integer.parseInt(name.group(2)),
        Integer.parseInt(name.group(3))), String.format("{\"platform\":\"android\",\"version\":\"%s\",\"file\":\"%s\"," +
        "\"sha256\":\"%s\",\"bytes\":%d}", version, file.getName(), sha256, bytes.length));
    }
    byte[] payload = ("{\"artifacts\":[" + String.join(",", artifacts.values()) + "]}").getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(key);
    signer.update(payload);
    Base64.Encoder base64 = Base64.getEncoder();
    return ("{\"payload\":\"" + base64.encodeToString(payload) + "\",\"signature\":\"" +
      base64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    // getPath() gives the file name percent-decoded.
    String path = exchange.getRequestURI().getPath();
    File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
    try (exchange; OutputStream output = exchange.getResponseBody()) {
      byte[] body;
      if (path.equals("/updates.json")) {
        body = manifest();
      } else if (path.equals("/downloads/" + file.getName()) && APK.matcher(file.getName()).matches() && file.isFile()) {
        body = Files.readAllBytes(file.toPath());
      } else {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.sendResponseHeaders(200, body.length);
      output.write(body);
    } catch (GeneralSecurityException error) {
      throw new IOException(error);
    }
  }

  public static void main(String[] args) throws Exception {
    start(new UpdateServer(new File(args[0]), releaseKey()));
  }
}
