/*
 * Fetches a fixed JSON document once for each Updater on a background thread. When that document
 * advertises a versionCode above the installed one and a url on a trusted origin, it shows a
 * dialog whose positive button opens that url in another app. The download, the parse and the
 * version check all run off the UI thread, and only the dialog is posted back to it. Every error,
 * from the connection to a missing key, is swallowed, so a failure never offers an update.
 */
package com.dorrador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Asks the app origin whether a newer version is advertised and offers it; any failure is silent. */
final class Updater {
  static final String URL_UPDATE = "https://portal.example/app-update.json";
  private final Activity a;
  /**
   * Set before the thread starts, so repeated calls never start a second check, even when the
   * first one fails.
   */
  private boolean checked;

  Updater(Activity a) { this.a = a; }

  /** Checks at most once for each Updater, so once each time the activity is created, not on every resume. */
  void maybeCheck() {
    if (checked) return;
    checked = true;
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        // Like NativeGoogleSignIn's post: no redirects, only 200, a body of at most 32 KiB.
        c = (HttpURLConnection) new URL(URL_UPDATE).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(25000);
        if (c.getResponseCode() != 200) throw new IOException("response");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The size check runs before each write, so a body of exactly 32768 bytes is accepted and
        // one more byte throws.
        try (InputStream in = c.getInputStream()) { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1) { if (body.size() + n > 32768) throw new IOException("large"); body.write(b, 0, n); } }
        JSONObject update = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        int code = update.getInt("versionCode"); String url = update.getString("url");
        // Only a newer version, and only a download from the app's own origin, is offered.
        if (code <= a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode || !OriginPolicy.trusted(url)) return;
        a.runOnUiThread(() -> {
          // The activity may have finished while the check ran; no dialog is shown then.
          if (a.isFinishing()) return;
          new AlertDialog.Builder(a)
            .setTitle("नया अपडेट उपलब्ध है")
            .setMessage("ऐप का नया वर्ज़न तैयार है। अपडेट करने के लिए डाउनलोड खुलेगा। डाउनलोड में इंटरनेट लगेगा।")
            .setPositiveButton("अपडेट करें", (d, w) -> {
              // NEW_TASK lets the view run as its own task, and the empty catch makes a url that
              // nothing can open do nothing.
              try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
              catch (Exception e) {}
            })
            .setNegativeButton("बाद में", null)
            .show();
        });
      } catch (Exception silent) {
      } finally { if (c != null) c.disconnect(); }
    }, "update-check").start();
  }
}
