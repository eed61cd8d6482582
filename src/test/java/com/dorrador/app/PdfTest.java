/*
 * Robolectric tests for PdfSaveNotice as WebBridge.saveFile reaches it. A base64 PDF is written to
 * MediaStore Downloads, and the page is asked for its language over JavaScript. A notification
 * then waits on the POST_NOTIFICATIONS prompt, and a dialog offers to open the file. The other
 * tests check that bytes without the PDF header are refused and that a second PDF arriving while
 * one is still writing is dropped. PDF is the base64 of bytes that start with the %PDF- header.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import java.io.OutputStream;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** PdfSaveNotice, as WebBridge.saveFile hands PDFs to it. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {
  static final String PDF = Base64.getEncoder().encodeToString("%PDF-1.7 form".getBytes());
  App app = new App();

  @Test public void aPdfIsSavedAnnouncedAndOpened() throws Exception {
    java.io.ByteArrayOutputStream file = app.media(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
    app.a.new WebBridge().saveFile(PDF, "x.pdf", "application/pdf");
    // The save runs off the main thread, so the test polls until the evaluateJavascript callback
    // exists; it then answers "null".
    App.until(() -> shadowOf(app.web).getLastEvaluatedJavascriptCallback() != null);
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null"); // the page's rts-lang
    App.idle();
    ContentValues v = app.inserted();
    assertEquals("Download/NovaHelp", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // The first update statement sets IS_PENDING to 0, which MediaStore needs before other apps
    // see the finished file.
    assertEquals(0, (int) shadowOf(app.a.getContentResolver()).getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertEquals("%PDF-1.7 form", file.toString());
    // The notification waits for the permission prompt's answer.
    NotificationManager nm = app.a.getSystemService(NotificationManager.class);
    // No notification is posted until onRequestPermissionsResult arrives with code 8261 and a
    // granted result; after that exactly one is posted.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.a).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(0, shadowOf(nm).size());
    shadowOf(app.a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    app.a.onRequestPermissionsResult(8261, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(1, shadowOf(nm).size());
    assertEquals("PDF saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    // The dialog's positive button starts ACTION_VIEW typed application/pdf.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Intent open = app.started();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("application/pdf", open.getType());
  }

  @Test public void aPayloadWithoutTheHeaderFails() throws Exception {
    // handle returns true even for bytes without the %PDF header; the failure shows only as a
    // toast, and no row is inserted.
    assertTrue(PdfSaveNotice.handle(app.a, Base64.getEncoder().encodeToString("<html>".getBytes()), "x.pdf", "application/pdf"));
    App.until(() -> App.toast() != null);
    assertEquals("PDF was not saved. Try again.", App.toast());
    assertNull(app.inserted());
  }

  @Test public void aSecondPdfWhileOneSavesIsDropped() throws Exception {
    CountDownLatch hold = new CountDownLatch(1);
    // The first insert gets id 1, so its Uri is the one the blocking stream is registered for.
    // Every bulk write to that stream waits on the latch, which keeps the first save stuck
    // mid-write.
    shadowOf(app.a.getContentResolver()).setNextDatabaseIdForInserts(1);
    shadowOf(app.a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), new OutputStream() {
      public void write(int b) {}
      public void write(byte[] b, int o, int n) { try { hold.await(); } catch (InterruptedException e) {} }
    });
    PdfSaveNotice.handle(app.a, PDF, "a.pdf", "application/pdf");
    // Waiting for the insert makes sure the first save is in progress before the second call.
    App.until(() -> app.inserted() != null);
    assertTrue(PdfSaveNotice.handle(app.a, PDF, "b.pdf", "application/pdf"));
    hold.countDown();
    App.until(() -> !shadowOf(app.a.getContentResolver()).getUpdateStatements().isEmpty());
    // The 300 ms sleep gives a second save time to insert if it were going to; a single insert
    // statement shows that b.pdf was dropped.
    Thread.sleep(300);
    assertEquals(1, shadowOf(app.a.getContentResolver()).getInsertStatements().size());
  }
}
