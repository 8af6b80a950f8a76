/*
 * Checks a fixed HTTPS origin for a newer Android build and can hand that build to the system
 * installer. offer fetches and verifies the manifest and picks an artifact; check only reports it.
 * install first obtains the unknown-sources grant. downloadAndInstall then runs offer again,
 * streams and hashes the file, checks its size, hash and package metadata, and starts the
 * installer. The installing flag allows one install at a time, and network work runs on the single
 * worker thread.
 */
package cn.calredor.creator;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads signed release metadata, verifies it with the bundled RSA key, checks the download's
 * size and SHA-256, then opens the system installer. */
@CapacitorPlugin(name = "WhaleUpdates")
public class UpdatePlugin extends Plugin {

  private static final String ORIGIN = "https://updates.example";
  /**
   * A single thread runs check and install network work one task at a time; handleOnDestroy shuts
   * it down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set when install starts and cleared only by fail, onInstalled or onPermission without a call,
   * so a second install is rejected while one is pending.
   */
  private final AtomicBoolean installing = new AtomicBoolean();

  private HttpsURLConnection connect(String url) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a 3xx response fails the 200 check below instead of leaving
    // the origin.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    // getResponseCode already sends the request, so the connection is disconnected on any other
    // status.
    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("暂时无法下载更新。");
    }
    return connection;
  }

  private PackageInfo current() throws Exception {
    return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
  }

  /**
   * Accepts only three dot-separated groups of one to eight digits, which keeps each group inside
   * int range. Groups compare numerically: 1.10.0 against 1.9.3 is decided at 10 > 9 and gives
   * true. Equal versions, or a form like 1.2, give false.
   */
  private boolean newer(String candidate, String installed) {
    if (!candidate.matches("[0-9]{1,8}\\.[0-9]{1,8}\\.[0-9]{1,8}") ||
        !installed.matches("[0-9]{1,8}\\.[0-9]{1,8}\\.[0-9]{1,8}")) return false;
    String[] left = candidate.split("\\.");
    String[] right = installed.split("\\.");
    for (int index = 0; index < 3; index += 1) {
      int result = Integer.compare(Integer.parseInt(left[index]), Integer.parseInt(right[index]));
      if (result != 0) return result > 0;
    }
    return false;
  }

  private JSONObject offer() throws Exception {
    HttpsURLConnection connection = connect(ORIGIN + "/updates.json");
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    try (InputStream input = connection.getInputStream()) {
      byte[] block = new byte[8192];
      for (int count; (count = input.read(block)) != -1; ) {
        // Limits the manifest to 128 KiB; the check runs on each chunk before it is buffered.
        if (raw.size() + count > 128 * 1024) throw new IOException("更新清单过大。");
        raw.write(block, 0, count);
      }
    } finally {
      connection.disconnect();
    }
    JSONObject envelope = new JSONObject(raw.toString("UTF-8"));
    // The envelope carries a Base64 payload and a Base64 SHA256withRSA signature over the
    // payload's raw bytes. The public key comes from the whale_release_key string resource as an
    // X.509 encoded key.
    byte[] payloadBytes = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
      new X509EncodedKeySpec(Base64.decode(getContext().getString(R.string.whale_release_key), Base64.DEFAULT))
    ));
    verifier.update(payloadBytes);
    if (!verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) {
      throw new SecurityException("更新清单签名无效。");
    }
    JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
    JSONArray artifacts = payload.getJSONArray("artifacts");
    String installed = current().versionName;
    for (int index = 0; index < artifacts.length(); index += 1) {
      JSONObject artifact = artifacts.getJSONObject(index);
      String version = artifact.getString("version");
      // Artifacts are scanned in listed order and the first Android entry newer than the installed
      // build wins, which is not necessarily the newest one.
      if ("android".equals(artifact.getString("platform")) && newer(version, installed)) {
        // If the chosen entry has an unexpected file name, a hash that is not 64 lowercase hex
        // digits, or a size outside 1 byte to 512 MiB, the whole check fails and later entries are
        // not tried.
        if (!artifact.getString("file").equals("鲸鱼工场-" + version + "-Android.apk") ||
            !artifact.getString("sha256").matches("[0-9a-f]{64}") ||
            artifact.getLong("bytes") <= 0 || artifact.getLong("bytes") > 512L * 1024 * 1024) {
          throw new IOException("更新文件信息无效。");
        }
        return artifact;
      }
    }
    return null;
  }

  @PluginMethod
  public void check(PluginCall call) {
    worker.execute(() -> {
      try {
        JSONObject artifact = offer();
        JSObject result = new JSObject();
        if (artifact != null) {
          result.put("installedVersion", current().versionName);
          result.put("version", artifact.getString("version"));
          result.put("bytes", artifact.getLong("bytes"));
        }
        call.resolve(result);
      } catch (Exception error) {
        call.reject("无法检查新版本。", error);
      }
    });
  }

  private void progress(String label, int percent) {
    JSObject value = new JSObject();
    value.put("label", label);
    // A negative percent marks a step with no measurable progress, so the field is left out.
    if (percent >= 0) value.put("percent", percent);
    notifyListeners("progress", value);
  }

  @PluginMethod
  public void install(PluginCall call) {
    if (!installing.compareAndSet(false, true)) {
      call.reject("正在更新。");
      return;
    }
    // From Android 8 the app needs its own unknown-sources grant. The settings screen opens and
    // the flow resumes in onPermission, with installing still set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !getContext().getPackageManager().canRequestPackageInstalls()) {
      progress("请允许鲸鱼工场安装更新", -1);
      Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getContext().getPackageName()));
      try {
        startActivityForResult(call, settings, "onPermission");
      } catch (Exception error) {
        fail(call, error);
      }
      return;
    }
    downloadAndInstall(call);
  }

  @ActivityCallback
  private void onPermission(PluginCall call, ActivityResult ignored) {
    if (call == null) {
      installing.set(false);
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !getContext().getPackageManager().canRequestPackageInstalls()) {
      fail(call, new IOException("未允许安装更新，可以稍后重试。"));
      return;
    }
    downloadAndInstall(call);
  }

  /**
   * Clears the flag so install can be retried, and rejects with the exception's message when it
   * has one.
   */
  private void fail(PluginCall call, Exception error) {
    installing.set(false);
    call.reject(error.getMessage() == null ? "更新失败，请重试。" : error.getMessage(), error);
  }

  private void downloadAndInstall(PluginCall call) {
    worker.execute(() -> {
      JSONObject artifact;
      File output;
      File part;
      try {
        artifact = offer();
        // The manifest is fetched and verified again. The offered version must equal the version
        // the web layer asked for, so a change between check and install is refused.
        if (artifact == null || !artifact.getString("version").equals(call.getString("version"))) {
          throw new IOException("新版本已变更，请重新检查。");
        }
        File folder = new File(getContext().getCacheDir(), "whale-updates");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建更新目录。");
        // Bytes go to a fixed partial file, which is renamed to the artifact name only after size
        // and hash match.
        part = new File(folder, "download.part");
        output = new File(folder, artifact.getString("file"));
        HttpsURLConnection connection = connect(ORIGIN + "/downloads/" +
          Uri.encode(artifact.getString("file")));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long bytes = artifact.getLong("bytes");
        long copied = 0;
        long lastProgress = 0;
        try (InputStream input = connection.getInputStream();
            FileOutputStream streamed = new FileOutputStream(part)) {
          byte[] block = new byte[64 * 1024];
          for (int count; (count = input.read(block)) != -1; ) {
            copied += count;
            // Stops as soon as the stream exceeds the signed size, before the extra bytes are
            // hashed or written.
            if (copied > bytes) throw new IOException("更新文件过大。");
            digest.update(block, 0, count);
            streamed.write(block, 0, count);
            // Progress events go out at most about once per 350 ms; 3 MiB of 12 MiB reports 25.
            if (SystemClock.elapsedRealtime() - lastProgress > 350) {
              lastProgress = SystemClock.elapsedRealtime();
              progress("正在下载", (int) (copied * 100 / bytes));
            }
          }
          streamed.getFD().sync();
        } finally {
          connection.disconnect();
        }
        StringBuilder actual = new StringBuilder();
        // Masks each signed byte to 0–255 and prints two lowercase hex digits, matching the
        // manifest's format.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // A stream that ends early passes the loop but fails the exact-length test here.
        if (copied != bytes || !actual.toString().equals(artifact.getString("sha256"))) {
          part.delete();
          throw new IOException("安装包校验失败。");
        }
        if (!part.renameTo(output)) throw new IOException("无法保存更新文件。");
        PackageManager manager = getContext().getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(output.getPath(), 0);
        // The APK's own package name and versionName must match this app and the offer, and its
        // versionCode must exceed the installed one.
        if (archive == null || !getContext().getPackageName().equals(archive.packageName) ||
            !artifact.getString("version").equals(archive.versionName) ||
            archive.versionCode <= current().versionCode) {
          throw new IOException("安装包与当前应用不匹配。");
        }
        // Removes other APKs in the update folder and keeps only the one about to be installed.
        File[] stale = folder.listFiles(file -> file.isFile() && file.getName().endsWith(".apk") && !file.equals(output));
        if (stale != null) for (File file : stale) file.delete();
        // The cache file is exposed through the app's FileProvider authority, and the installer
        // gets temporary read permission on it.
        final Uri uri = FileProvider.getUriForFile(getContext(),
          getContext().getPackageName() + ".fileprovider", output);
        final Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
        installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks the installer to return a result, which arrives in onInstalled.
        installer.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        progress("请在系统弹框中确认安装", -1);
        getActivity().runOnUiThread(() -> {
          try {
            startActivityForResult(call, installer, "onInstalled");
          } catch (Exception error) {
            fail(call, error);
          }
        });
      } catch (Exception error) {
        fail(call, error);
      }
    });
  }

  @ActivityCallback
  private void onInstalled(PluginCall call, ActivityResult result) {
    installing.set(false);
    if (call == null) return;
    try {
      // Success depends on whether the installed versionName equals the requested version, not on
      // the result code. An OK result while the old version is still installed is rejected.
      if (call.getString("version").equals(current().versionName)) {
        call.resolve();
      } else if (result.getResultCode() == android.app.Activity.RESULT_OK) {
        call.reject("系统尚未完成更新，当前仍为 " + current().versionName + "。请返回应用重试。");
      } else {
        call.reject("安装已取消或未完成，可以稍后重试。");
      }
    } catch (Exception error) {
      call.reject("无法确认已安装的版本。", error);
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Interrupts any running check or download, and the worker accepts no new tasks after this.
    worker.shutdownNow();
  }
}
