/*
 * Decodes a base64 PDF on a worker thread, checks its size and its %PDF- header, and writes it
 * either into the shared Downloads collection through MediaStore (Android 10 and later) or into a
 * cache folder exposed by FileProvider. On success, work moves to the UI thread: ready reads the
 * page's language choice from the first WebView's localStorage, then readyKnown shows an open-now
 * dialog and posts a tap-to-open notification. On Android 13 and later it may first ask for
 * notification permission. The static busy flag allows one save at a time, and waiting carries the
 * saved Uri until permissionResult is called with the matching request code.
 */
package com.dorrador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Saves base64 PDF payloads to Downloads (or a private cache copy on older
 * Android) and reports the success with a dialog and a notification.
 */
public final class PdfSaveNotice {
  /**
   * Request code passed to requestPermissions; permissionResult ignores any other code.
   */
  private static final int REQUEST = 8261;
  private static final String CHANNEL = "rts_pdf_complete";
  /**
   * Claimed by handle before the worker starts and cleared in the worker's finally block, so a PDF
   * arriving mid-save is not started.
   */
  private static final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Process-wide: once notification permission has been requested, later saves skip asking,
   * whatever the answer was.
   */
  private static boolean asked;
  /**
   * Picks the language for all user-facing text through t; ready updates it from the page before
   * the dialog is built.
   */
  private static boolean english = true;
  /**
   * Uri of the latest save, read by permissionResult to post the notification after the permission
   * answer.
   */
  private static Uri waiting;

