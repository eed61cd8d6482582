/*
 * STAND-IN for Google's sign-in service behind Android's Credential Manager, which is not rebuilt
 * here: a Robolectric shadow of android.credentials.CredentialManager, named in
 * robolectric.properties, that acts as the account picker of one account (setting stub.account;
 * stub.tokenSeconds: how long its tokens live).
 * From the request's Sign in with Google option it takes the server client id and the nonce and
 * answers an ID token made from them; only a test's own call to cancelNext() makes it cancel.
 */
package com.dorrador.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowCredentialManager {
  private static boolean cancelNext;

  /** The next pick ends as if the user closed the account picker. */
  public static void cancelNext() { cancelNext = true; }

  /**
   * The context and the cancellation signal are ignored here, so cancelling the signal never stops
   * a pick, unlike the platform call, which honours it; the answer also comes at once, with no
   * picker shown.
   */
  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) throws Exception {
    if (cancelNext) {
      cancelNext = false;
      executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "closed")));
      return;
    }
    for (CredentialOption option : request.getCredentialOptions()) {
      if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) continue;
      GetSignInWithGoogleOption google = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData());
      String email = System.getProperty("stub.account", "user@example.com");
      long now = Instant.now().getEpochSecond();
      JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", google.getServerClientId())
          .put("sub", Integer.toString(email.hashCode() & Integer.MAX_VALUE)).put("email", email)
          .put("nonce", google.getNonce()).put("iat", now).put("exp", now + Long.getLong("stub.tokenSeconds", 3600));
      // The token has alg none and an empty signature part, unlike real Google ID tokens, which
      // Google signs.
      String token = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
      Bundle data = new Bundle();
      data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", email);
      data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", token);
      executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(option.getType(), data))));
      return;
    }
    executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no option")));
  }

  private static String part(String json) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }
}
