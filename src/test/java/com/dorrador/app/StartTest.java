/*
 * Robolectric tests showing that a fresh MainActivity loads the portal home with the external-page
 * bar GONE, while one given a saved WebView state loads nothing.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void startsOnThePortalHomeInTheShell() {
    App app = new App();
    assertEquals("https://portal.example/", shadowOf(app.web).getLastLoadedUrl());
    assertEquals(View.GONE, app.bar().getVisibility());
  }

  @Test public void aSavedStateIsRestoredInsteadOfLoadingHome() {
    Bundle saved = new Bundle();
    new App().web.saveState(saved);
    // A null last-loaded URL shows the saved state was restored instead of the home page being
    // loaded.
    assertNull(shadowOf(new App(saved).web).getLastLoadedUrl());
  }
}
