package com.dorrador.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Overlay with its own WebView, added as a content view on top of the activity.
 *   • http(s) only; URIs without a host or with user info are rejected,
 *   • JS / DOM storage on for the site; file and content access, mixed content, third-party
 *     cookies, geolocation, popups and multiple windows off,
 *   • a visible host bar + progress bar.
 */
final class ExternalOverlay {

  /**
   * Static-only holder; never instantiated.
   */
  private ExternalOverlay() {}

  /** The framing element added as a content view. */
  private static FrameLayout holder;
  /**
   * Static state allows one overlay per process. close() resets all four fields to null.
   */
  private static WebView view;
  private static TextView hostLabel;
  private static ProgressBar bar;

  /** Opens {@code raw} in an on-screen overlay. Returns false for malformed or non-web URIs. */
  static boolean show(final Activity act, String raw) {
    if (raw == null) return false;
    try {
      Uri parsed = Uri.parse(raw);
      String scheme = parsed.getScheme();
      if (scheme == null) return false;
      scheme = scheme.toLowerCase();
      if (!"https".equals(scheme) && !"http".equals(scheme)) return false; // overlay is for web only
      // A user-info form like user@host could make the host bar show a misleading name, so it is
      // refused.
      if (parsed.getHost() == null || parsed.getUserInfo() != null) return false;
      // A finishing activity cannot take a new content view.
      if (act.isFinishing()) return false;
      // The current overlay is torn down first so the static fields point at the new one.
      if (holder != null) close(); // one overlay at a time

      final float density = act.getResources().getDisplayMetrics().density;
      final LinearLayout root = new LinearLayout(act);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(0xFFFFFFFF);
      // Clickable root consumes touches so they stop at the overlay.
      root.setClickable(true); // block touches from reaching the app underneath

      // Top bar: close, host, "open in Chrome".
      LinearLayout topBar = new LinearLayout(act);
      topBar.setOrientation(LinearLayout.HORIZONTAL);
      topBar.setGravity(Gravity.CENTER_VERTICAL);
      topBar.setBackgroundColor(0xFF14141A);
      // 8dp in pixels, e.g. 24px at density 3.0.
      int pad = (int) (8 * density);
      topBar.setPadding(pad, pad, pad, pad);

      TextView close = label(act, "✕  बंद", density);
      close.setOnClickListener(
          new View.OnClickListener() {
            public void onClick(View v) {
              close();
            }
          });

      hostLabel = new TextView(act);
      hostLabel.setTextColor(0xFFFFFFFF);
      hostLabel.setTextSize(13);
      hostLabel.setSingleLine(true);
      hostLabel.setGravity(Gravity.CENTER);
      hostLabel.setText(parsed.getHost());
      LinearLayout.LayoutParams hostParams =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

      TextView chrome = label(act, "Chrome ↗", density);
      chrome.setOnClickListener(
          new View.OnClickListener() {
            public void onClick(View v) {
              // The current page is preferred because navigation may have moved away from raw.
              String cur = (view != null && view.getUrl() != null) ? view.getUrl() : raw;
              openExternally(act, cur);
            }
          });

      topBar.addView(close);
      topBar.addView(hostLabel, hostParams);
      topBar.addView(chrome);

      // Thin progress bar under the top bar.
      bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
      bar.setMax(100);
      LinearLayout.LayoutParams barParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (3 * density));

      root.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      root.addView(bar, barParams);

      // The overlay WebView with its restricted configuration.
      final WebView ow = new WebView(act);
      WebSettings s = ow.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      s.setAllowFileAccess(false);
      s.setAllowContentAccess(false);
      s.setAllowFileAccessFromFileURLs(false);
      s.setAllowUniversalAccessFromFileURLs(false);
      s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      s.setSupportMultipleWindows(false);
      s.setJavaScriptCanOpenWindowsAutomatically(false);
      s.setGeolocationEnabled(false);
      s.setBuiltInZoomControls(true);
      s.setDisplayZoomControls(false);
      s.setLoadWithOverviewMode(true);
      s.setUseWideViewPort(true);
      // Any failure here is ignored and the overlay still opens.
      try { // no third-party cookies for the overlay.
        CookieManager.getInstance().setAcceptThirdPartyCookies(ow, false);
      } catch (Throwable ignored) {}

      ow.setWebViewClient(
          new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
              OverlayGuard.cancelChooser(act);
              String scheme = req.getUrl().getScheme();
              // Returning true cancels the load, so a schemeless request goes nowhere.
              if (scheme == null) return true;
              scheme = scheme.toLowerCase();
              // Returning false lets the WebView load the page itself.
              if ("https".equals(scheme)) return false; // in-app navigation between https pages is allowed
              if ("http".equals(scheme)) {
                OverlayGuard.blocked(act, scheme); // plain http navigation is blocked
                return true;
              }
              if ("tel".equals(scheme) || "mailto".equals(scheme)) {
                openExternally(act, req.getUrl().toString()); // handed to another app
                return true;
              }
              OverlayGuard.blocked(act, "x"); // any other scheme is blocked
              return true;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
              // Callbacks arriving after close() find these fields null and return early.
              if (hostLabel == null || url == null) return;
              try {
                String h = Uri.parse(url).getHost();
                if (h != null) hostLabel.setText(h);
              } catch (Throwable ignored) {}
            }
          });
      ow.setWebChromeClient(
          new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int p) {
              if (bar != null) {
                bar.setProgress(p);
                // Hidden once loading reaches 100.
                bar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
              }
            }

            @Override
            public boolean onShowFileChooser(
                WebView v, ValueCallback cb, WebChromeClient.FileChooserParams fp) {
              // Route the file picker through MainActivity.
              if (!(act instanceof MainActivity)) return false;
              MainActivity m = (MainActivity) act;
              // Answer any previous chooser with null so it is not left waiting, then store the
              // new callback.
              if (m.fileCb != null) m.fileCb.onReceiveValue(null);
              m.fileCb = cb;
              try {
                // The picker intent is built from the page's chooser parameters, and FILE_REQ
                // identifies this result.
                m.startActivityForResult(fp.createIntent(), MainActivity.FILE_REQ);
                return true;
              } catch (Throwable t) {
                // No chooser was shown. The callback is dropped, and false tells the WebView so.
                m.fileCb = null;
                return false;
              }
            }
          });
      ow.setDownloadListener(
          new DownloadListener() {
            @Override
            public void onDownloadStart(
                String url, String ua, String cd, String mime, long len) {
              OverlayDownload.start(act, url, ua, cd, mime);
            }
          });

      // Stored before loading so the Chrome button and back() see this WebView.
      view = ow;
      LinearLayout.LayoutParams wvParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
      root.addView(ow, wvParams);

      FrameLayout frame = new FrameLayout(act);
      frame.setBackgroundColor(0xFFFFFFFF);
      frame.addView(root, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // Set before attaching, so the catch below can still tear down a half-built overlay through
      // close().
      holder = frame;
      act.addContentView(
          frame,
          new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // Loading starts only once the overlay is on screen.
      ow.loadUrl(raw);
      return true;
    } catch (Throwable t) {
      // Cleanup errors are swallowed so show() still returns false.
      try {
        close();
      } catch (Throwable ignored) {}
      return false;
    }
  }

  /** Back-press handler: back inside the web page first, then close. True when the overlay consumed it. */
  static boolean back() {
    if (holder == null) return false;
    // Page history is walked back first; the overlay closes only when there is none left.
    if (view != null && view.canGoBack()) {
      view.goBack();
      return true;
    }
    close();
    return true;
  }

  /** Tears the overlay down and destroys its WebView. */
  static void close() {
    if (holder != null) OverlayGuard.cancelChooser(holder.getContext());
    try {
      if (view != null) {
        view.stopLoading();
        // Blanking the page first stops it running before the WebView is destroyed.
        view.loadUrl("about:blank");
        view.destroy();
      }
    } catch (Throwable ignored) {}
    try {
      // Removed only when attached, since show() may have failed before addContentView.
      if (holder != null && holder.getParent() instanceof ViewGroup)
        ((ViewGroup) holder.getParent()).removeView(holder);
    } catch (Throwable ignored) {}
    holder = null;
    view = null;
    hostLabel = null;
    bar = null;
  }

  private static TextView label(Activity act, String txt, float density) {
    TextView t = new TextView(act);
    t.setText(txt);
    t.setTextColor(0xFFFFFFFF);
    t.setTextSize(14);
    // 10dp padding, e.g. 20px at density 2.0.
    int p = (int) (10 * density);
    t.setPadding(p, p, p, p);
    return t;
  }

  private static void openExternally(Activity act, String url) {
    try {
      // NEW_TASK starts the target as its own task. If no app handles the URL, the tap does
      // nothing.
      act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Throwable ignored) {}
  }
}
