/*
 * Tests OverlayDownload against Backend. It covers a download reached through a redirect and named
 * by its Content-Disposition, refused http and missing files, and cleanup after a failed write. It
 * also checks that older files are kept before Android 10, and the name helpers ext, clean and
 * pickName. As these tests use it, a .location file gives a path's redirect target and a
 * .disposition file its Content-Disposition header.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader overlay's downloads (OverlayDownload), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  @Test public void aFileBehindARedirectLandsInDownloadsUnderItsName() throws Exception {
    App.serve("/files/r1.bin", "%PDF-1.4 form".getBytes(StandardCharsets.UTF_8));
    // filename* wins over filename: %20 decodes to a space and + stays as it is, giving Mera
    // form+1.pdf rather than x.pdf.
    App.serve("/files/r1.bin.disposition", "attachment; filename*=UTF-8''Mera%20form+1.pdf; filename=\"x.pdf\"".getBytes(StandardCharsets.UTF_8));
    App.serve("/go.location", "/files/r1.bin".getBytes(StandardCharsets.UTF_8));
    App app = new App();
    ByteArrayOutputStream file = app.media(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
    OverlayDownload.start(app.a, "https://portal.example/go", "UA", null, null);
    App.until(() -> App.toast().startsWith("Download ho"));
    assertEquals("Download ho gaya (Downloads): Mera form+1.pdf", App.toast());
    ContentValues v = app.inserted();
    assertEquals("Mera form+1.pdf", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // From Android 10 the entry goes to Download in MediaStore, with no subfolder.
    assertEquals("Download", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("%PDF-1.4 form", file.toString("UTF-8"));
  }

  @Test public void httpAndMissingFilesFail() throws Exception {
    App app = new App();
    // The http URL is refused at once, so a single idle is enough to show the toast.
    OverlayDownload.start(app.a, "http://portal.example/a.pdf", null, null, null);
    App.idle();
    assertEquals("Yeh file ऐप के अंदर डाउनलोड नहीं हो सकती", App.toast());
    // /none redirects to /missing, which is not served.
    App.serve("/none.location", "/missing".getBytes(StandardCharsets.UTF_8));
    OverlayDownload.start(app.a, "https://portal.example/none", null, null, null);
    App.until(() -> App.toast().startsWith("Download nahi"));
    assertEquals("Download nahi ho paaya", App.toast());
    // A failure before any bytes arrive leaves no MediaStore insert.
    assertNull(app.inserted());
  }

  @Test public void aTransferThatFailsLeavesNoEntryAndAnOlderFileIsKept() throws Exception {
    App.serve("/files/same.txt", "new".getBytes(StandardCharsets.UTF_8));
    App app = new App();
    Uri entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
    shadowOf(app.a.getContentResolver()).setNextDatabaseIdForInserts(1);
    // Every write throws, as on a full disk, after the entry with id 1 was inserted.
    shadowOf(app.a.getContentResolver()).registerOutputStream(entry, new ByteArrayOutputStream() {
      @Override public void write(byte[] b, int off, int len) { throw new IllegalStateException("storage full"); }
    });
    OverlayDownload.start(app.a, "https://portal.example/files/same.txt", null, null, null);
    App.until(() -> App.toast().startsWith("Download nahi"));
    // The half-written entry is deleted, and it is the only deletion.
    assertEquals(List.of(entry), shadowOf(app.a.getContentResolver()).getDeletedUris());
    // Before Android 10 the file is written straight into Downloads.
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    dir.mkdirs();
    Files.writeString(new File(dir, "same.txt").toPath(), "mine");
    App.onAndroid9(() -> OverlayDownload.start(app.a, "https://portal.example/files/same.txt", null, null, null), () -> App.toast().startsWith("Download ho"));
    // The older same.txt keeps its bytes, and the new download goes to same (1).txt.
    assertEquals("mine", Files.readString(new File(dir, "same.txt").toPath()));
    assertEquals("new", Files.readString(new File(dir, "same (1).txt").toPath()));
  }

  @Test public void namesFollowTheirRules() {
    assertEquals("gz", OverlayDownload.ext("a.tar.gz"));
    // ext gives an empty string for no dot, a leading dot only, a trailing dot and a ten-letter
    // suffix.
    for (String n : new String[] {"noext", ".hidden", "trail.", "a.toolongext"}) assertEquals("", OverlayDownload.ext(n));
    // clean drops the folder part, the leading dot and characters such as ?, leaving hid.txt.
    assertEquals("hid.txt", OverlayDownload.clean("x/.hi?d.txt"));
    // A name with nothing usable left after cleaning becomes null.
    assertNull(OverlayDownload.clean(" ..?* "));
    String longName = OverlayDownload.clean("n".repeat(120) + ".pdf");
    // 120 n plus .pdf is cut to 94 characters: 90 n and the kept .pdf.
    assertEquals(94, longName.length());
    assertTrue(longName.endsWith(".pdf"));
    assertEquals("x y.pdf", OverlayDownload.pickName("https://h.example/p", "attachment; filename=\"x y.pdf\"", null));
    // Without a disposition the last path segment is used, with + kept as it is.
    assertEquals("a+b.txt", OverlayDownload.pickName("https://h.example/d/a+b.txt", null, null));
    // An empty last segment falls back to download.
    assertEquals("download", OverlayDownload.pickName("https://h.example/", null, null));
  }
}
