/*
 * Copies a generated file from the cache's previews folder to storage the user can reach,
 * answering the web layer through the plugin call. save validates the requested path with source.
 * On Android 10 and later it writes into the shared Downloads collection on a bridge background
 * thread. On older versions it opens the system document picker and finishes in saveResult. Both
 * routes copy bytes with write and resolve with a saved flag.
 */
package cn.calredor.creator;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

@CapacitorPlugin(name = "WhaleExport")
public class SaveExportPlugin extends Plugin {

  /**
   * Both the requested path and the previews root are canonicalized, so a path like previews/../x
   * resolves outside and is rejected. The trailing separator in the prefix test also rejects
   * previews itself and sibling folders such as previews2.
   */
  private File source(PluginCall call) throws IOException {
    String path = call.getString("path", "");
    File root = new File(getContext().getCacheDir(), "previews").getCanonicalFile();
    File file = new File(getContext().getCacheDir(), path).getCanonicalFile();
    if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
      throw new IOException("请重新下载成品。");
    }
    return file;
  }

  @PluginMethod
  public void save(PluginCall call) {
    try {
      File file = source(call);
      String name = file.getName();
      // When the name has no dot, lastIndexOf gives -1 and the whole lowercased name becomes the
      // extension; report.PDF gives pdf.
      String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
      String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Inserting into MediaStore and copying run off the plugin thread, and saveDownload
        // resolves the call later.
        getBridge().execute(() -> saveDownload(call, file, type));
        return;
      }
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(type == null ? "application/octet-stream" : type);
      intent.putExtra(Intent.EXTRA_TITLE, name);
      startActivityForResult(call, intent, "saveResult");
    } catch (Exception error) {
      call.reject("无法打开文件保存位置。", error);
    }
  }

  /**
   * Copies the source into the content URI in 64 KiB chunks. Mode wt truncates existing content,
   * so a shorter file leaves no stale tail.
   */
  private void write(File source, Uri target) throws IOException {
    try (
      FileInputStream input = new FileInputStream(source);
      OutputStream output = getContext().getContentResolver().openOutputStream(target, "wt")
    ) {
      if (output == null) {
        throw new IOException("无法写入目标文件。");
      }
      byte[] buffer = new byte[64 * 1024];
      for (int count; (count = input.read(buffer)) != -1; ) {
        output.write(buffer, 0, count);
      }
    }
  }

  private void saveDownload(PluginCall call, File source, String type) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, source.getName());
    values.put(MediaStore.Downloads.MIME_TYPE, type == null ? "application/octet-stream" : type);
    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/鲸鱼工场");
    // IS_PENDING hides the new entry from other apps until the copy finishes and the flag is
    // cleared below.
    values.put(MediaStore.Downloads.IS_PENDING, 1);
    Uri uri = null;
    try {
      uri = getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IOException("无法创建下载文件。");
      write(source, uri);
      values.clear();
      values.put(MediaStore.Downloads.IS_PENDING, 0);
      // Anything other than exactly one updated row counts as a failed save.
      if (getContext().getContentResolver().update(uri, values, null, null) != 1) {
        throw new IOException("保存未完成。");
      }
      call.resolve(new JSObject().put("saved", true).put("folder", "下载/鲸鱼工场"));
    } catch (Exception error) {
      // Deletes the partly written Downloads entry, so a failed save leaves no broken file.
      if (uri != null) getContext().getContentResolver().delete(uri, null, null);
      call.reject("无法保存至下载目录。", error);
    }
  }

  @ActivityCallback
  private void saveResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // A cancelled picker resolves with saved false rather than rejecting the call.
    if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
      call.resolve(new JSObject().put("saved", false));
      return;
    }
    Uri target = result.getData().getData();
    getBridge().execute(() -> {
      try {
        // source validates the path from the saved call again, on a background thread, before any
        // bytes are written.
        write(source(call), target);
      } catch (Exception error) {
        call.reject("文件写入失败，请重新选择保存位置。", error);
        return;
      }
      call.resolve(new JSObject().put("saved", true));
    });
  }
}
