/*
 * Runs a native Google sign-in from the portal's account page and turns it into a WebView session.
 * request checks that the page is the account path of ORIGIN and that no other flow is running. It
 * then fetches a nonce and a challenge cookie from the server on a background thread, checks both,
 * and launches Credential Manager on the UI thread with that nonce. exchange posts the returned ID
 * token back with the challenge cookie and installs the session cookie the server sets in
 * CookieManager before the WebView reloads the account page. Every step shares the static busy
 * flag and pending signal: finish releases them only for the signal that still owns the flow,
 * while cancel releases them unconditionally.
 */
package com.dorrador.app;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.CancellationSignal;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Executes Android's Credential Manager flow and finishes on our server. */
public final class NativeGoogleSignIn {
    private static final String ORIGIN = "https://portal.example";
    private static final String CLIENT = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Set while a sign-in is in flight; request claims it with compareAndSet, so a second tap is
     * ignored until finish or cancel clears it.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Signal of the flow that currently owns busy; finish compares against it so a late callback
     * from a cancelled flow cannot release a newer flow's slot.
     */
    private static CancellationSignal pending;

    /**
     * True only while the activity is alive and the WebView shows the account path over https on
     * the portal host with the default port. Every callback rechecks it, so a user who navigated
     * away or closed the screen gets no toast or reload; any exception while reading the URL
     * counts as inactive.
     */
    private static boolean active(Activity activity, WebView webView) {
        try {
            Uri current = Uri.parse(webView.getUrl());
            return !activity.isFinishing()
                && !activity.isDestroyed()
                && "https".equals(current.getScheme())
                && "portal.example".equals(current.getHost())
                && (current.getPort() == -1 || current.getPort() == 443)
                && "/account".equals(current.getPath());
        } catch (Exception transientWebViewState) {
            return false;
        }
    }

