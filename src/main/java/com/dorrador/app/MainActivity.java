/*
 * Wraps a single WebView that shows the portal site and adds native chrome and a message bridge
 * around it. PageClient and openOutside decide for each navigation whether it stays in the WebView
 * (URLs that OriginPolicy.trusted accepts) or goes to an external app. updateBar slides a native
 * top bar in only when the current URL is not one of those. Pages call native code through the
 * RTSApp object injected at document start; it posts JSON to the RTSNative listener, which
 * dispatches to WebBridge or to helper classes. System-bar colors come from applyBars, fed by URL
 * defaults and the page's color meta tags after each load. Camera and microphone requests share
 * one pending-request state that finishMedia clears.
 */
package com.dorrador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.dorrador.stubs.AdInterstitial;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * prog and the bar views are created in onCreate after the WebChromeClient is set, so callbacks
   * check them for null; assetLoader is filled by configureSecureBridge.
   */
  private WebView web; private ProgressBar prog; private WebViewAssetLoader assetLoader;
  /**
   * The last colors passed to applyBars; parseColor falls back to them when a page sends an
   * unreadable color. Both start white.
   */
  private View topStrip, botStrip; private int topColor=0xFFFFFFFF, botColor=0xFFFFFFFF;
  /**
   * barShown mirrors the bar's target visibility, so updateBar animates only when it changes.
   */
  private LinearLayout bar; private TextView barHost, barTitle; private boolean barShown=false;
  private FrameLayout rootFrame;
  /**
   * Request code shared by onShowFileChooser and onActivityResult.
   */
  static final int FILE_REQ=7;
  /**
   * Request code for the runtime camera/microphone prompt, matched in onRequestPermissionsResult.
   */
  private static final int MEDIA_REQ=91;
  /**
   * Ad pacing for adBreak: no interstitial until 90 seconds after the activity object is created,
   * then at least 4 minutes (240000 ms) between interstitials.
   */
  private static final long INTERSTITIAL_FIRST_DELAY_MS=90_000L;
  private static final long INTERSTITIAL_GAP_MS=4*60_000L;
  /**
   * Zero means none shown yet, so only the start delay limits the first break.
   */
  private long lastInterstitialAt=0L;
  /**
   * Set once when the activity is constructed; onResume does not reset it.
   */
  private long startedAt=System.currentTimeMillis();
  /**
   * outroRunning marks an exit already started by startOutroAndExit; exitHandler holds its
   * 2-second fallback and is emptied in onResume.
   */
  private boolean outroRunning=false; private final Handler exitHandler=new Handler(Looper.getMainLooper());
  /**
   * The one permission request waiting on the user, the filtered resources to grant, and its
   * dialog. mediaPermission sets all three together; finishMedia or onPermissionRequestCanceled
   * clears them together.
   */
  private PermissionRequest pendingMedia; private String[] pendingMediaResources; private AlertDialog pendingMediaDialog;
  /**
   * Created lazily on the first onResume.
   */
  private Updater updater;
  // applyBars: rebind the two color strips + status/nav bar tint.
  public void applyBars(int c0, int cb){
    // The colors are stored first, so later fallbacks reuse them even if a window call below
    // throws. The root frame also takes the top color, so any gap around the content matches the
    // status bar.
    topColor=c0; botColor=cb; try{
      if(rootFrame!=null) rootFrame.setBackgroundColor(c0);
      if(topStrip!=null) topStrip.setBackgroundColor(c0);
      if(botStrip!=null) botStrip.setBackgroundColor(cb);
      getWindow().setStatusBarColor(c0); getWindow().setNavigationBarColor(cb);
      // A luminance above 0.6 counts as a light background and asks for dark bar icons. Example:
      // white gives 1.0, which is light; 0xFF10101A gives about 0.067, so the light-icon flag is
      // cleared.
      boolean lightT=lum(c0)>0.6; boolean lightB=lum(cb)>0.6;
      // From Android R the insets controller sets or clears each light-appearance bit; the second
      // argument is the mask, so only that bit changes.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ android.view.WindowInsetsController ic=getWindow().getInsetsController();
        if(ic!=null){ ic.setSystemBarsAppearance(lightT?android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS:0,android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        ic.setSystemBarsAppearance(lightB?android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS:0,android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);}
      } else {
        // Before R the legacy visibility flags are edited bit by bit. The light navigation-bar
        // flag exists only from Android O, so older versions change only the status-bar setting.
        android.view.View dv=getWindow().getDecorView(); int f=dv.getSystemUiVisibility();
        f=lightT?(f|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR):(f&~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){ f=lightB?(f|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR):(f&~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);}
        getWindow().getDecorView().setSystemUiVisibility(f);
      }
    }catch(Throwable e){}
  }

  // applyPathDefault: on fresh page load with no page-set theme-color, give sensible defaults by URL.
  public void applyPathDefault(String url){
    // An empty path, "/" and "/index.html" count as home and get a white bottom bar; any other
    // path gets 0xFFF5F6FB. Example: "/software/" gives a white top and the light grey bottom.
    // This runs before syncBarsFromPage, whose asynchronous result can then override these
    // defaults.
    try{ android.net.Uri u=android.net.Uri.parse(url); String p=u.getPath();
      boolean home=(p==null||p.isEmpty()||p.equals("/")||p.equals("/index.html"));
      applyBars(0xFFFFFFFF, home?0xFFFFFFFF:0xFFF5F6FB);
    }catch(Throwable e){}
  }

  /**
   * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name. Null (through
   * trim) or any unparseable text returns fb instead of throwing.
   */
  public int parseColor(String s, int fb){ try{ return Color.parseColor(s.trim()); }catch(Throwable e){ return fb; } }

  /**
   * Reads the theme-color and rts-bottom-color meta tags joined by "|". evaluateJavascript returns
   * a JSON string literal, so the quotes are stripped before splitting, and limit -1 keeps a
   * trailing empty part. Example: a page with only theme-color "#123456" yields "#123456|", giving
   * parts ["#123456",""]; the top takes that color and the bottom keeps botColor. With no
   * theme-color the first part is empty and nothing changes.
   */
  public void syncBarsFromPage(){
    web.evaluateJavascript("(function(){var m=document.querySelector('meta[name=theme-color]');var b=document.querySelector('meta[name=rts-bottom-color]');return (m?m.content:'')+'|'+(b?b.content:'');})()",
      new ValueCallback<String>(){ public void onReceiveValue(String v){ try{ if(v==null) return; v=v.replace("\"",""); String[] parts=v.split("\\|",-1);
        if(parts.length<2||parts[0].isEmpty()) return;
        int t=parseColor(parts[0],topColor); int bcol=parts[1].isEmpty()?botColor:parseColor(parts[1],botColor);
        applyBars(t,bcol);
      }catch(Throwable e){} } });
  }
  /**
   * Converts density-independent pixels to rounded pixels; at density 2.75, dp(40) is 110.
   */
  private int dp(float d){ return Math.round(d*getResources().getDisplayMetrics().density); }
  // Trusted-origin predicate — see com.dorrador.app.OriginPolicy.
  public boolean isOwn(String url){ return OriginPolicy.trusted(url); }

  /**
   * The asset loader is built before the feature check, so shouldInterceptRequest always has one,
   * even on WebView versions without message listeners. Without both features the method returns
   * early and pages get no RTSApp object. It runs from onCreate before the first loadUrl, so the
   * listener and script apply from the first page.
   */
  private void configureSecureBridge() {
    assetLoader = new WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
      .build();
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      return;
    }

    // Only these origins see RTSNative and the document-start script. Each message is also checked
    // against OriginPolicy.bridgeAllowed with the sender, the WebView's current URL and the
    // main-frame flag.
    final java.util.Set<String> origins = new java.util.HashSet<>(Arrays.asList(
      "https://portal.example",
      "https://appassets.androidplatform.net"));
    final WebBridge bridge = new WebBridge();
    WebViewCompat.addWebMessageListener(web, "RTSNative", origins,
      (view, message, sourceUri, onlyMainFrame, replyProxy) -> {
        if (!OriginPolicy.bridgeAllowed(sourceUri.toString(), view.getUrl(), onlyMainFrame)) return;
        String data = message.getData();
        // Messages longer than 48 MiB of text are dropped before JSON parsing.
        if (data == null || data.length() > 48 * 1024 * 1024) return;
        try {
          JSONObject req = new JSONObject(data);
          // optString gives "" when the key is missing, which matches no case below. The first
          // four methods hand off to helper classes and return; the rest go to WebBridge.
          String method = req.optString("method");
          if ("googleSignIn".equals(method)) {
            NativeGoogleSignIn.request(this, view); return;
          }
          if ("openConnectSite".equals(method)) {
            ConnectBrowser.request(this, req.optString("a")); return;
          }
          if ("sharePublicApk".equals(method)) {
            PublicApkShare.request(this, view); return;
          }
          if ("screenRecord".equals(method)) {
            ScreenRec.request(this, view, req.optString("a")); return;
          }
          switch (method) {
            case "tap": bridge.tap(); break;
            case "setBarColor": bridge.setBarColor(req.optString("a"), req.optString("b")); break;
            case "exitApp": bridge.exitApp(); break;
            case "adBreak": bridge.adBreak(); break;
            case "saveFile": {
              // A null from safeFilename rejects the request; the encoded data and MIME lengths
              // are also capped before any dialog is shown.
              String name = OriginPolicy.safeFilename(req.optString("b"));
              String base64 = req.optString("a");
              String mime = req.optString("c", "application/octet-stream");
              if (name == null || base64.length() > 46_137_344 || mime.length() > 120) break;
              // The save waits for the user to confirm. On Save the sender's origin is compared
              // again with the page now showing, because the page may have navigated while the
              // dialog was open. The decode and write then run on a new thread.
              new AlertDialog.Builder(this)
                .setTitle("Save file?")
                .setMessage("Save " + name + " to Gallery/Downloads?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                  if (!OriginPolicy.sameOrigin(sourceUri.toString(), web.getUrl())) return;
                  new Thread(() -> bridge.saveFile(base64, name, mime)).start();
                }).show();
              break;
            }
          }
        } catch (Exception ignored) {}
      });
    // The wrapper defines RTSApp only in the top window, and only where RTSNative was injected.
    // Each RTSApp function posts a JSON message whose method field matches a branch in the
    // listener above; googleUserSignIn and googleSignIn send the same method. The second part
    // registers a capture-phase click handler for links inside #rts-about-sites: when a link's
    // exact href is in routes, it cancels the navigation and calls openConnectSite with the mapped
    // key.
    WebViewCompat.addDocumentStartJavaScript(web,
      "if(window===window.top&&window.RTSNative){" +
      "window.RTSApp={" +
      "tap:function(){RTSNative.postMessage(JSON.stringify({method:'tap'}))}," +
      "setBarColor:function(a,b){RTSNative.postMessage(JSON.stringify({method:'setBarColor',a:a,b:b}))}," +
      "exitApp:function(){RTSNative.postMessage(JSON.stringify({method:'exitApp'}))}," +
      "adBreak:function(){RTSNative.postMessage(JSON.stringify({method:'adBreak'}))}," +
      "googleUserSignIn:function(){RTSNative.postMessage(JSON.stringify({method:'googleSignIn'}))}," +
      "googleSignIn:function(){RTSNative.postMessage(JSON.stringify({method:'googleSignIn'}))}," +
      "openConnectSite:function(a){RTSNative.postMessage(JSON.stringify({method:'openConnectSite',a:a}))}," +
      "saveFile:function(a,b,c){RTSNative.postMessage(JSON.stringify({method:'saveFile',a:a,b:b,c:c}))}," +
      "startScreenRecord:function(){RTSNative.postMessage(JSON.stringify({method:'screenRecord',a:'start'}))}," +
      "stopScreenRecord:function(){RTSNative.postMessage(JSON.stringify({method:'screenRecord',a:'stop'}))}," +
      "canScreenRecord:true,canRead:true,canPortal:true}};" +
      "(()=>{'use strict';if(!window.RTSApp||typeof RTSApp.tap!=='function'||typeof RTSApp.saveFile!=='function')return;" +
      "const routes={'https://portal.example/':'website','https://portal.example/software/':'software'," +
        "'https://partner.example/':'seva'};" +
      "document.addEventListener('click',function(e){const a=e.target.closest&&e.target.closest('#rts-about-sites a');if(!a)return;" +
      "const key=routes[a.href];if(!key)return;if(typeof RTSApp.openConnectSite!=='function')return;e.preventDefault();" +
      "e.stopImmediatePropagation();RTSApp.openConnectSite(key)},true)})();", origins);
  }

  /**
   * Only one request can be pending. A second request, or one that OriginPolicy.mediaAllowed
   * rejects for the current page, is denied at once.
   */
  private void mediaPermission(PermissionRequest request) {
    String origin = request.getOrigin().toString();
    if (pendingMedia != null || !OriginPolicy.mediaAllowed(origin, web.getUrl(), request.getResources())) {
      request.deny(); return;
    }

    // The whole request is denied if any resource is other than audio or video capture, or if the
    // list is empty, so only capture-only requests reach the dialog.
    List<String> requested = new ArrayList<>();
    for (String resource : request.getResources()) {
      if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
          && !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
        request.deny(); return;
      }
      requested.add(resource);
    }
    if (requested.isEmpty()) { request.deny(); return; }

    pendingMedia = request;
    pendingMediaResources = requested.toArray(new String[0]);
    String message = request.getOrigin() + " requests " + String.join(", ", requested)
      + ". Allow for this request?";
    // Deny and cancel both end in finishMedia(false). On Allow, the request must still be the
    // pending one and still be allowed for the page now loaded. Each requested resource then maps
    // to its runtime permission: audio to RECORD_AUDIO, video to CAMERA. If all are already held
    // the grant happens now; otherwise the system prompt's answer arrives in
    // onRequestPermissionsResult.
    pendingMediaDialog = new AlertDialog.Builder(this)
      .setTitle("Camera / microphone access")
      .setMessage(message)
      .setNegativeButton("Deny", (dialog, which) -> finishMedia(false))
      .setOnCancelListener(dialog -> finishMedia(false))
      .setPositiveButton("Allow", (dialog, which) -> {
        if (pendingMedia != request || !OriginPolicy.mediaAllowed(
            request.getOrigin().toString(), web.getUrl(), request.getResources())) {
          finishMedia(false); return;
        }
        List<String> permissions = new ArrayList<>();
        if (requested.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
          permissions.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (requested.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
          permissions.add(android.Manifest.permission.CAMERA);
        }
        boolean ready = true;
        for (String permission : permissions) {
          if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) ready = false;
        }
        if (ready) finishMedia(true);
        else requestPermissions(permissions.toArray(new String[0]), MEDIA_REQ);
      })
      .show();
  }

  /**
   * Clears all pending state before answering, so calls from onPageStarted, onDestroy or a
   * permission result do nothing when no request is pending. The dialog reference is cleared
   * before dismiss. A grant uses the filtered resource list and rechecks OriginPolicy.mediaAllowed
   * against the current URL; every other path denies.
   */
  private void finishMedia(boolean granted) {
    final PermissionRequest request = pendingMedia;
    final AlertDialog dialog = pendingMediaDialog;
    pendingMediaDialog = null; if (dialog != null) dialog.dismiss();
    final String[] resources = pendingMediaResources;
    pendingMedia = null; pendingMediaResources = null;
    if (request == null) return;
    if (granted && OriginPolicy.mediaAllowed(
        request.getOrigin().toString(), web.getUrl(), resources)) request.grant(resources);
    else request.deny();
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // PdfSaveNotice sees every request code first; only MEDIA_REQ continues here.
    PdfSaveNotice.permissionResult(this, code);
    if (code != MEDIA_REQ) return;
    // Granted only when there is at least one result, one result per permission, and every result
    // is granted. An interrupted prompt with empty arrays denies.
    boolean granted = results.length > 0 && results.length == permissions.length;
    for (int result : results) granted = granted && result == PackageManager.PERMISSION_GRANTED;
    finishMedia(granted);
  }

  // barBtn: flat circular glass-look icon button for the top bar.
  private TextView barBtn(String label, View.OnClickListener l){
    // A 40dp circle with a translucent white fill, a 1dp stroke, a white glyph and a 6dp left
    // margin.
    TextView b=new TextView(this); b.setText(label); b.setTextColor(0xFFFFFFFF); b.setTextSize(20f);
    b.setGravity(Gravity.CENTER);
    GradientDrawable bg=new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(0x26FFFFFF); bg.setStroke(dp(1),0x33FFFFFF);
    b.setBackground(bg); b.setOnClickListener(l);
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(40),dp(40)); lp.leftMargin=dp(6); b.setLayoutParams(lp); return b;
  }

  /**
   * The bar shows when OriginPolicy does not accept the URL. The host label is refreshed on every
   * call, but the animation runs only when the wanted state differs from barShown. Showing slides
   * the bar down from 64dp above and fades the WebView in from 48dp to the right. Hiding slides
   * the bar up and sets it GONE only when the animation ends.
   */
  public void updateBar(String url){
    boolean want = !isOwn(url);
    try{ if(want){ barHost.setText(Uri.parse(url).getHost()); } }catch(Exception e){}
    if(want==barShown) return; barShown=want;
    if(want){
      bar.setVisibility(View.VISIBLE); bar.setTranslationY(-dp(64)); bar.setAlpha(0f);
      bar.animate().translationY(0).alpha(1).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
      web.setTranslationX(dp(48)); web.setAlpha(0.6f);
      web.animate().translationX(0).alpha(1).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
    } else {
      bar.animate().translationY(-dp(64)).alpha(0).setDuration(200).withEndAction(new Runnable(){public void run(){bar.setVisibility(View.GONE);}}).start();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
    s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true);
    s.setMediaPlaybackRequiresUserGesture(false); web.setBackgroundColor(0xFF08080C);
    configureSecureBridge();
    // File and content URL access are switched off after the bridge setup, so pages cannot load
    // file: or content: URLs.
    s.setAllowFileAccess(false); s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
    s.setUserAgentString(s.getUserAgentString().replace("; wv",""));
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true); s.setDatabaseEnabled(true);
    // Multiple windows must be supported for onCreateWindow below to be called on window.open or
    // target=_blank links.
    s.setJavaScriptCanOpenWindowsAutomatically(true); s.setSupportMultipleWindows(true);
    s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

    // Progress / JS-popups / file-uploads / downloads
    web.setWebChromeClient(new WebChromeClient(){
      // Every WebView permission request goes through mediaPermission.
      @Override public void onPermissionRequest(PermissionRequest request) {
        mediaPermission(request);
      }
      // The WebView withdrew this request, so the state is cleared and the dialog closed without
      // calling deny.
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        if (pendingMedia != request) return;
        pendingMedia = null; pendingMediaResources = null;
        AlertDialog dialog = pendingMediaDialog; pendingMediaDialog = null;
        if (dialog != null) dialog.dismiss();
      }
      // prog is created later in onCreate, hence the null check; the progress line hides at 100.
      @Override public void onProgressChanged(WebView v, int p){ if(prog==null) return; prog.setProgress(p); prog.setVisibility(p<100?View.VISIBLE:View.INVISIBLE);}
      @Override public boolean onCreateWindow(WebView v, boolean isDialog, boolean isUserGesture, Message msg){
        // Catch the popup window; only trusted domains are loaded in-app, others open externally via the Intent helper.
        final WebView popup = new WebView(MainActivity.this);
        // The popup WebView is never attached to the layout. Its first navigation is moved into
        // the main WebView or opened outside, and then the popup is destroyed.
        popup.setWebViewClient(new WebViewClient(){
          // A URL that openOutside declines loads in the main WebView instead; the popup is
          // destroyed either way, and returning true stops the popup's own load.
          @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r){
            android.net.Uri u=r.getUrl(); if(!openOutside(u)) web.loadUrl(u.toString());
            popup.destroy(); return true;
          }
          // Covers a first load that starts without passing through shouldOverrideUrlLoading. It
          // routes the URL the same way, then stops and destroys the popup.
          @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap f){ if(!openOutside(Uri.parse(url))) web.loadUrl(url); view.stopLoading(); view.destroy(); }
        });
        ((WebView.WebViewTransport)msg.obj).setWebView(popup); msg.sendToTarget(); return true;
      }
      // Titles starting with "http" are skipped, so a bare URL used as a title does not replace
      // the previous text.
      @Override public void onReceivedTitle(WebView v, String t){ if(barTitle!=null && t!=null && !t.startsWith("http")) barTitle.setText(t); }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p){
        // Only one chooser callback can be outstanding; an older one is answered with null so its
        // page is not left waiting.
        if(fileCb!=null){fileCb.onReceiveValue(null);} fileCb=cb;
        try{ startActivityForResult(p.createIntent(), FILE_REQ); return true; }
        catch(Exception e){
          // If the WebView's own chooser intent cannot start, a generic picker for any openable
          // file is tried. If that fails too, the callback is dropped and false tells the WebView
          // no chooser was shown.
          try{ Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
               startActivityForResult(Intent.createChooser(i,"File chunein"), FILE_REQ); return true; }
          catch(Exception e2){ fileCb=null; return false; }
        }
      }
    });
    web.setDownloadListener(new DownloadListener(){
      @Override public void onDownloadStart(String url, String ua, String cd, String mime, long len){
        try{
          // DownloadManager cannot fetch blob: and data: URLs, so they are handed to ACTION_VIEW
          // instead.
          if(url.startsWith("blob:")||url.startsWith("data:")){ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); return; }
          DownloadManager.Request req=new DownloadManager.Request(Uri.parse(url));
          String fn=URLUtil.guessFileName(url, cd, mime); req.setMimeType(mime);
          // The WebView's cookies for the URL and the page's user agent go with the request, so
          // the download uses the same session as the page.
          String cookies=CookieManager.getInstance().getCookie(url); if(cookies!=null)req.addRequestHeader("Cookie",cookies);
          req.addRequestHeader("User-Agent",ua); req.setTitle(fn);
          req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          // The file goes to the public Downloads folder under the name guessed from the URL,
          // Content-Disposition and MIME type.
          req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
          ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
          Toast.makeText(MainActivity.this, "Download shuru: "+fn, Toast.LENGTH_SHORT).show();
        }catch(Exception e){}
      }
    });
    web.setWebViewClient(new PageClient());

    // ---- Layout shell: WebView ke upar URL bar (toolbar style) ----
    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF08080C);
    // The column stacks the bar, a 3dp progress line and the WebView, which takes all remaining
    // height through weight 1.
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(8), dp(8), dp(8), dp(8));
    bar.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
        new int[]{0xFF1A0B12,0xFF10101A,0xFF0B1430}));
    bar.setElevation(dp(6));
    // Back steps through WebView history and loads the portal home page when there is none.
    bar.addView(barBtn("\u2039", new View.OnClickListener(){public void onClick(View v){ if(web.canGoBack()) web.goBack(); else web.loadUrl("https://portal.example/"); }}));
    LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL); mid.setPadding(dp(12),0,dp(4),0);
    barTitle=new TextView(this); barTitle.setTextColor(0xFFFFFFFF); barTitle.setTextSize(15.5f); barTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); barTitle.setSingleLine(true); barTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
    barHost=new TextView(this); barHost.setTextColor(0xFFFF6B75); barHost.setTextSize(12f); barHost.setSingleLine(true); barHost.setCompoundDrawablePadding(dp(4));
    mid.addView(barTitle); mid.addView(barHost);
    bar.addView(mid, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    bar.addView(barBtn("\u21BB", new View.OnClickListener(){public void onClick(View v){ web.reload(); }}));
    bar.addView(barBtn("\u2302", new View.OnClickListener(){public void onClick(View v){ web.loadUrl("https://portal.example/"); }}));
    // Opens the current URL in an outside app; a failure such as no handler is ignored.
    bar.addView(barBtn("\u2197", new View.OnClickListener(){public void onClick(View v){ try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web.getUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }catch(Exception e){} }}));
    bar.setVisibility(View.GONE); // shown only for pages outside the own origins
    prog = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); prog.setMax(100); prog.setIndeterminate(false);
    prog.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFE50914));
    prog.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0x00000000));
    col.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    col.addView(prog, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
    col.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    // Zero-height strips at the top and bottom of the frame are sized by the insets listener and
    // colored by applyBars, filling the area behind the system bars.
    topStrip = new View(this); botStrip = new View(this);
    root.addView(topStrip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
    root.addView(botStrip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
    rootFrame = root;
    // The column is padded by the system-bar and display-cutout insets so content stays clear of
    // them, and each strip gets that padding plus one pixel. Example: a 66-pixel status bar gives
    // a top padding of 66 and a 67-pixel top strip. Before Android R only system-window insets are
    // read.
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener(){ public WindowInsets onApplyWindowInsets(View v, WindowInsets ins){
      int t,b,l,r;
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
        android.graphics.Insets in=ins.getInsets(android.view.WindowInsets.Type.systemBars()|android.view.WindowInsets.Type.displayCutout());
        t=in.top; b=in.bottom; l=in.left; r=in.right;
      } else { t=ins.getSystemWindowInsetTop(); b=ins.getSystemWindowInsetBottom(); l=ins.getSystemWindowInsetLeft(); r=ins.getSystemWindowInsetRight(); }
      col.setPadding(l,t,r,b); v.setPadding(0,0,0,0);
      try{ topStrip.getLayoutParams().height=col.getPaddingTop()+1; botStrip.getLayoutParams().height=col.getPaddingBottom()+1; topStrip.requestLayout(); botStrip.requestLayout(); }catch(Throwable e){}
      return ins;
    }});
    // applyBars runs once with the starting white colors after the window exists, and
    // requestApplyInsets triggers the listener for the first sizing.
    setContentView(root); applyBars(topColor,botColor); root.requestApplyInsets();

    // A restored instance reloads the saved history instead of the home page.
    if (savedInstanceState != null) web.restoreState(savedInstanceState);
    else web.loadUrl("https://portal.example/");
  }

  /**
   * Weighted brightness from 0 to 1 using 0.299 red, 0.587 green and 0.114 blue; applyBars
   * compares it with 0.6.
   */
  private static double lum(int c){ return (0.299*Color.red(c)+0.587*Color.green(c)+0.114*Color.blue(c))/255.0; }

  /**
   * Actions reached from the RTSNative listener. UI work is posted with runOnUiThread; saveFile is
   * called on a worker thread and posts its toasts back.
   */
  public class WebBridge {
    WebBridge() {}

    public void tap() { runOnUiThread(() -> {
      try { getWindow().getDecorView().performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK); }
      catch(Throwable ignored) {}
    }); }

    /**
     * An unparseable top color keeps topColor, and an empty or null bottom keeps botColor.
     * Example: ("#000000", "") paints a black top and leaves the bottom unchanged.
     */
    public void setBarColor(String c0, String cb) {
      runOnUiThread(() -> {
        int top = parseColor(c0, topColor);
        int bottom = cb == null || cb.isEmpty() ? botColor : parseColor(cb, botColor);
        applyBars(top, bottom);
      });
    }

    public void exitApp() { runOnUiThread(() -> hardExit()); }

    public void adBreak() {
      runOnUiThread(() -> {
        // The first break waits INTERSTITIAL_FIRST_DELAY_MS after start, later ones INTERSTITIAL_GAP_MS after the last.
        long now=System.currentTimeMillis(); if(now-startedAt<INTERSTITIAL_FIRST_DELAY_MS||now-lastInterstitialAt<INTERSTITIAL_GAP_MS) return;
        // Example: with the activity created at 0s, a call at 60s returns early and one at 100s
        // shows and records 100s. A call at 200s returns early (only 100s since the last), and one
        // at 341s shows again.
        lastInterstitialAt=now; AdInterstitial.show(MainActivity.this);
      });
    }

    public void saveFile(String b64, String filename, String mime){
      // When PdfSaveNotice returns true it has taken over the save and nothing else runs here.
      if(PdfSaveNotice.handle(MainActivity.this, b64, filename, mime)) return;
      try{
        // Invalid Base64 throws and ends in the failure toast below. An empty MIME falls back to
        // application/octet-stream, which lands in the Download folder.
        byte[] data = Base64.decode(b64, Base64.DEFAULT);
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
        boolean isImg=mime.startsWith("image/"), isVid=mime.startsWith("video/");
        java.io.OutputStream out; Uri u=null; File f=null;
        // From Android Q, files go through MediaStore into a SavedFiles folder under Pictures,
        // Movies or Download, chosen by MIME prefix. Earlier versions write the file directly, beside
        // an older one of the same name as "name (1).ext", and ask the media scanner to index it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
          ContentValues cv=new ContentValues();
          cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename); cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
          Uri coll; String rel;
          if(isImg){ coll=MediaStore.Images.Media.EXTERNAL_CONTENT_URI; rel="Pictures/SavedFiles"; }
          else if(isVid){ coll=MediaStore.Video.Media.EXTERNAL_CONTENT_URI; rel="Movies/SavedFiles"; }
          else { coll=MediaStore.Downloads.EXTERNAL_CONTENT_URI; rel="Download/SavedFiles"; }
          cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
          u=getContentResolver().insert(coll, cv);
          out=getContentResolver().openOutputStream(u);
        } else {
          File base = Environment.getExternalStoragePublicDirectory(
            isImg? Environment.DIRECTORY_PICTURES : (isVid? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS));
          File dir = new File(base, "SavedFiles"); dir.mkdirs();
          f = OverlayDownload.unused(dir, filename);
          out = new java.io.FileOutputStream(f);
        }
        // A failed write still closes the stream and removes the half-written entry or file. The
        // media scan runs once the data is in.
        try{ out.write(data); out.close(); }catch(Exception e){ try{ out.close(); }catch(Exception e2){} if(u!=null) getContentResolver().delete(u,null,null); else f.delete(); throw e; }
        // Only the pre-Q path has a File; the scan request is sent for it, and a failure of that
        // broadcast is ignored.
        if(f!=null) try{ sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f))); }catch(Throwable t){}
        runOnUiThread(() -> Toast.makeText(MainActivity.this, "Save ho gaya (Gallery/Download): "+filename, Toast.LENGTH_LONG).show());
      }catch(Exception e){ runOnUiThread(() -> Toast.makeText(MainActivity.this, "Save nahi hua, dobara try karein", Toast.LENGTH_LONG).show()); }
    }
  }

  // ---- Open override & errors (trusted origins = OriginPolicy; rest = external apps) ----

  // openOutside: route everything outside the owner's sites to an external app.
  // Trusted links are left to WebView.
  // rtsread: scheme tries the in-app external overlay first.
  public boolean openOutside(Uri u){
    // Returns true when the URL is consumed, meaning the WebView must not load it, and false only
    // for URLs that OriginPolicy.trusted accepts. Null counts as consumed.
    if (u == null) return true;
    if (OriginPolicy.trusted(u.toString())) return false; // trusted stays in-app
    String sc = u.getScheme();
    // rtsext:URL -> handle the wrapped URL the same way (opens outside the app)
    if ("rtsext".equals(sc)) { String inner = u.toString().substring("rtsext:".length()); return openOutside(Uri.parse(inner)); }
    // First offers the remainder to ExternalOverlay; if the overlay declines, the remainder is
    // routed like any other URL.
    if ("rtsread".equals(sc)) {
      String raw = u.toString().substring("rtsread:".length());
      if (ExternalOverlay.show(this, raw)) return true;
      return openOutside(Uri.parse(raw));
    }
    // The listed schemes are launched with ACTION_VIEW. A failure such as no installed handler is
    // swallowed, and the URL still counts as consumed.
    if (java.util.Arrays.asList("https","http","mailto","tel","sms","whatsapp").contains(sc)) {
      try { startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e){ }
      return true; // consumed: never let the WebView navigate to them
    }
    return true; // unknown scheme -> blocked
  }

  /**
   * Routes page loads, serves bundled assets and replaces failed main-frame loads; PvcOwnerAssets
   * is installed when onCreate builds the client.
   */
  private class PageClient extends WebViewClient {
    PageClient() {
      PvcOwnerAssets.install(MainActivity.this);
    }
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
      // Main-frame navigations follow openOutside; returning true cancels the load in this
      // WebView.
      if (r.isForMainFrame()) return openOutside(r.getUrl());
      // Subframes: only the trusted origins may continue inside; all others are blocked.
      return !OriginPolicy.trusted(r.getUrl().toString());
    }
    // Page history-navigation (incl. link-clicks inside page) pe bhi bar update
    @Override public void doUpdateVisitedHistory(WebView v, String url, boolean isReload){
      updateBar(url);
    }
    @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap f){
      // Any pending media request is denied as a new page starts, so it cannot be granted to the
      // next page.
      finishMedia(false);
      // A URL that OriginPolicy rejects and that reached here without being overridden is stopped
      // and sent to openOutside.
      if (!OriginPolicy.trusted(url)) {
        v.stopLoading();
        openOutside(Uri.parse(url));
        return;
      }
      updateBar(url);
      // Naya page shuru hote hi bar me neutral label.
      if(!isOwn(url) && barTitle!=null){
        barTitle.setText("\u0932\u094b\u0921 \u0939\u094b \u0930\u0939\u093e \u0939\u0948\u2026");
      }
    }
    @Override public void onPageFinished(WebView v, String url){
      // PvcOwnerAssets gets each finished page first.
      PvcOwnerAssets.page(v, url);
      // Other pages get a dark top color and keep the current bottom color.
      if(isOwn(url)){
        applyPathDefault(url);          // pehle path se default apply karo
        syncBarsFromPage();             // own pages: apna theme-color meta -> status+nav bar
      }
      else { applyBars(0xFF10101A,botColor); }
    }
    /**
     * Any certificate error cancels the load; there is no prompt and no way to proceed.
     */
    @Override public void onReceivedSslError(WebView v, SslErrorHandler h, android.net.http.SslError e){ h.cancel(); }
    /**
     * Called for every request, off the UI thread. The handlers run in order and the first
     * non-null response is served: RtsBundleAssets, then PvcOwnerAssets, then the asset loader for
     * /assets/ paths.
     */
    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
      WebResourceResponse resp = RtsBundleAssets.intercept(MainActivity.this, r);
      if (resp != null) return resp;
      resp = PvcOwnerAssets.intercept(MainActivity.this, r);
      if (resp != null) return resp;
      resp = assetLoader.shouldInterceptRequest(r.getUrl());
      // A path on the virtual asset host with no matching asset gets an empty 404 instead of going
      // to the network.
      if(resp == null && "appassets.androidplatform.net".equals(r.getUrl().getHost()))
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
          new ByteArrayInputStream(new byte[0]));
      return resp;
    }
    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e){
      // Subresource errors are ignored; only main-frame failures replace the page.
      if(r.isForMainFrame()){
        String u=String.valueOf(r.getUrl());
        // When the failed URL contains the portal host name, the bundled index.html is loaded
        // through the asset host instead. Other sites get an inline page with the failed URL as
        // its base URL. It holds a retry link, an rtsext: link that openOutside unwraps and opens
        // outside the app, and a link home.
        if(u.contains("portal.example")) v.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        else v.loadDataWithBaseURL(u,
          "<html><head><meta name=viewport content='width=device-width,initial-scale=1'></head><body style='font-family:sans-serif;padding:24px;text-align:center;background:#f4f5f8'>"
          +"<div style='font-size:48px'>\uD83D\uDE15</div>"
          +"<h2>Website abhi nahi khul rahi</h2>"
          +"<p style='color:#555'>Sarkari server slow ya band ho sakta hai. Internet check karke dobara try karein.</p>"
          +"<p><a href='"+u+"' style='display:block;background:#e50914;color:#fff;padding:14px;border-radius:12px;text-decoration:none;font-weight:bold'>Dobara try karein</a></p>"
          +"<p><a href='rtsext:"+u+"' style='display:block;background:#14141a;color:#fff;padding:14px;border-radius:12px;text-decoration:none;font-weight:bold'>Chrome mein kholein</a></p>"
          +"<p><a href='https://portal.example/' style='color:#e50914'>\u2190 Home</a></p></body></html>","text/html","utf-8",u);
      }
    }
  }

  /**
   * Saves the WebView history into the bundle that onCreate passes to restoreState.
   */
  @Override protected void onSaveInstanceState(Bundle out){ super.onSaveInstanceState(out); web.saveState(out); }
  /**
   * ExternalOverlay gets the back press first, then WebView history; with no history left, the
   * outro and exit start.
   */
  @Override public void onBackPressed(){ if(ExternalOverlay.back()) return; if(web.canGoBack()) web.goBack(); else startOutroAndExit(); }
  /**
   * finishAffinity closes this activity and those below it in the task; finish is the fallback if
   * it throws.
   */
  public void hardExit(){ try{ finishAffinity(); }catch(Throwable e){ finish(); } }
  @Override protected void onPause(){ super.onPause(); }
  /**
   * Returning to the app cancels an exit the outro had scheduled and lets back start a fresh one.
   * The Updater is built once and asked to check on every resume; any error there is ignored.
   */
  @Override protected void onResume(){ super.onResume(); outroRunning=false; exitHandler.removeCallbacksAndMessages(null); try{ if(updater==null) updater=new Updater(this); updater.maybeCheck(); }catch(Throwable t){} }
  /**
   * A second back press during the outro exits at once. Otherwise a 2-second timer guarantees the
   * exit, and window.rtsOutro runs if the page defines it. The script returns 1 when the outro
   * ran, leaving the exit to the timer; 0 or an error exits immediately.
   */
  private void startOutroAndExit(){
    if(outroRunning){ hardExit(); return; }
    outroRunning=true; exitHandler.postDelayed(new Runnable(){public void run(){hardExit();}},2000);
    try{ web.evaluateJavascript("(function(){try{if(window.rtsOutro){window.rtsOutro();return 1}}catch(e){}return 0})()", new ValueCallback<String>(){public void onReceiveValue(String v){ if("1".equals(v)) return; hardExit(); }}); }
    catch(Throwable e){ hardExit(); }
  }
  /**
   * Cancels sign-in, denies any pending media request and frees an unanswered APK share before teardown.
   */
  @Override protected void onDestroy(){ NativeGoogleSignIn.cancel(); finishMedia(false); PublicApkShare.release(this); super.onDestroy(); }

  /**
   * The one pending file-chooser callback, set in onShowFileChooser and answered in
   * onActivityResult.
   */
  ValueCallback<Uri[]> fileCb;
  @Override protected void onActivityResult(int req, int res, Intent data){
    // parseResult turns the result code and intent into the selected URIs, or null on cancel, and
    // the callback is cleared so the next chooser starts fresh. Other request codes go to the
    // superclass.
    if(req==FILE_REQ && fileCb!=null){ fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data)); fileCb=null; return; }
    super.onActivityResult(req,res,data);
  }
}
