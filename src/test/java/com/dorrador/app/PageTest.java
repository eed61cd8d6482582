/*
 * Robolectric tests for how MainActivity serves a page open on the portal home. They cover media
 * permission requests through the WebChromeClient, file choosers, downloads from the WebView's
 * download listener, and the back button with its outro. Media is a PermissionRequest that records
 * in answer whether it was granted or denied. ask hands a Media to onPermissionRequest and returns
 * it. allow presses the positive button of the latest dialog, then calls App.idle. Each test reads
 * the outcome from answer after these steps.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What MainActivity's WebChromeClient, download listener and back handling do for the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Picked.class)
public class PageTest {
  static final String PORTAL = "https://portal.example/";
  static final String CAMERA = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
  App app = new App().on(PORTAL);

  /** A page's media request; answer says how it ended: null while open. */
  static class Media extends PermissionRequest {
    /**
     * answer stays null while the request is open; grant ignores which resources it is passed.
     */
    final String origin; final String[] resources; String answer;
    Media(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return resources; }
    public void grant(String[] r) { answer = "granted"; }
    public void deny() { answer = "denied"; }
  }

  Media ask(String origin, String... resources) { Media m = new Media(origin, resources); app.chrome.onPermissionRequest(m); return m; }

  void allow() { ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); App.idle(); }

  @Test public void cameraIsGrantedOnAllowWithThePermissionHeld() {
    // The app already holds CAMERA, so pressing Allow grants the request directly, with no runtime
    // permission prompt.
    shadowOf(app.a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Media m = ask(PORTAL, CAMERA);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    allow();
    assertEquals("granted", m.answer);
  }

  @Test public void missingPermissionsAreAskedForFirst() {
    // The loop runs once for each system answer, each time with a fresh App, so the earlier dialog
    // and request cannot affect the next pass.
    for (int result : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
      app = new App().on(PORTAL);
      Media m = ask(PORTAL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
      allow();
      // After Allow, the request stays open while RECORD_AUDIO is requested.
      // onRequestPermissionsResult with code 91 then settles it: a granted result grants it and a
      // denied result denies it.
      assertNull(m.answer);
      assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.a).getLastRequestedPermission().requestedPermissions[0]);
      app.a.onRequestPermissionsResult(91, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {result});
      assertEquals(result == PackageManager.PERMISSION_GRANTED ? "granted" : "denied", m.answer);
    }
  }

  @Test public void otherRequestsAreDeniedAndOpenOnesEnd() {
    // MIDI_SYSEX and any request from a different origin are denied at once, without a dialog.
    assertEquals("denied", ask(PORTAL, PermissionRequest.RESOURCE_MIDI_SYSEX).answer);
    assertEquals("denied", ask("https://other.example/", CAMERA).answer);
    Media first = ask(PORTAL, CAMERA);
    // While one camera request is open, a second is denied at once. Cancelling the first closes
    // its dialog, and a new open request is denied as soon as the page starts loading another URL.
    assertEquals("denied", ask(PORTAL, CAMERA).answer);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    app.chrome.onPermissionRequestCanceled(first);
    assertFalse(dialog.isShowing());
    Media next = ask(PORTAL, CAMERA);
    app.page.onPageStarted(app.web, PORTAL + "next", null);
    assertEquals("denied", next.answer);
  }

  @Test public void theFileChooserAnswersThePage() {
    // Arrays let the lambdas record each chooser's result; called separates a null answer from no
    // answer at all.
    Uri[][] got = new Uri[3][];
    boolean[] called = new boolean[3];
    for (int i = 0; i < 3; i++) {
      int n = i;
      ValueCallback<Uri[]> cb = v -> { got[n] = v; called[n] = true; };
      assertTrue(app.chrome.onShowFileChooser(app.web, cb, App.chooser()));
      assertEquals(7, shadowOf(app.a).getNextStartedActivityForResult().requestCode);
      if (i == 0) continue; // the second chooser answers the first with null
      // Pass 1 returns RESULT_OK and delivers the data Uri. Pass 2 returns RESULT_CANCELED, and
      // its callback gets null even though the Intent carries data.
      app.a.onActivityResult(7, i == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://f/1")));
    }
    assertTrue(called[0]);
    assertNull(got[0]);
    assertEquals(Uri.parse("content://f/1"), got[1][0]);
    assertTrue(called[2]);
    assertNull(got[2]);
  }

  @Test public void downloadsGoToDownloadManagerOrAViewer() {
    // The cookie is set for the portal before the download starts, so the queued DownloadManager
    // request carries both it and the user agent given to onDownloadStart.
    CookieManager.getInstance().setCookie(PORTAL, "sid=42");
    shadowOf(app.web).getDownloadListener().onDownloadStart(PORTAL + "files/form.pdf", "UA/1", null, "application/pdf", 10);
    DownloadManager dm = app.a.getSystemService(DownloadManager.class);
    assertEquals(1, shadowOf(dm).getRequestCount());
    String headers = shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders().toString();
    assertTrue(headers, headers.contains("Cookie sid=42") && headers.contains("User-Agent UA/1"));
    // The content disposition is null here, and the toast names form.pdf, the last path segment of
    // the URL.
    assertEquals("Download shuru: form.pdf", App.toast());
    // A blob: URL is not queued with DownloadManager; it is handed to an activity with the URL as
    // its data.
    shadowOf(app.web).getDownloadListener().onDownloadStart("blob:https://portal.example/1", "UA/1", null, "image/png", 10);
    assertEquals("blob:https://portal.example/1", app.started().getDataString());
  }

  @Test public void backWalksHistoryThenTheOutroExits() {
    shadowOf(app.web).setCanGoBack(true);
    app.a.onBackPressed();
    assertEquals(1, shadowOf(app.web).getGoBackInvocations());
    shadowOf(app.web).setCanGoBack(false);
    app.a.onBackPressed();
    // Without history, back runs JavaScript mentioning rtsOutro, and its callback decides the
    // exit; answering "1" means the page plays its outro.
    assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("rtsOutro"));
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("1"); // the page plays its outro
    // After a pause and resume, two seconds pass without the activity finishing. A fresh back
    // press followed by two more seconds then finishes it.
    app.c.pause().resume();
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertFalse(app.a.isFinishing());
    app.a.onBackPressed();
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertTrue(app.a.isFinishing());
  }

  @Test public void aSecondBackOrAPageWithoutOutroExitsAtOnce() {
    // Two presses in a row finish at once without waiting for the script. A new App whose script
    // answers "0" also finishes at once.
    app.a.onBackPressed();
    app.a.onBackPressed();
    assertTrue(app.a.isFinishing());
    App other = new App();
    other.a.onBackPressed();
    shadowOf(other.web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertTrue(other.a.isFinishing());
  }
}
