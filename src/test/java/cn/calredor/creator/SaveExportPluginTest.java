/*
 * Drives the export plugin's save call through WebLayer and checks what reaches the shadow content
 * resolver. Each test first writes a file under the activity's cache directory. On the default SDK
 * the plugin inserts a pending Downloads entry, writes the bytes and clears the pending flag, or
 * deletes the entry when writing fails. With SDK_INT forced to P, it starts a document picker
 * instead and writes to the Uri that the result names. Paths that do not name an existing file
 * under previews are refused before any insert.
 */
package cn.calredor.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveExportPluginTest {

  /** The Uri that MediaStore gives the first entry it inserts. */
  private static final Uri ENTRY = Uri.parse("content://media/external/downloads/1");

  private WebLayer web;
  private ShadowContentResolver resolver;

  @Before
  public void start() {
    web = new WebLayer();
    resolver = shadowOf(web.activity.getContentResolver());
  }

  /**
   * Writes the same two-character UTF-8 text under the cache directory and creates missing parent
   * folders. A path holding .. therefore lands outside the cache folder it names.
   */
  private void export(String path) throws IOException {
    File file = new File(web.activity.getCacheDir(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "鲸鱼".getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject save(String path) throws Exception {
    // The path is pasted into the JSON unescaped, so it must not contain quotes or backslashes.
    return web.call("WhaleExport", "save", "{\"path\":\"" + path + "\"}");
  }

  @Test
  public void savesAnExportIntoDownloads() throws Exception {
    export("previews/poster.png");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    resolver.registerOutputStream(ENTRY, saved);
    JSONObject data = save("previews/poster.png").getJSONObject("data");
    assertTrue(data.getBoolean("saved"));
    assertEquals("下载/鲸鱼工场", data.getString("folder"));
    ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("poster.png", entry.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("image/png", entry.getAsString(MediaStore.Downloads.MIME_TYPE));
    assertEquals("Download/鲸鱼工场", entry.getAsString(MediaStore.Downloads.RELATIVE_PATH));
    // The entry is inserted with IS_PENDING 1, and after the bytes are written the first update
    // sets it back to 0.
    assertEquals(1, (int) entry.getAsInteger(MediaStore.Downloads.IS_PENDING));
    assertEquals("鲸鱼", saved.toString("UTF-8"));
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
      .getAsInteger(MediaStore.Downloads.IS_PENDING));
  }

  @Test
  public void failedWriteDeletesTheEntry() throws Exception {
    export("previews/poster.whale");
    resolver.registerOutputStream(ENTRY, new OutputStream() {
      @Override
      public void write(int value) throws IOException {
        // Fails on the first byte, so the entry is inserted but can never be filled.
        throw new IOException("磁盘已满");
      }
    });
    assertEquals("无法保存至下载目录。", WebLayer.error(save("previews/poster.whale")));
    // The .whale extension gets the generic binary type, where .png got image/png.
    assertEquals("application/octet-stream", resolver.getInsertStatements().get(0).getContentValues()
      .getAsString(MediaStore.Downloads.MIME_TYPE));
    assertEquals(ENTRY, resolver.getDeletedUris().get(0));
  }

  @Test
  public void beforeAndroid10TheUserPicksWhereToSave() throws Exception {
    export("previews/poster.png");
    Uri chosen = Uri.parse("content://documents/poster.png");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    resolver.registerOutputStream(chosen, saved);
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is a static field, so the finally block restores it to keep later tests on the
    // default SDK.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    try {
      String id = web.post("WhaleExport", "save", "{\"path\":\"previews/poster.png\"}");
      IntentForResult picker = web.started();
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
      assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
      assertEquals("image/png", picker.intent.getType());
      assertEquals("poster.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
      // Feeds back an OK result whose data is the chosen Uri. That Uri's stream was registered
      // above, so the copy lands in saved.
      shadowOf(web.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
      assertTrue(web.answer(id).getJSONObject("data").getBoolean("saved"));
      assertEquals("鲸鱼", saved.toString("UTF-8"));

      id = web.post("WhaleExport", "save", "{\"path\":\"previews/poster.png\"}");
      // A cancelled picker answers with saved set to false rather than with an error.
      shadowOf(web.activity).receiveResult(web.started().intent, Activity.RESULT_CANCELED, null);
      assertFalse(web.answer(id).getJSONObject("data").getBoolean("saved"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void onlyExistingFilesUnderPreviewsAreSaved() throws Exception {
    // ../x resolves beside the cache folder and previews2 only shares a prefix with previews, so
    // both are refused like the missing file. No insert follows any of the three.
    export("../x");
    export("previews2/a");
    for (String path : new String[] {"../x", "previews2/a", "previews/none.png"}) {
      assertEquals(path, "无法打开文件保存位置。", WebLayer.error(save(path)));
    }
    assertTrue(resolver.getInsertStatements().isEmpty());
  }
}
