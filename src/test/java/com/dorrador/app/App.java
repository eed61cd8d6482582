/*
 * Helpers shared by the Robolectric tests. The constructor runs MainActivity through setup and
 * finds its WebView and the two clients it installed, and other helpers drive navigation, the main
 * looper and MediaStore. The class also builds fake requests and chooser parameters, and provides
 * shadows for WebView parts Robolectric lacks. Tests using Bridge or Features must list them in
 * @Config shadows. post works only after Bridge has caught the listener the activity adds for
 * RTSNative. serve writes under the folder named by the stub.dir property, which Backend serves.
 */
package com.dorrador.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.dorrador.stubs.Backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shared test setup: MainActivity started as the app starts, its WebView and clients, and helpers. */
final class App {
  final ActivityController<MainActivity> c;
  final MainActivity a;
  final WebView web;
  final WebViewClient page;
  final WebChromeClient chrome;

  App() { this(null); }

  /**
   * setup runs create, start and resume; a non-null bundle restores state as after recreation.
   */
  App(Bundle saved) {
    c = Robolectric.buildActivity(MainActivity.class);
    a = (saved == null ? c.setup() : c.setup(saved)).get();
    // The search is depth-first in child order below the content view, so the first WebView found
    // is used.
    web = find((ViewGroup) a.findViewById(android.R.id.content));
    page = shadowOf(web).getWebViewClient();
    chrome = shadowOf(web).getWebChromeClient();
  }

  /**
   * Returns null when no WebView lies anywhere below g.
   */
  static WebView find(ViewGroup g) {
    for (int i = 0; i < g.getChildCount(); i++) {
      if (g.getChildAt(i) instanceof WebView) return (WebView) g.getChildAt(i);
      if (g.getChildAt(i) instanceof ViewGroup) { WebView w = find((ViewGroup) g.getChildAt(i)); if (w != null) return w; }
    }
    return null;
  }

  /** The external-page bar: the first row of the shell's column. */
  LinearLayout bar() { return (LinearLayout) ((LinearLayout) web.getParent()).getChildAt(0); }

  /** Puts the WebView on a page, as a finished navigation would. */
  App on(String url) { web.loadUrl(url); page.onPageFinished(web, url); idle(); return this; }

  /** Robolectric's MediaStore only records: the next insert into coll gets id 1, its bytes land in the stream. */
  ByteArrayOutputStream media(Uri coll) {
    // The stream is registered for coll/1, the id the next insert gets, so the app's writes to the
    // URI the insert returns land in it.
    ShadowContentResolver r = shadowOf(a.getContentResolver());
    r.setNextDatabaseIdForInserts(1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    r.registerOutputStream(ContentUris.withAppendedId(coll, 1), out);
    return out;
  }

  /** The values of the last MediaStore insert, or null. */
  ContentValues inserted() {
    // Insert statements build up over the whole test, so this is the latest insert into any
    // collection.
    List<ShadowContentResolver.InsertStatement> all = shadowOf(a.getContentResolver()).getInsertStatements();
    return all.isEmpty() ? null : all.get(all.size() - 1).getContentValues();
  }

  /**
   * Idles first so that posted work can start an activity; each call takes one started intent, so
   * a second call gives the next one or null.
   */
  Intent started() { idle(); return shadowOf(a).getNextStartedActivity(); }

  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  /**
   * Runs the main-looper tasks due now without moving the clock.
   */
  static void idle() { ShadowLooper.idleMainLooper(); }

  /** Runs the main looper until the condition holds (at most ms), for work on the app's own threads. */
  static void until(BooleanSupplier done, int ms) throws InterruptedException {
    // Polls every 50 ms and idles between sleeps so results posted from other threads are
    // delivered; the default 10000 ms gives 200 tries. The last idle runs even when the condition
    // never held, so callers assert afterwards.
    for (int i = 0; i < ms / 50 && !done.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
    idle();
  }

  static void until(BooleanSupplier done) throws InterruptedException { until(done, 10000); }

  /** Starts work as on Android 9 (SDK 28), where files go straight into the public folders, and waits for it. */
  static void onAndroid9(Runnable start, BooleanSupplier done) throws InterruptedException {
    // start runs while SDK_INT reads 28, and the finally sets 35 again even if start or the wait
    // throws.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try { start.run(); until(done); } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35); }
  }

  static WebResourceRequest req(String url, boolean main, String method) {
    // A request with no headers, never a redirect and always a gesture; main chooses between main
    // frame and subframe.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** The parameters of a page's file input. */
  static WebChromeClient.FileChooserParams chooser() {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"*/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
  }

  /** Stands in for the WebView provider's parseResult, which Robolectric lacks: the picked file, or null. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class Picked {
    @Implementation protected static Uri[] parseResult(int result, Intent data) {
      // Only RESULT_OK with data yields the picked Uri; any other result gives null.
      return result == android.app.Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
    }
  }

  /** Stands in for the WebView's side of RTSNative, which Robolectric lacks: keeps the listener the app installs. */
  @Implements(WebViewCompat.class)
  public static class Bridge {
    /**
     * Static, so it keeps the listener from the last activity set up in the test, and post sends
     * to it.
     */
    static WebViewCompat.WebMessageListener listener;
    @Implementation protected static void addWebMessageListener(WebView w, String name, Set<String> origins, WebViewCompat.WebMessageListener l) { listener = l; }
    @Implementation protected static ScriptHandler addDocumentStartJavaScript(WebView w, String script, Set<String> origins) { return null; }
  }

  @Implements(WebViewFeature.class)
  public static class Features {
    /**
     * Every WebView feature reports as supported, so code that checks features takes its supported
     * branch.
     */
    @Implementation protected static boolean isFeatureSupported(String feature) { return true; }
  }

  /** Posts to RTSNative as a page of origin would, from its main frame or a subframe. */
  void post(String origin, boolean mainFrame, String json) {
    // No reply proxy is passed; idling runs the main-looper work the message posted before the
    // caller asserts.
    Bridge.listener.onPostMessage(web, new WebMessageCompat(json), Uri.parse(origin), mainFrame, null);
    idle();
  }

  /** Starts the backend stand-in and puts a file in the folder it serves. */
  static void serve(String path, byte[] body) throws Exception {
    // The path is appended to www, so /files/r1.bin lands in stub.dir/www/files/r1.bin.
    Backend.start();
    File f = new File(System.getProperty("stub.dir"), "www" + path);
    // Parent folders are made, so nested paths such as /files/ work.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), body);
  }
}
