/*
 * Robolectric tests for ScreenRec.request with "start" and "stop". A full recording is saved
 * through MediaStore as video/mp4 under Movies/SavedFiles, and the cache directory ends up empty.
 * BrokenRecorder shadows MediaRecorder so that prepare throws, which lets the second test check
 * that a failed start leaves no row, no cache file and no later toast.
 */
package com.dorrador.app;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.media.MediaRecorder;
import android.provider.MediaStore;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecTest {
  @Test public void startThenStopKeepsAVideo() {
    App app = new App();
    app.media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    // A stop before any start shows no toast.
    ScreenRec.request(app.a, app.web, "stop");
    assertEquals(0, ShadowToast.shownToastCount());
    ScreenRec.request(app.a, app.web, "start");
    App.idle();
    // A second start while recording shows nothing new, so the toast count stays 1.
    ScreenRec.request(app.a, app.web, "start");
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals("Recording shuru ho gayi", App.toast());
    ScreenRec.request(app.a, app.web, "stop");
    ContentValues v = app.inserted();
    assertEquals("Movies/SavedFiles", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("video/mp4", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Recording save ho gayi (Movies/SavedFiles): " + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), App.toast());
    // The cache directory is empty after stop.
    assertEquals(0, app.a.getCacheDir().list().length);
  }

  @Implements(MediaRecorder.class)
  public static class BrokenRecorder extends ShadowMediaRecorder {
    @Implementation protected void prepare() { throw new IllegalStateException("no encoder"); }
  }

  @Config(shadows = BrokenRecorder.class)
  @Test public void aFailingRecorderLeavesNothing() {
    App app = new App();
    ScreenRec.request(app.a, app.web, "start");
    assertEquals("Recording nahi ho payi, dobara try karein", App.toast());
    assertNull(app.inserted());
    assertEquals(0, app.a.getCacheDir().list().length);
    // A stop after the failed start shows no second toast.
    ScreenRec.request(app.a, app.web, "stop");
    assertEquals(1, ShadowToast.shownToastCount());
  }
}
