/*
 * Robolectric tests for the reader overlay that MainActivity.openOutside lays over the page when
 * it gets an rtsread: link. The open helper adds the rtsread: prefix and asserts that openOutside
 * returns true. It then returns the overlay's WebView, or null when no overlay was added. The go
 * helper feeds a link tap to the overlay's own WebViewClient. close runs after every test and
 * shuts ExternalOverlay, so an overlay left open by one test never carries into the next.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reader overlay that rtsread: links open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Picked.class)
public class OverlayTest {
  App app = new App();
  ViewGroup content = app.a.findViewById(android.R.id.content);

  @After public void close() { ExternalOverlay.close(); }

  WebView open(String url) {
    assertTrue(app.a.openOutside(Uri.parse("rtsread:" + url)));
    // Child 0 of the content root is the main page, so a count of exactly 2 means an overlay was
    // added; any other count yields null, which nonWebUrlsAreHandledAsLinks checks.
    return content.getChildCount() == 2 ? App.find((ViewGroup) content.getChildAt(1)) : null;
  }

  /**
   * True means the overlay's client dealt with the URL itself, by blocking it or handing it out;
   * false lets the overlay's WebView load it.
   */
  boolean go(WebView w, String url) { return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, App.req(url, true, "GET")); }

  @Test public void opensOverThePageWithItsHostAndBackWalksThenCloses() {
    WebView w = open("https://news.example/a");
    assertEquals("https://news.example/a", shadowOf(w).getLastLoadedUrl());
    // The WebView's parent is a vertical column whose child 0 is the top bar; in that bar, child 1
    // shows the page's host and child 2 opens the page outside the app.
    LinearLayout top = (LinearLayout) ((LinearLayout) w.getParent()).getChildAt(0);
    assertEquals("news.example", ((TextView) top.getChildAt(1)).getText().toString());
    top.getChildAt(2).performClick();
    assertEquals("https://news.example/a", app.started().getDataString());
    // With history, the first back press calls goBack once. Without history, the next press
    // removes the overlay, leaving only the main page, and destroys its WebView.
    shadowOf(w).setCanGoBack(true);
    app.a.onBackPressed();
    assertEquals(1, shadowOf(w).getGoBackInvocations());
    shadowOf(w).setCanGoBack(false);
    app.a.onBackPressed();
    assertEquals(1, content.getChildCount());
    assertTrue(shadowOf(w).wasDestroyCalled());
  }

  @Test public void navigationInsideFollowsTheSchemes() {
    WebView w = open("https://news.example/a");
    // An https link on the same host returns false and loads in the overlay; the http form of the
    // same URL is refused with a toast and starts no activity.
    assertFalse(go(w, "https://news.example/b"));
    assertTrue(go(w, "http://news.example/b"));
    App.idle();
    assertEquals("Yeh site सुरक्षित (https) नहीं है, ऐप के अंदर नहीं खुलेगी", App.toast());
    assertNull(app.started());
    for (String url : new String[] {"tel:123", "mailto:a@b.example"}) {
      assertTrue(go(w, url));
      assertEquals(url, app.started().getDataString());
    }
    // intent: links return true but only show a toast.
    assertTrue(go(w, "intent://x"));
    App.idle();
    assertEquals("Yeh link ऐप के अंदर नहीं खुल सकता", App.toast());
  }

  @Test public void nonWebUrlsAreHandledAsLinks() {
    assertNull(open("mailto:a@b.example"));
    assertEquals("mailto:a@b.example", app.started().getDataString());
    // A URL carrying user info passes openOutside, since the helper asserts true, yet gets no
    // overlay.
    assertNull(open("https://u@news.example/"));
  }

  @Test public void itsFileChooserGoesThroughMainActivity() {
    WebView w = open("https://news.example/a");
    Uri[][] got = new Uri[1][];
    ValueCallback<Uri[]> cb = v -> got[0] = v;
    assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, App.chooser()));
    // The overlay's chooser uses the same request code 7 as MainActivity's own chooser, so
    // onActivityResult with 7 answers the overlay's callback.
    assertEquals(7, shadowOf(app.a).getNextStartedActivityForResult().requestCode);
    app.a.onActivityResult(7, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
    assertEquals(Uri.parse("content://f/1"), got[0][0]);
  }
}
