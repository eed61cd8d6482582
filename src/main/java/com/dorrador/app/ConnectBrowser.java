package com.dorrador.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens the connected external websites in the user's default/installed browser. */
public final class ConnectBrowser {

  /** Returns the destination URL for a known link key, or null if the key is unknown. */
  public static String destination(String key) {
    // Only these three keys map to a URL. Any other key, including null, gives null, and request()
    // then does nothing.
    if ("website".equals(key)) return "https://site.example/";
    if ("software".equals(key)) return "https://site.example/software/";
    if ("seva".equals(key)) return "https://service.example/";
    return null;
  }

  public static void request(Activity activity, String key) {
    String url = destination(key);
    if (url == null) return;
    try {
      Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      open.addCategory(Intent.CATEGORY_BROWSABLE);
      // The selector limits resolution to apps registered as browsers. With none installed,
      // startActivity throws and the toast below is shown instead.
      open.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
      activity.startActivity(open);
    } catch (Exception e) {
      Toast.makeText(
              activity,
              "No browser available. Please install a browser to open this website.",
              Toast.LENGTH_LONG)
          .show();
    }
  }
}
