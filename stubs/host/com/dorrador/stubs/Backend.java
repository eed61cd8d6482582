/*
 * STAND-IN for the app's own backend at https://portal.example, which is not in this repo. It is real
 * HTTPS on 127.0.0.1:443 with the certificate that pom.xml makes (execution stub-tls); the test and
 * start runs map the app's host names to this machine with a hosts file and trust that certificate.
 *   POST /api/account/user-native-start   a fresh nonce, remembered, and its challenge cookie
 *   POST /api/account/user-native-finish  checks the challenge and the ID token, answers a session cookie
 *   GET  any other path                   files from <stub.dir>/www: "<path>.location" answers a 302 to
 *                                         its content, "<path>.disposition" adds a Content-Disposition
 * Settings (system properties): stub.dir, stub.clientId, stub.owners (emails, comma separated).
 */
package com.dorrador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Backend {
  private static final SecureRandom random = new SecureRandom();
  private static final Set<String> nonces = ConcurrentHashMap.newKeySet();
  private static boolean started;

  private Backend() {}

  /** Starts the server once; where another class loader's copy already holds the port, that one serves. */
  public static synchronized void start() throws Exception {
    if (started) return;
    started = true;
    char[] pass = "stubpass".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(System.getProperty("stub.dir"), "server.p12"))) { keys.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, pass);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    HttpsServer server;
    try { server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); } catch (BindException running) { return; }
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", Backend::handle);
    server.start();
  }

  private static void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath();
    try {
      if ("POST".equals(x.getRequestMethod()) && path.equals("/api/account/user-native-start")) {
        String nonce = hex();
        nonces.add(nonce);
        x.getResponseHeaders().add("Set-Cookie", "__Host-rts_user_native=" + nonce + "; Path=/; HttpOnly; Secure; SameSite=Strict");
        send(x, 200, new JSONObject().put("nonce", nonce).put("clientId", System.getProperty("stub.clientId")).toString());
      } else if ("POST".equals(x.getRequestMethod()) && path.equals("/api/account/user-native-finish")) {
        finish(x);
      } else if ("GET".equals(x.getRequestMethod()) && !path.contains("..")) {
        file(x, path);
      } else send(x, 404, "");
    } catch (Exception refused) { send(x, 403, ""); }
  }

  /** Each issued nonce is good for one finish; the token must carry it, our client id and a live exp. */
  private static void finish(HttpExchange x) throws Exception {
    Matcher challenge = Pattern.compile("__Host-rts_user_native=([a-f0-9]{64})").matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
    if (!challenge.find() || !nonces.remove(challenge.group(1))) throw new SecurityException("challenge");
    String token = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("credential");
    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
    if (!challenge.group(1).equals(claims.optString("nonce")) || !claims.optString("aud").equals(System.getProperty("stub.clientId"))
        || claims.optLong("exp") <= Instant.now().getEpochSecond()) throw new SecurityException("token");
    boolean owner = Arrays.asList(System.getProperty("stub.owners", "").split(",")).contains(claims.optString("email"));
    x.getResponseHeaders().add("Set-Cookie", (owner ? "__Host-rts_access=" : "__Host-rts_user=") + hex()
        + "; Path=/; HttpOnly; Secure; SameSite=Strict; Max-Age=43200");
    send(x, 200, new JSONObject().put("authenticated", true).put("owner", owner).put("role", "user").toString());
  }

  private static void file(HttpExchange x, String path) throws IOException {
    File www = new File(System.getProperty("stub.dir"), "www");
    File location = new File(www, path + ".location"), disposition = new File(www, path + ".disposition"), f = new File(www, path);
    if (location.isFile()) {
      x.getResponseHeaders().add("Location", Files.readString(location.toPath()).trim());
      send(x, 302, "");
      return;
    }
    if (!f.isFile()) { send(x, 404, ""); return; }
    if (disposition.isFile()) x.getResponseHeaders().add("Content-Disposition", Files.readString(disposition.toPath()).trim());
    String type = URLConnection.guessContentTypeFromName(f.getName());
    x.getResponseHeaders().add("Content-Type", type != null ? type : "application/octet-stream");
    x.sendResponseHeaders(200, f.length());
    try (OutputStream out = x.getResponseBody()) { Files.copy(f.toPath(), out); }
  }

  private static void send(HttpExchange x, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
  }

  private static String hex() {
    byte[] b = new byte[32];
    random.nextBytes(b);
    StringBuilder s = new StringBuilder();
    for (byte v : b) s.append(String.format("%02x", v & 255));
    return s.toString();
  }
}
