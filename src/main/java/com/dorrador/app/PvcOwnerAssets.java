/*
 * Serves files from assets/owner/ to GET requests under /owner/ on trusted origins, and adds
 * owner.css to trusted pages once they finish loading. install must run first. It caches the
 * AssetManager and the folder's listing in static fields, and intercept and page both check that
 * listing, so before install nothing is served or added. intercept returns null to decline a
 * request, which leaves it to whatever source answers next.
 */
package com.dorrador.app;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The owner's files that ship in assets/owner/, served at /owner/<name> on the own origins. */
final class PvcOwnerAssets {
  /**
   * Holds plain entry names from one listing, so a path with a further slash, such as
   * /owner/sub/x, never matches.
   */
  private static final Set<String> names = new HashSet<>();
  private static AssetManager assets;

  private PvcOwnerAssets() {}

  /** Reads the folder once: what the APK bundles cannot change while the app runs. */
  static void install(MainActivity a) {
    // A second call, for example from a recreated activity, keeps the first AssetManager and
    // listing.
    if (assets != null) return;
    assets = a.getAssets();
    // If the listing fails, the set stays empty and every /owner/ request is declined rather than
    // failing.
    try { names.addAll(Arrays.asList(assets.list("owner"))); } catch (IOException ignored) {}
  }

  static WebResourceResponse intercept(MainActivity a, WebResourceRequest r) {
    Uri u = r.getUrl(); String path = u.getPath();
    if (!"GET".equals(r.getMethod()) || !OriginPolicy.trusted(u.toString())
        || path == null || !path.startsWith("/owner/")) return null;
    // Only names found by install match (none before it), so no other path inside assets/ can be reached.
    String name = path.substring("/owner/".length());
    if (!names.contains(name)) return null;
    try {
      String type = URLConnection.guessContentTypeFromName(name);
      // The type is guessed from the extension, so owner.css gives text/css; an unknown extension
      // is sent as application/octet-stream.
      return new WebResourceResponse(type != null ? type : "application/octet-stream", null, assets.open("owner/" + name));
    } catch (IOException missing) { return null; }
  }

  /** Adds the owner's stylesheet to a trusted page that finished loading; the element id keeps it once. */
  static void page(WebView v, String url) {
    if (!names.contains("owner.css") || !OriginPolicy.trusted(url)) return;
    v.evaluateJavascript("(function(){if(document.getElementById('rts-owner-css'))return;"
        + "var l=document.createElement('link');l.id='rts-owner-css';l.rel='stylesheet';l.href='/owner/owner.css';"
        + "document.head.appendChild(l)})()", null);
  }
}
