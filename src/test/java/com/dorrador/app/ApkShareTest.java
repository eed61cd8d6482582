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

  @Test public void aFileThatFailsTheCheckIsNotShared() throws Exception {
    App.serve("/NovaHelp-app2.apk", "not the public apk".getBytes());
    App app = new App().on("https://portal.example/");
    PublicApkShare.request(app.a, app.web);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    App.until(() -> FAILED.equals(App.toast()));
    assertEquals(FAILED, App.toast());
    assertNull(app.started());
    assertArrayEquals(new String[0], new File(app.a.getCacheDir(), "updates").list());
    // The slot is free again: a new request shows its dialog.
    PublicApkShare.request(app.a, app.web);
    assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
    ShadowAlertDialog.getLatestDialog().cancel();
    App.idle();
  }

  @Test public void aDialogLeftOpenByADestroyedScreenFreesTheSlot() {
    App app = new App().on("https://portal.example/");
    PublicApkShare.request(app.a, app.web);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    app.c.pause().stop().destroy();
    App next = new App().on("https://portal.example/");
    PublicApkShare.request(next.a, next.web);
    assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
    ShadowAlertDialog.getLatestDialog().cancel();
    App.idle();
  }

  @Test public void anotherHostGetsNoDialog() {
    App app = new App().on("https://other.example/");
    PublicApkShare.request(app.a, app.web);
    assertNull(ShadowAlertDialog.getLatestDialog());
  }
}
