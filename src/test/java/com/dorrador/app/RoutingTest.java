/*
 * Robolectric tests for link routing in MainActivity's WebViewClient (app.page), for popups from
 * its WebChromeClient, and for OriginPolicy's checks. When shouldOverrideUrlLoading returns false,
 * the WebView loads the URL itself. When it returns true, the app has handed the URL to an
 * ACTION_VIEW intent or blocked it.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
  @Test public void ownPagesStayInTheWebView() {
    App app = new App();
    assertFalse(app.page.shouldOverrideUrlLoading(app.web, App.req("https://portal.example/", true, "GET")));
    // Upper-case host letters and the explicit default port 443 still count as the portal.
    assertFalse(app.page.shouldOverrideUrlLoading(app.web, App.req("https://PORTAL.example:443/forms?id=1", true, "GET")));
    app.page.onPageStarted(app.web, "https://portal.example/forms", null);
    assertNull(app.started());
    // A page start on the portal's own origin starts no activity and leaves the external-page bar
    // GONE.
    assertEquals(View.GONE, app.bar().getVisibility());
  }

  @Test public void otherLinksGoToOtherAppsOrAreBlocked() {
    App app = new App();
    // Another host, http on the portal host, and mail, phone, SMS and app schemes are all handed
    // out with the URL unchanged.
    for (String url : new String[] {"https://other.example/a", "http://portal.example/", "mailto:a@b.example", "tel:123", "sms:123", "whatsapp://send?text=hi"}) {
      assertTrue(url, app.page.shouldOverrideUrlLoading(app.web, App.req(url, true, "GET")));
      Intent i = app.started();
      assertEquals(Intent.ACTION_VIEW, i.getAction());
      assertEquals(url, i.getDataString());
    }
    // The rtsext: prefix is stripped and the rest is handed out.
    assertTrue(app.page.shouldOverrideUrlLoading(app.web, App.req("rtsext:https://other.example/x", true, "GET")));
    assertEquals("https://other.example/x", app.started().getDataString());
    // An intent: URL returns true, and openOutside(null) returns true; neither starts an activity.
    assertTrue(app.page.shouldOverrideUrlLoading(app.web, App.req("intent://x#Intent;end", true, "GET")));
    assertTrue(app.a.openOutside(null));
    assertNull(app.started());
    // An untrusted page reached without shouldOverrideUrlLoading is stopped and handed out.
    app.page.onPageStarted(app.web, "https://other.example/", null);
    assertEquals("https://other.example/", app.started().getDataString());
  }

  @Test public void subframesAndPopupsFollowTheOrigins() {
    App app = new App();
    // With false as App.req's second argument, another host returns true (not loaded), while the
    // portal returns false and loads.
    assertTrue(app.page.shouldOverrideUrlLoading(app.web, App.req("https://ads.example/f", false, "GET")));
    assertFalse(app.page.shouldOverrideUrlLoading(app.web, App.req("https://portal.example/f", false, "GET")));
    for (String url : new String[] {"https://portal.example/popup", "https://other.example/popup"}) {
      // onCreateWindow hands a new WebView back through the transport. The popup's first
      // navigation to the portal loads in the main WebView, while a navigation to another host is
      // handed out.
      Message msg = new Handler(Looper.getMainLooper()).obtainMessage();
      WebView.WebViewTransport transport = app.web.new WebViewTransport();
      msg.obj = transport;
      assertTrue(app.chrome.onCreateWindow(app.web, false, true, msg));
      WebView popup = transport.getWebView();
      shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, App.req(url, true, "GET"));
    }
    assertEquals("https://portal.example/popup", shadowOf(app.web).getLastLoadedUrl());
    assertEquals("https://other.example/popup", app.started().getDataString());
  }

  @Test public void originPolicyRefusesWhatItsCommentsSay() {
    // Scheme and host case and port 443 are ignored. The http scheme, user info, port 8443, a
    // longer host ending, and an unparsable string are all refused.
    assertTrue(OriginPolicy.trusted("HTTPS://portal.example:443/x"));
    assertTrue(OriginPolicy.trusted("https://appassets.androidplatform.net/assets/index.html"));
    for (String url : new String[] {"http://portal.example/", "https://u:p@portal.example/", "https://portal.example:8443/", "https://portal.example.evil/", "::"})
      assertFalse(url, OriginPolicy.trusted(url));
    assertFalse(OriginPolicy.sameOrigin("https://portal.example/", "https://appassets.androidplatform.net/"));
    // With its third argument false, bridgeAllowed refuses even two URLs on the same origin.
    assertFalse(OriginPolicy.bridgeAllowed("https://portal.example/a", "https://portal.example/b", false));
    assertTrue(OriginPolicy.bridgeAllowed("https://portal.example/a", "https://portal.example/b", true));
    String p = "https://portal.example/";
    // mediaAllowed is true only when every resource is video or audio capture; one other resource,
    // an empty array or null refuses.
    assertTrue(OriginPolicy.mediaAllowed(p, p, new String[] {"android.webkit.resource.VIDEO_CAPTURE", "android.webkit.resource.AUDIO_CAPTURE"}));
    assertFalse(OriginPolicy.mediaAllowed(p, p, new String[] {"android.webkit.resource.VIDEO_CAPTURE", "android.webkit.resource.MIDI_SYSEX"}));
    assertFalse(OriginPolicy.mediaAllowed(p, p, new String[0]));
    assertFalse(OriginPolicy.mediaAllowed(p, p, null));
    assertEquals("a b.pdf", OriginPolicy.safeFilename("a b.pdf"));
    // Null comes back for null, empty, "." or "..", any slash, backslash or NUL, and for 181
    // characters; "a b.pdf" is kept with its space.
    for (String name : new String[] {null, "", ".", "..", "a/b", "a\\b", "a\0b", "x".repeat(181)})
      assertNull(OriginPolicy.safeFilename(name));
  }
}
