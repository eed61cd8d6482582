package com.dorrador.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import java.lang.reflect.Field;

/** Page-local safety helpers: blocked targets, stuck file choosers. */
final class OverlayGuard {
  private OverlayGuard() {}

  static void blocked(Activity a, String scheme) {
    if ("http".equals(scheme)) OverlayDownload.toast(a, "Yeh site सुरक्षित (https) नहीं है, ऐप के अंदर नहीं खुलेगी");
    else OverlayDownload.toast(a, "Yeh link ऐप के अंदर नहीं खुल सकता");
  }

  /** Cancels a pending file chooser callback held by MainActivity, looked up by reflection. */
  static void cancelChooser(Context c) {
    try {
      // Only the exact runtime class matches, so a subclass of MainActivity is skipped, since
      // getDeclaredField looks only at the runtime class itself.
      if (c == null || !c.getClass().getName().equals("com.dorrador.app.MainActivity")) return;
      Field f = c.getClass().getDeclaredField("fileCb");
      f.setAccessible(true);
      ValueCallback<?> old = (ValueCallback<?>) f.get(c);
      // The field is cleared before the callback fires, so a re-entrant call finds null and the
      // callback is answered at most once.
      f.set(c, null);
      if (old != null) {
        old.onReceiveValue(null);
        Log.i("RTSGuard", "chooser cancelled");
      }
    } catch (Throwable ignored) {
    }
  }
}
