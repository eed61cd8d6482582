/*
 * Robolectric tests for NativeGoogleSignIn.request against Backend and ShadowCredentialManager. On
 * the account page, a sign-in sets a __Host-rts_user cookie and reloads the account URL without
 * its query. Before each test, the backend starts and the app opens the account page with a query,
 * so the first load never matches reloaded. After each test, any sign-in in flight is cancelled
 * and stub.tokenSeconds is cleared, so neither a held slot nor a token setting leaks into the next
 * test.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.dorrador.stubs.Backend;
import com.dorrador.stubs.ShadowCredentialManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  static final String ACCOUNT = "https://portal.example/account";
  App app;

  @Before public void account() throws Exception {
    Backend.start();
    app = new App().on(ACCOUNT + "?from=test");
  }

  @After public void release() { NativeGoogleSignIn.cancel(); System.clearProperty("stub.tokenSeconds"); }

  boolean reloaded() { return ACCOUNT.equals(shadowOf(app.web).getLastLoadedUrl()); }

  @Test public void signsInSetsTheSessionCookieAndReloadsTheAccount() throws Exception {
    NativeGoogleSignIn.request(app.a, app.web);
    App.until(this::reloaded);
    assertTrue(reloaded());
    // The 64 lowercase hex characters match the 32 random bytes that Backend's hex writes.
    assertTrue(CookieManager.getInstance().getCookie("https://portal.example/").matches(".*__Host-rts_user=[a-f0-9]{64}.*"));
  }

  @Test public void startsOnlyOnTheAccountPage() throws Exception {
    for (String url : new String[] {"https://portal.example/", "https://other.example/account"}) {
      // On the portal home, and on the account path of another host, nothing reloads within 1.5 s;
      // the last loaded URL stays the one app.on opened.
      NativeGoogleSignIn.request(app.on(url).a, app.web);
      App.until(this::reloaded, 1500);
      assertEquals(url, shadowOf(app.web).getLastLoadedUrl());
    }
  }

  @Test public void oneAtATimeAndAPickerCancelEndsSilently() throws Exception {
    // With the picker cancelled, the first request ends with no toast and no reload, and the
    // second, sent while the first runs, is dropped. The slot is free again for the third, which
    // signs in.
    ShadowCredentialManager.cancelNext();
    NativeGoogleSignIn.request(app.a, app.web);
    NativeGoogleSignIn.request(app.a, app.web);
    App.until(() -> false, 2000);
    assertFalse(reloaded());
    assertNull(App.toast());
    NativeGoogleSignIn.request(app.a, app.web);
    App.until(this::reloaded);
    assertTrue(reloaded());
  }

  @Test public void cancelReleasesTheSlot() throws Exception {
    NativeGoogleSignIn.request(app.a, app.web);
    NativeGoogleSignIn.cancel();
    NativeGoogleSignIn.request(app.a, app.web);
    App.until(this::reloaded);
    assertTrue(reloaded());
  }

  @Test public void aRefusedTokenShowsTheRefusal() throws Exception {
    // A token lifetime of 0 seconds gives a token whose expiry Backend refuses.
    System.setProperty("stub.tokenSeconds", "0");
    NativeGoogleSignIn.request(app.a, app.web);
    App.until(() -> App.toast() != null);
    assertEquals("यह अकाउंट मंज\u093cूर नहीं हुआ या साइन-इन की अवधि खत्म है। फिर कोशिश करें।", App.toast());
    assertFalse(reloaded());
  }
}
