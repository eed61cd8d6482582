/*
 * Robolectric tests for the update check in MainActivity.onResume. advertise writes
 * app-update.json with a versionCode and url for Backend to serve, and clear deletes it after each
 * test. A dialog appears only for versionCode 2 with an APK on the portal host.
 */
package com.dorrador.app;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check that MainActivity.onResume runs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  static final String APK = "https://portal.example/NovaHelp-app2.apk";

  static void advertise(int code, String url) throws Exception {
    App.serve("/app-update.json", ("{\"versionCode\":" + code + ",\"url\":\"" + url + "\"}").getBytes());
  }

  @After public void clear() { new File(System.getProperty("stub.dir"), "www/app-update.json").delete(); }

  @Test public void aNewerVersionIsOfferedOncePerStart() throws Exception {
    advertise(2, APK);
    App app = new App();
    App.until(() -> ShadowAlertDialog.getLatestDialog() != null);
    Dialog dialog = ShadowAlertDialog.getLatestDialog();
    ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Intent open = app.started();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(APK, open.getDataString());
    // The APK opens through ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK set.
    assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // After a pause and resume, no new dialog appears within 1.5 s, so the offer is made once per
    // start.
    app.c.pause().resume();
    App.until(() -> ShadowAlertDialog.getLatestDialog() != dialog, 1500);
    assertSame(dialog, ShadowAlertDialog.getLatestDialog());
  }

  @Test public void theSameVersionOrAnotherHostShowsNothing() throws Exception {
    // Both a versionCode of 1 and an APK on another host leave the dialog list empty after 1.5 s.
    for (String[] update : new String[][] {{"1", APK}, {"2", "https://other.example/x.apk"}}) {
      advertise(Integer.parseInt(update[0]), update[1]);
      new App();
      App.until(() -> ShadowAlertDialog.getLatestDialog() != null, 1500);
      assertNull(ShadowAlertDialog.getLatestDialog());
    }
  }
}
