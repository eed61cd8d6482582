/*
 * Records the WebView into an MP4 by drawing it onto a MediaRecorder input surface about fifteen
 * times a second, then copies the finished file into the shared Movies/SavedFiles folder. All
 * state is static: rec marks a recording in progress, tmp is its cache file, and frames is the
 * handler whose draw loop is current. Calls come on the UI thread, "start" then "stop", and the
 * draw loop itself calls stop when the activity finishes or a frame fails. Any failure releases
 * the recorder and deletes partial output, so a later start begins clean.
 */
package com.dorrador.app;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records the page's WebView as a video (RTSApp.startScreenRecord / stopScreenRecord). It draws the
 * WebView it is given into the recorder's surface, so no system consent screen is needed.
 */
final class ScreenRec {
  /** One recording at a time, into a cache file; "stop" copies it to where saveFile keeps videos. */
  private static MediaRecorder rec;
  /**
   * The handler of the running draw loop; clearing or replacing it makes an older loop quit at its
   * next tick.
   */
  private static Handler frames;
  private static File tmp;

  private ScreenRec() {}

  /** Runs on the UI thread. "start" while recording, "stop" without one and other actions are ignored. */
  static void request(Activity a, WebView web, String action) {
    boolean start = "start".equals(action);
    if (start ? rec != null : !"stop".equals(action) || rec == null) return;
    Uri entry = null; File kept = null;
    try {
      if (start) {
        tmp = File.createTempFile("rec-", ".mp4", a.getCacheDir());
        rec = new MediaRecorder();
        rec.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The encoder needs even sizes, so an odd last pixel is dropped.
        rec.setVideoSize(web.getWidth() & ~1, web.getHeight() & ~1);
        // The loop below waits 1000 / 15 = 66 ms by integer division, so slightly more than 15
        // frames a second are posted.
        rec.setVideoFrameRate(15);
        rec.setOutputFile(tmp.getPath());
        // Every setter must come before prepare, and the input surface fetched next exists only
        // once the recorder is prepared.
        rec.prepare(); rec.start();
        final Surface surface = rec.getSurface();
        final Handler h = new Handler(Looper.getMainLooper());
        frames = h;
        h.post(new Runnable() { public void run() {
          // Comparing with this loop's own handler ends the loop after a stop or a newer start,
          // even when a tick was already posted.
          if (frames != h) return;
          // A finishing activity, or a frame that cannot be drawn, ends the recording.
          if (a.isFinishing()) { request(a, web, "stop"); return; }
          try { Canvas c = surface.lockCanvas(null); try { web.draw(c); } finally { surface.unlockCanvasAndPost(c); } }
          catch (Exception e) { request(a, web, "stop"); return; }
          h.postDelayed(this, 1000 / 15);
        }});
        Toast.makeText(a, "Recording shuru ho gayi", Toast.LENGTH_SHORT).show();
        return;
      }
      // Clearing frames first stops drawing before the surface's recorder is stopped and released.
      frames = null;
      MediaRecorder r = rec; rec = null;
      // release runs even if stop throws, for example when no frame was encoded; rec is already
      // null, so the catch does not release it twice.
      try { r.stop(); } finally { r.release(); }
      String name = "Screen-" + System.currentTimeMillis() + ".mp4";
      OutputStream out;
      // Like WebBridge.saveFile: from Q through MediaStore, before it into the public folder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name); cv.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/SavedFiles");
        entry = a.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
        out = a.getContentResolver().openOutputStream(entry);
      } else {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SavedFiles"); dir.mkdirs();
        kept = new File(dir, name);
        out = new FileOutputStream(kept);
      }
      // Copies the cache file in 16 KiB chunks; closing the output here ends the MediaStore entry
      // or the public file.
      try (InputStream in = new FileInputStream(tmp); OutputStream o = out) { byte[] b = new byte[16384]; int n; while ((n = in.read(b)) != -1) o.write(b, 0, n); }
      // The cache file is removed only after a full copy; on failure the catch removes it.
      tmp.delete(); tmp = null;
      Toast.makeText(a, "Recording save ho gayi (Movies/SavedFiles): " + name, Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      // Whatever was made is released, and no half entry or file is left.
      frames = null;
      // rec is still set here only when start failed, because stop cleared it before stopping.
      if (rec != null) { try { rec.release(); } catch (Exception ignored) {} rec = null; }
      if (entry != null) { try { a.getContentResolver().delete(entry, null, null); } catch (Exception ignored) {} }
      if (kept != null) kept.delete();
      if (tmp != null) { tmp.delete(); tmp = null; }
      Toast.makeText(a, "Recording nahi ho payi, dobara try karein", Toast.LENGTH_LONG).show();
    }
  }
}
