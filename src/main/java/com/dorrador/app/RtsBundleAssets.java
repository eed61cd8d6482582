/*
 * Answers GET requests for /assets/<name> on a trusted origin, other than the platform asset host,
 * with that file from the APK's assets and a MIME type guessed from its extension. Every other
 * request gets null so that another source can answer.
 */
package com.dorrador.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

/** Serves the files bundled in the APK's assets/ to the own origin at /assets/. */
final class RtsBundleAssets {
  private RtsBundleAssets() {}

  /** Returns null for anything it does not serve, so the next source in PageClient tries. */
  static WebResourceResponse intercept(MainActivity a, WebResourceRequest r) {
    Uri u = r.getUrl(); String path = u.getPath();
    // The asset host is left to the asset loader; only the portal's own origin is answered here.
    if (!"GET".equals(r.getMethod()) || !OriginPolicy.trusted(u.toString())
        || "appassets.androidplatform.net".equalsIgnoreCase(u.getHost())
        || path == null || !path.startsWith("/assets/") || path.contains("..")) return null;
    // The name is relative to the assets root, so /assets/index.html opens index.html; any path
    // containing .. was already refused.
    String name = path.substring("/assets/".length());
    try {
      String type = URLConnection.guessContentTypeFromName(name);
      // A missing asset throws, and the null lets the next source answer.
      return new WebResourceResponse(type != null ? type : "application/octet-stream", null, a.getAssets().open(name));
    } catch (IOException missing) { return null; }
  }
}
