/*
 * Checks ad-break timing through WebBridge.adBreak by advancing Robolectric's main-looper clock
 * and counting the dialogs shown so far.
 */
package com.dorrador.app;

import static org.junit.Assert.*;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The page's ad break; MainActivity reads Robolectric's clock once its package is instrumented. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorrador.app")
public class AdBreakTest {
  /**
   * Advances the clock, asks for a break and returns how many dialogs have been shown in total, so
   * a refused break leaves the count unchanged.
   */
  static int breakAfter(MainActivity.WebBridge bridge, int seconds) {
    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    bridge.adBreak();
    App.idle();
    return ShadowDialog.getShownDialogs().size();
  }

  @Test public void breaksWaitForTheFirstDelayAndThenTheGap() {
    SystemClock.setCurrentTimeMillis(3_600_000); // a wall clock past the epoch, as on a device
    MainActivity.WebBridge bridge = new App().a.new WebBridge();
    // The trace expects the first break 90 s after start and the next 240 s after that: 89 s gives
    // none, 90 s one, 329 s still one, 330 s two.
    assertEquals(0, breakAfter(bridge, 89));
    assertEquals(1, breakAfter(bridge, 1));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(1, breakAfter(bridge, 239));
    assertEquals(2, breakAfter(bridge, 1));
  }
}