  /** Saves a base64 PDF payload on a background thread; returns false for other MIME types. */
  public static boolean handle(Activity a, String data, String filename, String mime) {
    // Non-PDF MIME types return false so the caller can handle them; a PDF that arrives while busy
    // is claimed returns true without being saved.
    if (!"application/pdf".equals(mime) || !busy.compareAndSet(false, true)) return "application/pdf".equals(mime);
    new Thread(() -> {
      Uri uri = null; boolean done = false;
      try {
        // A 40 MiB PDF encodes to roughly 53.3 MiB of base64, so this text cap rejects oversized
        // input before decoding while leaving room for line breaks.
        if (data == null || data.length() > 56 * 1024 * 1024) throw new IOException();
        byte[] pdf = Base64.decode(data, Base64.DEFAULT);
        // The decoded bytes must start with the five-byte %PDF- signature and stay within 40 MiB.
        if (pdf.length < 5 || pdf.length > 40 * 1024 * 1024 || pdf[0] != '%' || pdf[1] != 'P' || pdf[2] != 'D' || pdf[3] != 'F' || pdf[4] != '-') throw new IOException();
        // The name comes only from the clock; the caller's filename is not used.
        String safe = "Nova-PDF-" + System.currentTimeMillis() + ".pdf";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          android.content.ContentValues v = new android.content.ContentValues();
          v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safe);
          v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
          v.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Download/NovaHelp");
          // IS_PENDING keeps the entry hidden from other apps until the bytes are written and the
          // flag is cleared below.
          v.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
          uri = a.getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
          if (uri == null) throw new IOException();
          try (java.io.OutputStream o = a.getContentResolver().openOutputStream(uri)) {
            if (o == null) throw new IOException();
            o.write(pdf); o.flush();
          }
          android.content.ContentValues ready = new android.content.ContentValues();
          ready.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
          // Any result other than exactly one updated row counts as failure, which makes the
          // finally block delete the entry.
          if (a.getContentResolver().update(uri, ready, null, null) != 1) throw new IOException();
        } else {
          File dir = new File(a.getCacheDir(), "updates/pdf");
          if (!dir.exists() && !dir.mkdirs()) throw new IOException();
          File f = new File(dir, safe);
          try (java.io.OutputStream o = new java.io.FileOutputStream(f)) { o.write(pdf); o.flush(); }
          // The authority must match the FileProvider declared for this package, or getUriForFile
          // throws and the save is reported as failed.
          uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", f);
        }
        // done is set before leaving the try so the finally block keeps the entry; ready gets a
        // final copy of uri for the lambda.
        done = true; Uri ready = uri; a.runOnUiThread(() -> ready(a, ready));
      } catch (Exception ignored) {
        a.runOnUiThread(() -> Toast.makeText(a, t("PDF सेव नहीं हुआ। फिर कोशिश करें।", "PDF was not saved. Try again."), Toast.LENGTH_LONG).show());
      } finally {
        // On failure a MediaStore entry that was already inserted is deleted; busy is released
        // whatever the outcome.
        if (!done && uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          try { a.getContentResolver().delete(uri, null, null); } catch (Exception ignored2) {}
        }
        busy.set(false);
      }
    }, "rts-pdf-save").start();
    return true;
  }

  /**
   * Putting the Uri in ClipData lets the read grant travel with the intent, including when the
   * notification fires it later through a PendingIntent.
   */
  private static Intent openIntent(Activity a, Uri u) {
    Intent i = new Intent(Intent.ACTION_VIEW); i.setDataAndType(u, "application/pdf");
    i.setClipData(ClipData.newRawUri("PDF", u));
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); return i;
  }

  private static void open(Activity a, Uri u) {
    try { a.startActivity(openIntent(a, u)); }
    catch (ActivityNotFoundException e) { Toast.makeText(a, t("PDF सेव है। PDF खोलने वाला ऐप उपलब्ध नहीं है।", "PDF is saved. No PDF viewer is available."), Toast.LENGTH_LONG).show(); }
    catch (Exception e) { Toast.makeText(a, t("PDF सेव है, लेकिन खुल नहीं पाया।", "PDF is saved but could not open."), Toast.LENGTH_LONG).show(); }
  }

  /**
   * Depth-first search from the content view; returns the first WebView found, or null.
   */
  private static WebView web(View v) {
    if (v instanceof WebView) return (WebView) v;
    if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) { WebView w = web(g.getChildAt(i)); if (w != null) return w; } }
    return null;
  }

  private static String t(String hi, String en) { return english ? en : hi; }

  private static void ready(Activity a, Uri u) {
    WebView w = web(a.findViewById(android.R.id.content));
    if (w != null) {
      // evaluateJavascript returns a JSON value, so a stored hi arrives as a quoted string and a
      // missing key arrives as null, which keeps English. The return skips the direct call below
      // because the callback goes on to readyKnown.
      try { w.evaluateJavascript("localStorage.getItem('rts-lang')", v -> { english = !"\"hi\"".equals(v); readyKnown(a, u); }); return; }
      catch (Exception ignored) {}
    }
    readyKnown(a, u);
  }

  private static void readyKnown(Activity a, Uri u) {
    // The save can finish after the activity has started closing, when a dialog can no longer be
    // shown.
    if (a.isFinishing()) return;
    waiting = u;
    // On Android 13 and later without the permission, the first save asks for it and leaves the
    // notification to permissionResult. Later saves, or a granted permission, go straight to
    // notifySaved.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED && !asked) {
      asked = true; a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST);
    } else notifySaved(a, u);
    // The dialog is shown in both branches, so the PDF can be opened even when no notification
    // appears.
    new AlertDialog.Builder(a)
      .setTitle(t("PDF सेव हो गया", "PDF saved"))
      .setMessage(t(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "PDF अभी खोलें। डाउनलोड सूचना से भी खोल सकते हैं।" : "PDF की निजी प्रति तैयार है। इसे अभी खोलकर जरूरत हो तो अपने PDF ऐप से सेव करें।", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Open the PDF now or tap its download notification." : "A private PDF copy is ready. Open it now and save it from your PDF app if needed."))
      .setPositiveButton(t("PDF खोलें", "Open PDF"), (d, x) -> open(a, u))
      .setNegativeButton(t("बाद में", "Later"), null)
      .show();
  }

  /** Posts the pending saved notification once notification permission is settled. */
  public static void permissionResult(Activity a, int request) {
    // waiting is cleared before notifying, so a repeated result for the same request does not post
    // twice.
    if (request == REQUEST) { Uri u = waiting; if (u != null) { waiting = null; notifySaved(a, u); } }
  }

  private static void notifySaved(Activity a, Uri u) {
    try {
      NotificationManager manager = (NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE);
      if (manager == null) return;
      // Each guard returns quietly, because the save already succeeded and the dialog still offers
      // to open the file.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
      if (!manager.areNotificationsEnabled()) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Creating a channel whose ID already exists does not reset it, so this runs before every
        // notification.
        NotificationChannel c = new NotificationChannel(CHANNEL, "PDF downloads", NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("Saved PDF, tap to open"); c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(c);
      }
      Intent open = openIntent(a, u);
      // Masking the sign bit gives a non-negative id shared by the PendingIntent and the
      // notification; for example, a hashCode of -5 becomes 2147483643. Saving under the same Uri
      // reuses that slot.
      int id = u.toString().hashCode() & Integer.MAX_VALUE;
      PendingIntent p = PendingIntent.getActivity(a, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(a, CHANNEL) : new Notification.Builder(a);
      b.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(t("PDF सेव हो गया", "PDF saved"))
       .setContentText(t("PDF खोलने के लिए दबाएँ", "Tap to open PDF")).setContentIntent(p).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(true);
      manager.notify(id, b.build());
    } catch (Exception ignored) {}
  }
}
