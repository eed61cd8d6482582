/*
 * Offers to share a fixed APK, but only while the WebView shows an https page on the expected host
 * and port. request claims the static busy flag and shows a confirmation dialog. On confirm,
 * prepare runs on a worker thread: it reuses a cached file whose SHA-256 matches, or downloads to
 * a temp file, checks it and renames it into place. The finished file is shared through a
 * FileProvider Uri in a chooser on the UI thread. Each exit from the dialog or the worker clears
 * busy, and release does so for an activity whose dialog is abandoned.
 */
package com.dorrador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Downloads/verifies the advertised public APK from the app origin, then hands the file to Android's share sheet. */
public final class PublicApkShare {
  static final String URL_PUBLIC = "https://portal.example/NovaHelp-app2.apk";
  // SHA-256 of the expected public APK.
  static final String SHA_PUBLIC = "33d5b481af1f63cdc9c31ba4bdf775fc2e2cc24d59d048354d4f738259657f93";
  static final long MAX_BYTES = 32L * 1024 * 1024;
  private static final AtomicBoolean busy = new AtomicBoolean(false);
  // The activity whose confirmation dialog holds busy. A destroyed activity's dialog goes without
  // a cancel or a button, so release frees busy then.
  private static Activity asking;

  private static boolean trusted(WebView web) {
    // A null or unparsable URL counts as no match; the port must be absent or 443.
    try { Uri u = Uri.parse(web.getUrl()); return "https".equals(u.getScheme()) && "portal.example".equals(u.getHost()) && (u.getPort() == -1 || u.getPort() == 443); }
    catch (Exception e) { return false; }
  }

  public static void request(Activity a, WebView web) {
    // busy is claimed here. Cancel, "no", a failed re-check, the end of prepare and release(a)
    // each free it.
    if (!trusted(web) || a.isFinishing() || !busy.compareAndSet(false, true)) return;
    asking = a;
    new AlertDialog.Builder(a)
      .setTitle("APK फ़ाइल शेयर करें")
      .setMessage("तैयार सार्वजनिक ऐप की APK फ़ाइल डाउनलोड करके शेयर मेन्यू खुलेगा। दोस्त और ऐप आप चुनेंगे। डाउनलोड में इंटरनेट लगेगा।")
      .setPositiveButton("तैयार करें", (d, w) -> {
        asking = null;
        // The page is checked again because it may have navigated while the dialog was open.
        if (!trusted(web)) { busy.set(false); return; }
        Toast.makeText(a, "APK फ़ाइल तैयार हो रही है", Toast.LENGTH_SHORT).show();
        new Thread(() -> prepare(a, web), "public-apk-share").start();
      })
      .setNegativeButton("रद्द करें", (d, w) -> busy.set(false))
      .setOnCancelListener(d -> busy.set(false))
      .show();
  }

  /**
   * Only the activity that opened the pending dialog clears the flag, so a release from any other
   * activity leaves a running share alone.
   */
  static void release(Activity a) { if (asking == a) { asking = null; busy.set(false); } }

  private static void prepare(Activity a, WebView web) {
    File out = null, okFile = null;
    try {
      // A verified APK already in the cache is reused instead of downloading again.
      File dir = new File(a.getCacheDir(), "updates"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cache");
      okFile = new File(dir, "Nova-Help-public37.apk");
      // A cached file is reused only if it re-hashes to SHA_PUBLIC. Otherwise the download goes to
      // a uniquely named .part file, so a half-written file never takes the final name.
      if (okFile.isFile() && valid(okFile)) out = okFile; else {
        File tmp = File.createTempFile("share-public-", ".part", dir); out = tmp; download(tmp); if (!valid(tmp)) throw new IOException("verification");
        // The stale cached copy is removed first, since renameTo can fail when the target exists.
        if (okFile.exists() && !okFile.delete()) throw new IOException("replace");
        if (!tmp.renameTo(okFile)) throw new IOException("rename");
        out = okFile;
      }
      File f = out;
      a.runOnUiThread(() -> {
        try {
          // Returning here still reaches the finally block, so busy is cleared even when nothing
          // is shared.
          if (a.isFinishing() || !trusted(web)) return;
          Uri u = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", f);
          Intent send = new Intent(Intent.ACTION_SEND);
          send.setType("application/vnd.android.package-archive");
          send.putExtra(Intent.EXTRA_STREAM, u);
          send.setClipData(ClipData.newRawUri("Nova Help APK", u));
          send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          a.startActivity(Intent.createChooser(send, "APK फ़ाइल शेयर करें"));
        } catch (Exception e) { Toast.makeText(a, "फ़ाइल शेयर मेन्यू नहीं खुला। फिर कोशिश करें।", Toast.LENGTH_LONG).show(); }
        finally { busy.set(false); }
      });
    } catch (Exception e) {
      // Only a temp file is deleted; a verified cached file is kept for later shares.
      if (out != null && out != okFile) out.delete();
      a.runOnUiThread(() -> { busy.set(false); if (!a.isFinishing()) Toast.makeText(a, "APK तैयार नहीं हुई। इंटरनेट जाँचें और फिर कोशिश करें।", Toast.LENGTH_LONG).show(); });
    }
  }

  static void download(File out) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(URL_PUBLIC).openConnection();
    // Redirects are not followed, so only a direct 200 from URL_PUBLIC is accepted.
    c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(25000);
    try {
      if (c.getResponseCode() != 200) throw new IOException("response");
      // An unknown length reads as -1 and passes here; copyBounded still enforces the limit while
      // reading.
      if (c.getContentLengthLong() > MAX_BYTES) throw new IOException("large");
      try (InputStream in = c.getInputStream(); FileOutputStream o = new FileOutputStream(out)) { copyBounded(in, o); }
    } finally { c.disconnect(); }
  }

  static long copyBounded(InputStream in, OutputStream out) throws Exception {
    byte[] b = new byte[16384]; long total = 0; int n;
    while ((n = in.read(b)) != -1) {
      // The total is checked before each write, so no more than MAX_BYTES bytes ever reach the
      // file.
      total += n; if (total > MAX_BYTES) throw new IOException("large");
      out.write(b, 0, n);
    }
    return total;
  }

  static boolean valid(File f) throws Exception {
    // The size check skips hashing for empty or oversized files.
    if (f.length() < 1 || f.length() > MAX_BYTES) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream i = new FileInputStream(f)) { byte[] b = new byte[16384]; int n; while ((n = i.read(b)) != -1) digest.update(b, 0, n); }
    StringBuilder s = new StringBuilder();
    // x & 255 turns a signed byte into 0 to 255 before hex formatting; for example, -1 gives ff.
    for (byte x : digest.digest()) s.append(String.format(Locale.ROOT, "%02x", x & 255));
    return SHA_PUBLIC.equals(s.toString());
  }
}
