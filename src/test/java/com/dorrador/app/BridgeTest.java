/*
 * Tests RTSNative messages, posted through the caught listener as a page would post them, along
 * with bar colours driven by navigation. It covers which origins and frames may call, how the bars
 * follow the path, the page's reported colours and setBarColor, and how saveFile and
 * openConnectSite behave. Each test starts on the portal root with no dialog shown, so the first
 * colours and dialog checks see that state.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.HapticFeedbackConstants;
import android.view.Window;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calls from pages through RTSNative, as configureSecureBridge installs it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.webkit", shadows = {App.Bridge.class, App.Features.class})
public class BridgeTest {
  static final String PORTAL = "https://portal.example/";
  App app = new App().on(PORTAL);

  void bars(int top, int bottom) {
    Window w = app.a.getWindow();
    // Compared as hex strings so that a failure shows readable ARGB values.
    assertEquals(Integer.toHexString(top), Integer.toHexString(w.getStatusBarColor()));
    assertEquals(Integer.toHexString(bottom), Integer.toHexString(w.getNavigationBarColor()));
  }

  @Test public void barColoursFollowThePathThePageAndRtsApp() {
    bars(0xFFFFFFFF, 0xFFFFFFFF);
    app.on(PORTAL + "forms");
    bars(0xFFFFFFFF, 0xFFF5F6FB);
    // The last evaluateJavascript callback gets a JSON-quoted "top|bottom" string, and both halves
    // are applied.
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"#112233|#445566\"");
    bars(0xFF112233, 0xFF445566);
    app.post(PORTAL, true, "{\"method\":\"setBarColor\",\"a\":\"#abcdef\",\"b\":\"#fedcba\"}");
    bars(0xFFABCDEF, 0xFFFEDCBA);
    // With both values invalid, the colours set just before stay as they were.
    app.post(PORTAL, true, "{\"method\":\"setBarColor\",\"a\":\"nope\",\"b\":\"\"}");
    bars(0xFFABCDEF, 0xFFFEDCBA);
    app.page.onPageFinished(app.web, "https://other.example/");
    // Leaving for another host sets a fixed dark top bar and keeps the bottom colour.
    bars(0xFF10101A, 0xFFFEDCBA);
  }

  @Test public void tapAndExitAndTheGates() {
    app.post(PORTAL, true, "{\"method\":\"tap\"}");
    // tap gives CONTEXT_CLICK haptic feedback on the decor view.
    assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, shadowOf(app.a.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    String exit = "{\"method\":\"exitApp\"}";
    // Each of the next four must be ignored: a foreign origin, a subframe, an unknown method and a
    // message padded past 48 MiB.
    app.post("https://other.example/", true, exit);
    app.post(PORTAL, false, exit);
    app.post(PORTAL, true, "{\"method\":\"nope\"}");
    app.post(PORTAL, true, "{\"method\":\"exitApp\",\"pad\":\"" + " ".repeat(48 * 1024 * 1024) + "\"}");
    assertFalse(app.a.isFinishing());
    // Only exitApp from the portal's main frame finishes the activity.
    app.post(PORTAL, true, exit);
    assertTrue(app.a.isFinishing());
  }

  String save(String name, String mime) {
    // The content is base64 of "img", so a saved file must read img.
    app.post(PORTAL, true, "{\"method\":\"saveFile\",\"a\":\"" + Base64.getEncoder().encodeToString("img".getBytes()) + "\",\"b\":\"" + name + "\",\"c\":\"" + mime + "\"}");
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Dialogs start empty in each test, so null here means the save was refused before asking.
    return d == null ? null : shadowOf(d).getMessage().toString();
  }

  @Test public void saveFileAsksThenWritesToPictures() throws Exception {
    java.io.ByteArrayOutputStream file = app.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    assertEquals("Save photo.png to Gallery/Downloads?", save("photo.png", "image/png"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Waits for the toast that ends the write.
    App.until(() -> App.toast() != null);
    assertEquals("Save ho gaya (Gallery/Download): photo.png", App.toast());
    // From Android 10 the image is inserted into MediaStore under Pictures/SavedFiles.
    assertEquals("Pictures/SavedFiles", app.inserted().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("img", file.toString());
    // Before Android 10 an older file of the same name is kept.
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SavedFiles");
    dir.mkdirs();
    Files.writeString(new File(dir, "photo.png").toPath(), "mine");
    // On level 28 the file is written straight into the folder, and the name clash yields photo
    // (1).png.
    App.onAndroid9(() -> { save("photo.png", "image/png"); ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); },
        () -> new File(dir, "photo (1).png").exists());
    assertEquals("mine", Files.readString(new File(dir, "photo.png").toPath()));
  }

  @Test public void badNamesOrAMovedPageSaveNothing() throws Exception {
    // A name with a slash, and a bare .., are refused with no dialog.
    assertNull(save("a/b.png", "image/png"));
    assertNull(save("..", "image/png"));
    save("photo.png", "image/png");
    // The dialog stays open while the page moves to another host; confirming afterwards writes
    // nothing.
    app.on("https://other.example/");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The wait is capped at 1000 ms because no toast may come.
    App.until(() -> App.toast() != null, 1000);
    assertNull(app.inserted());
  }

  @Test public void connectedSitesOpenInABrowser() {
    // Each key maps to a fixed URL, and any other key opens nothing.
    String[][] sites = {{"website", "https://site.example/"}, {"software", "https://site.example/software/"}, {"seva", "https://service.example/"}};
    for (String[] site : sites) {
      app.post(PORTAL, true, "{\"method\":\"openConnectSite\",\"a\":\"" + site[0] + "\"}");
      Intent open = app.started();
      assertEquals(site[1], open.getDataString());
      assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
    app.post(PORTAL, true, "{\"method\":\"openConnectSite\",\"a\":\"other\"}");
    assertNull(app.started());
    // With checkActivities(true), an intent that no activity resolves fails, as on a device
    // without a browser.
    shadowOf(app.a.getApplication()).checkActivities(true);
    ConnectBrowser.request(app.a, "website");
    assertEquals("No browser available. Please install a browser to open this website.", App.toast());
  }
}