    public static void request(Activity activity, WebView webView) {
        // The page check comes first, so a call from the wrong page returns without ever claiming
        // the busy slot.
        if (!active(activity, webView) || !busy.compareAndSet(false, true)) return;
        pending = new CancellationSignal();
        // Later callbacks all use this local copy, so a cancel that nulls pending does not change
        // which flow they finish.
        CancellationSignal signal = pending;
        new Thread(() -> {
            try {
                // The start call sends no cookie, and its reply must carry both the JSON fields
                // and the challenge Set-Cookie header.
                Reply reply = post("user-native-start", "{}", null);
                JSONObject started = new JSONObject(reply.body);
                String nonce = started.getString("nonce");
                String clientId = started.getString("clientId");
                String challenge = findCookie(reply.cookies, "__Host-rts_user_native", false);
                // Accepts the challenge only when the nonce is 64 lowercase hex characters, the
                // server names the client id this app is built with, and the challenge cookie's
                // value equals that nonce. This binds the nonce given to Google to the cookie sent
                // back at finish.
                if (!nonce.matches("[a-f0-9]{64}") || !CLIENT.equals(clientId)
                    || !challenge.startsWith("__Host-rts_user_native=" + nonce + ";")) {
                    throw new IOException("challenge");
                }
                activity.runOnUiThread(() -> {
                    // Rechecked on the UI thread because the start request may have taken up to
                    // the connection timeouts, during which the user may have left or cancelled.
                    if (!active(activity, webView) || signal.isCanceled()) {
                        finish(signal); return;
                    }
                    try {
                        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(CLIENT).setNonce(nonce).build();
                        GetCredentialRequest credentialRequest = new GetCredentialRequest.Builder().addCredentialOption(option).build();
                        // Callbacks are delivered on the UI thread through this executor, so
                        // active and message run where the views live.
                        Executor uiThread = command -> activity.runOnUiThread(command);
                        CredentialManager.create(activity).getCredentialAsync(
                            new MutableContextWrapper(activity), credentialRequest, signal, uiThread,
                            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                @Override public void onError(GetCredentialException exception) {
                                    finish(signal);
                                    // A user cancel finishes quietly; other errors show a toast
                                    // only if the account page is still showing.
                                    if (active(activity, webView) && !(exception instanceof GetCredentialCancellationException)) {
                                        message(activity, "Google साइन-इन नहीं हुआ। फिर कोशिश करें या पुराना सुरक्षित तरीका चुनें।");
                                    }
                                }
                                @Override public void onResult(GetCredentialResponse response) {
                                    if (!active(activity, webView) || signal.isCanceled()) { finish(signal); return; }
                                    try {
                                        Credential credential = response.getCredential();
                                        // Only a Google ID token credential is accepted; any other
                                        // type falls into the catch, which finishes the flow and
                                        // reports the failure.
                                        if (!(credential instanceof CustomCredential)
                                            || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                                            throw new IOException("type");
                                        }
                                        String idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
                                        // The exchange does network work, so it gets its own
                                        // thread. split keeps only name=value of the challenge
                                        // Set-Cookie for use as a Cookie header; for example, a
                                        // header of the form name=nonce; Path=/ is sent as
                                        // name=nonce.
                                        new Thread(() -> exchange(activity, webView, signal, idToken, challenge.split(";", 2)[0]),
                                            "native-google-finish").start();
                                    } catch (Exception exception) {
                                        finish(signal);
                                        message(activity, "Google की पहचान की पुष्टि नहीं हुई।");
                                    }
                                }
                            });
                    } catch (Exception launch) { finish(signal); message(activity, "इस फोन पर Google साइन-इन नहीं खुला। पुराना सुरक्षित तरीका उपलब्ध है।"); }
                });
            } catch (Exception start) {
                // Any failure in the start request or its checks frees the slot; the toast is
                // posted to the UI thread and shown only if the account page is still up.
                finish(signal); activity.runOnUiThread(() -> { if (active(activity, webView)) message(activity, "साइन-इन शुरू नहीं हुआ। इंटरनेट जाँचें और फिर कोशिश करें।"); });
            }
        }, "native-google-start").start();
    }

    /**
     * Runs on a worker thread: posts the ID token with the challenge cookie and checks the session
     * reply. Cookie installation and the reload are handed to the UI thread.
     */
    private static void exchange(Activity activity, WebView webView, CancellationSignal signal, String idToken, String challenge) {
        try {
            if (signal.isCanceled()) return;
            JSONObject body = new JSONObject();
            body.put("credential", idToken);
            Reply reply = post("user-native-finish", body.toString(), challenge);
            JSONObject session = new JSONObject(reply.body);
            boolean owner = session.optBoolean("owner");
            // Fails unless authenticated is true and the account is either the owner or has role
            // user; owner also decides which session cookie name is looked up next.
            if (!session.optBoolean("authenticated") || (!owner && !"user".equals(session.optString("role")))) throw new IOException("identity");
            String sessionCookie = findCookie(reply.cookies, owner ? "__Host-rts_access" : "__Host-rts_user", false);
            // The Set-Cookie header must match exactly, attributes and their order included, with
            // a 64-character hex value and a Max-Age of 43200 seconds (12 hours). Any other form
            // aborts before the cookie store is touched.
            if (!sessionCookie.matches("__Host-rts_(access|user)=[a-f0-9]{64}; Path=/; HttpOnly; Secure; SameSite=Strict; Max-Age=43200")) throw new IOException("session");
            activity.runOnUiThread(() -> {
                if (!active(activity, webView) || signal.isCanceled()) { finish(signal); return; }
                CookieManager manager = CookieManager.getInstance();
                // setCookie reports asynchronously, and installed is the store's success flag; the
                // slot is released in finally whatever the result.
                manager.setCookie(ORIGIN, sessionCookie, installed -> {
                    try {
                        if (Boolean.TRUE.equals(installed) && active(activity, webView) && !signal.isCanceled()) {
                            // Ensure the server-verified auth cookie is durable before changing to the portal.
                            CookieManager.getInstance().flush();
                            webView.loadUrl(ORIGIN + "/account");
                        } else if (active(activity, webView)) message(activity, "अकाउंट सेव होने की पुष्टि नहीं हुई। फिर कोशिश करें।");
                    } finally { finish(signal); }
                });
            });
        } catch (Exception finish) {
            // Network, JSON and validation failures all end here with one toast, which is shown
            // only if the account page is still up.
            finish(signal); activity.runOnUiThread(() -> { if (active(activity, webView)) message(activity, "यह अकाउंट मंज\u093cूर नहीं हुआ या साइन-इन की अवधि खत्म है। फिर कोशिश करें।"); });
        } finally {
            // Release the slot if the flow was cancelled meanwhile.
            if (signal.isCanceled()) finish(signal);
        }
    }

    /**
     * Synchronized with cancel so that pending and busy change together. A callback whose signal
     * no longer matches pending leaves the current flow alone.
     */
    private static synchronized void finish(CancellationSignal signal) {
        if (pending == signal) {
            busy.set(false);
            pending = null;
        }
    }

    /**
     * Cancelling the signal stops the Credential Manager request and trips the later isCanceled
     * checks; the slot is freed at once so a new request can start.
     */
    public static synchronized void cancel() {
        // Cancel any in-flight sign-in.
        if (pending != null) pending.cancel();
        pending = null;
        busy.set(false);
    }

    private static void message(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the first Set-Cookie header whose name matches exactly. With allowEmpty false, a
     * header that clears the cookie (name=; …) is skipped; a null list or no match throws, so
     * callers treat a missing cookie as a failed step.
     */
    static String findCookie(List<String> cookies, String name, boolean allowEmpty) throws IOException {
        if (cookies == null) throw new IOException("cookie");
        for (String value : cookies) {
            if (value.startsWith(name + "=") && (allowEmpty || !value.startsWith(name + "=;"))) return value;
        }
        throw new IOException("cookie");
    }

    /**
     * Body text and the Set-Cookie header values of one response; cookies is null when the
     * response set none.
     */
    private static final class Reply { String body; List<String> cookies; Reply(String body, List<String> cookies) { this.body = body; this.cookies = cookies; } }

    /**
     * POSTs JSON to the account API under ORIGIN with an Origin header and an optional Cookie
     * header, and returns the body plus its Set-Cookie headers. Redirects are not followed and any
     * status other than 200 throws, so a redirect counts as a failure.
     */
    private static Reply post(String path, String json, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + "/api/account/" + path).openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(25000);
        connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Origin", ORIGIN); connection.setRequestProperty("Cache-Control", "no-store");
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(json.getBytes(StandardCharsets.UTF_8)); }
            if (connection.getResponseCode() != 200) throw new IOException("response");
            byte[] chunk = new byte[4096]; int total = 0; ByteArrayOutputStream result = new ByteArrayOutputStream();
            // The running total is checked before each write, so a body of exactly 32768 bytes is
            // accepted and one byte more throws.
            try (InputStream input = connection.getInputStream()) { int read; while ((read = input.read(chunk)) != -1) { total += read; if (total > 32768) throw new IOException("large"); result.write(chunk, 0, read); } }
            Map<String, List<String>> headers = connection.getHeaderFields(); List<String> cookies = null;
            // HttpURLConnection maps the status line under a null key, and header names may come
            // in any case, hence the null check and case-insensitive match.
            for (String name : headers.keySet()) if (name != null && "set-cookie".equalsIgnoreCase(name)) cookies = headers.get(name);
            return new Reply(new String(result.toByteArray(), StandardCharsets.UTF_8), cookies);
        } finally {
            connection.disconnect();
        }
    }
}
