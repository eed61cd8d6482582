/*
 * Tests the WebViewClient's loading paths: how onReceivedError treats a failing portal page,
 * another host and a subframe, and which requests shouldInterceptRequest answers from the APK or
 * refuses. Requests go through app.page, so the order in which the client tries its sources is
 * tested too.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline fallback and the local assets that PageClient serves to pages. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
  static final String BUNDLED = "https://appassets.androidplatform.net/assets/index.html";

  /**
   * Reads the whole stream as UTF-8; a null response makes it throw, so each call also asserts
   * that something was served.
   */
  static String body(WebResourceResponse r) throws Exception { return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8); }

  /**
   * Every request is main-frame; only the method varies, to test the GET-only rule.
   */
  WebResourceResponse get(App app, String url, String method) { return app.page.shouldInterceptRequest(app.web, App.req(url, true, method)); }

  @Test public void aFailingPortalPageFallsBackToTheBundledPage() throws Exception {
    App app = new App();
    app.page.onReceivedError(app.web, App.req("https://portal.example/x", true, "GET"), null);
    assertEquals(BUNDLED, shadowOf(app.web).getLastLoadedUrl());
    // The bundled page is served on the asset host and links back to the portal root.
    assertTrue(body(get(app, BUNDLED, "GET")).contains("href=\"https://portal.example/\""));
  }

  @Test public void otherHostsGetTheInlineErrorPageAndSubframesNothing() {
    App app = new App();
    // A subframe error loads nothing.
    app.page.onReceivedError(app.web, App.req("https://other.example/x", false, "GET"), null);
    assertNull(shadowOf(app.web).getLastLoadDataWithBaseURL());
    app.page.onReceivedError(app.web, App.req("https://other.example/x", true, "GET"), null);
    assertEquals("https://other.example/x", shadowOf(app.web).getLastLoadDataWithBaseURL().baseUrl);
    assertTrue(shadowOf(app.web).getLastLoadDataWithBaseURL().data.contains("href='rtsext:https://other.example/x'"));
    // The last loadUrl is still the portal's, so the inline page replaced the view without a
    // navigation.
    assertEquals("https://portal.example/", shadowOf(app.web).getLastLoadedUrl());
  }

  @Test public void ownFilesAreServedFromTheApk() throws Exception {
    App app = new App();
    WebResourceResponse index = get(app, "https://portal.example/assets/index.html", "GET");
    assertEquals("text/html", index.getMimeType());
    assertTrue(body(index).contains("Portal abhi nahi khul raha"));
    WebResourceResponse css = get(app, "https://portal.example/owner/owner.css", "GET");
    assertEquals("text/css", css.getMimeType());
    assertTrue(body(css).contains("overscroll-behavior"));
    PvcOwnerAssets.page(app.web, "https://other.example/");
    assertNull(shadowOf(app.web).getLastEvaluatedJavascript());
    PvcOwnerAssets.page(app.web, "https://portal.example/forms");
    assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("/owner/owner.css"));
  }

  @Test public void unservedPathsAreRefused() {
    App app = new App();
    WebResourceResponse missing = get(app, "https://appassets.androidplatform.net/nothing.js", "GET");
    // A miss on the asset host gets a 404 response, while the own origin's misses below get null.
    assertEquals(404, missing.getStatusCode());
    assertNull(get(app, "https://portal.example/assets/index.html", "POST"));
    // A path containing .. is refused before any asset is opened.
    assertNull(get(app, "https://portal.example/assets/../index.html", "GET"));
    // An /owner/ name that is missing from the listing gets null.
    assertNull(get(app, "https://portal.example/owner/nothing.css", "GET"));
  }
}
