/*
 * Tests the confirmation dialog of PublicApkShare. A download that fails its check is neither
 * shared nor kept in the cache, and only the portal host gets a dialog. After a cancel, or after
 * the screen that showed the dialog is destroyed, a later request shows a new dialog.
 */
package com.dorrador.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkShareTest {
  static final String FAILED = "APK तैयार नहीं हुई। इंटरनेट जाँचें और फिर कोशिश करें।";

  /** Asks to share from app's page; the newest dialog, or null when none showed. */
  static AlertDialog ask(App app) {
    PublicApkShare.request(app.a, app.web);
    // getLatestDialog keeps the last dialog shown in the test, so a request that shows none
    // returns an older one, or null if none has shown.
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  /** The slot is free again: a new request shows its own dialog, which is then cancelled. */
  static void slotIsFree(App app, AlertDialog old) {
    AlertDialog fresh = ask(app);
    assertNotSame(old, fresh);
    fresh.cancel();
    App.idle();
  }

  @Test public void aFileThatFailsTheCheckIsNotShared() throws Exception {
    // The served body is not an APK, so the download must be rejected after it arrives.
    App.serve("/NovaHelp-app2.apk", "not the public apk".getBytes());
    App app = new App().on("https://portal.example/");
    AlertDialog dialog = ask(app);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    App.until(() -> FAILED.equals(App.toast()));
    assertEquals(FAILED, App.toast());
    assertNull(app.started());
    // The empty listing shows that the rejected file was removed from cache/updates.
    assertArrayEquals(new String[0], new File(app.a.getCacheDir(), "updates").list());
    slotIsFree(app, dialog);
  }

  @Test public void aDialogLeftOpenByADestroyedScreenFreesTheSlot() {
    App app = new App().on("https://portal.example/");
    AlertDialog dialog = ask(app);
    app.c.pause().stop().destroy();
    // A fresh App plays the recreated screen; its dialog must differ from the one the destroyed
    // activity left open.
    slotIsFree(new App().on("https://portal.example/"), dialog);
  }

  @Test public void anotherHostGetsNoDialog() {
    assertNull(ask(new App().on("https://other.example/")));
  }
}
