/*
 * Stand-in for the servers the app calls, which can't be reached here: the sign-in service
 * (identitytoolkit.googleapis.com), the token service (securetoken.googleapis.com) and the school
 * server (school.example). One HTTPS server on 127.0.0.1:443 answers by Host; the build points
 * those hosts here and makes its key. Accounts, titles, classes, events and documents come from
 * stubs/data/school.json and the files beside it.
 */
package org.belrivo.offline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
  private static final Path DATA = Paths.get(System.getProperty("stub.data", "stubs/data"));
  private static HttpsServer server;
  private static JSONObject data;
  private static Instant started;
  /** Tokens this server issued, each to its account. */
  private static final Map<String, JSONObject> idTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
  private static final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
  private static final List<JSONObject> events = new CopyOnWriteArrayList<>();

  private StubServer() { }

  public static synchronized void start() throws Exception {
    if (server != null) return;
    data = new JSONObject(new String(Files.readAllBytes(DATA.resolve("school.json")), StandardCharsets.UTF_8));
    started = Instant.now();
    JSONArray initial = data.getJSONArray("events");
    for (int i = 0; i < initial.length(); i++) publish(initial.getJSONObject(i));
    char[] password = System.getProperty("stub.password").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
    server.createContext("/", StubServer::handle);
    server.start();
  }

  /** A teacher's new assignment or a pupil's question, published now for the alerts feed. */
  public static void publish(JSONObject event) throws Exception {
    events.add(new JSONObject(event.toString()).put("publishedAt", Instant.now().toString()));
  }

  /** The device tokens registered for push by an account. */
  public static Set<String> devices(String uid) { return devices.getOrDefault(uid, Set.of()); }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (host.equals("identitytoolkit.googleapis.com") && exchange.getRequestURI().getPath().equals("/v1/accounts:signInWithPassword")) signIn(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
      else if (host.equals("securetoken.googleapis.com") && exchange.getRequestURI().getPath().equals("/v1/token")) refresh(exchange, query(new String(body, StandardCharsets.UTF_8)));
      else if (host.equals("school.example")) school(exchange, body);
      else json(exchange, 404, new JSONObject().put("error", "Introuvable."));
    } catch (Exception e) {
      // A malformed JSON body also ends here, with a plain-text 500, where the real Google
      // services answer with a JSON 400 error.
      send(exchange, 500, "text/plain; charset=utf-8", "Erreur du serveur.".getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  /**
   * Unlike the real sign-in service, no API key is checked, and the id token is a random UUID
   * rather than a signed JWT. Errors carry only a code and a message, without the errors array.
   */
  private static void signIn(HttpExchange exchange, JSONObject request) throws Exception {
    JSONArray accounts = data.getJSONArray("accounts");
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.getJSONObject(i);
      if (!account.getString("email").equalsIgnoreCase(request.optString("email"))) continue;
      if (!account.getString("password").equals(request.optString("password"))) { failure(exchange, "INVALID_PASSWORD"); return; }
      String id = issue(idTokens, account), refresh = issue(refreshTokens, account);
      // The reply lacks the kind and registered fields the real service sends. expiresIn says
      // 3600, yet nothing removes entries from idTokens, so here a token keeps working past that
      // hour.
      json(exchange, 200, new JSONObject().put("idToken", id).put("localId", account.getString("uid")).put("email", account.getString("email")).put("refreshToken", refresh).put("expiresIn", "3600"));
      return;
    }
    failure(exchange, "EMAIL_NOT_FOUND");
  }

  private static void refresh(HttpExchange exchange, Map<String, String> form) throws Exception {
    JSONObject account = refreshTokens.get(form.getOrDefault("refresh_token", ""));
    if (!"refresh_token".equals(form.get("grant_type")) || account == null) { failure(exchange, "INVALID_REFRESH_TOKEN"); return; }
    // The real token service also returns access_token, token_type and project_id. This reply has
    // only the id token, a fresh refresh token, the user id and expires_in.
    json(exchange, 200, new JSONObject().put("id_token", issue(idTokens, account)).put("refresh_token", issue(refreshTokens, account)).put("user_id", account.getString("uid")).put("expires_in", "3600"));
  }

  private static void school(HttpExchange exchange, byte[] body) throws Exception {
    String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    if (path.equals("/api/auth/session") && method.equals("POST")) {
      String token = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("token");
      JSONObject account = idTokens.get(token);
      if (account == null) { json(exchange, 401, new JSONObject().put("ok", false).put("error", "Jeton inconnu.")); return; }
      boolean verified = account.getBoolean("verified");
      if (verified) sessions.put(token, account);
      json(exchange, 200, new JSONObject().put("ok", verified).put("needsVerification", !verified));
      return;
    }
    Matcher cookie = Pattern.compile("(?:^|;\\s*)session=([^;]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
    JSONObject account = cookie.find() ? sessions.get(cookie.group(1)) : null;
    if (path.equals("/espace") || path.startsWith("/espace/")) {
      String who = account == null ? "Connecte-toi pour voir ton espace." : "Bonjour " + account.getString("email");
      send(exchange, 200, "text/html; charset=utf-8", ("<!doctype html><title>Mon espace école</title><h1>" + who + "</h1>"
          + "<a href=\"/api/course-resources?file=1&id=r1\">Fiche de révision</a> · <a href=\"/espace/groupes?group=g1\">Ma classe</a>").getBytes(StandardCharsets.UTF_8));
      return;
    }
    if (account == null) { json(exchange, 401, new JSONObject().put("error", "Session expirée. Reconnecte-toi.")); return; }
    String uid = account.getString("uid");
    JSONArray books = library(uid);
    Matcher file = Pattern.compile("/api/library/([^/]+)/file").matcher(path), cover = Pattern.compile("/api/magazines/(\\d+)/cover").matcher(path);
    if (path.equals("/api/library")) {
      json(exchange, 200, new JSONObject().put("books", books));
    } else if (file.matches()) {
      JSONObject book = null;
      for (int i = 0; i < books.length(); i++) if (books.getJSONObject(i).getString("id").equals(file.group(1))) book = books.getJSONObject(i);
      if (book == null) json(exchange, 404, new JSONObject().put("error", "Titre introuvable."));
      else if (book.optBoolean("magazine") && "1".equals(query.get("offline"))) json(exchange, 402, new JSONObject().put("error", "Ce numéro se garde hors ligne après achat (1 €). Il reste lisible en ligne."));
      else send(exchange, 200, "application/pdf", Files.readAllBytes(DATA.resolve("books").resolve(book.getString("id") + ".pdf")));
    } else if (cover.matches()) {
      boolean known = false;
      for (int i = 0; i < books.length(); i++) known |= books.getJSONObject(i).getString("title").endsWith("N° " + cover.group(1));
      if (known) send(exchange, 200, "image/png", Files.readAllBytes(DATA.resolve("cover.png")));
      else json(exchange, 404, new JSONObject().put("error", "Couverture introuvable."));
    } else if (path.equals("/api/my-live-classes")) {
      json(exchange, 200, new JSONObject().put("classes", classes()));
    } else if (path.equals("/api/mobile/alerts")) {
      Instant cursor = Instant.now(), since = query.containsKey("since") ? Instant.parse(query.get("since")) : Instant.EPOCH;
      JSONArray fresh = new JSONArray();
      for (JSONObject event : events) {
        Instant at = Instant.parse(event.getString("publishedAt"));
        if (at.isAfter(since) && !at.isAfter(cursor)) fresh.put(event);
      }
      json(exchange, 200, new JSONObject().put("cursor", cursor.toString()).put("classes", classes()).put("events", fresh));
    } else if (path.startsWith("/api/mobile/push")) {
      String token = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8)).optString("token");
      Set<String> mine = devices.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
      if (path.equals("/api/mobile/push/test")) {
        if (mine.contains(token)) json(exchange, 200, new JSONObject().put("ok", true).put("sent", 1));
        else json(exchange, 400, new JSONObject().put("error", "Cet appareil n’est pas relié à ton compte."));
      } else if (token.isEmpty()) json(exchange, 400, new JSONObject().put("error", "Jeton d’appareil manquant."));
      else if (method.equals("POST")) { mine.add(token); json(exchange, 200, new JSONObject().put("ok", true)); }
      else if (method.equals("DELETE")) { mine.remove(token); json(exchange, 200, new JSONObject().put("ok", true)); }
      else json(exchange, 405, new JSONObject().put("error", "Méthode non prise en charge."));
    } else if (path.equals("/api/course-resources") || path.equals("/api/course-submissions")) {
      JSONObject document = "1".equals(query.get("file")) ? data.getJSONObject("documents").optJSONObject(query.getOrDefault("id", "")) : null;
      if (document == null) { json(exchange, 404, new JSONObject().put("error", "Document introuvable.")); return; }
      String name = document.getString("name");
      exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
      send(exchange, 200, document.getString("type"), Files.readAllBytes(DATA.resolve("documents").resolve(document.getString("file"))));
    } else {
      json(exchange, 404, new JSONObject().put("error", "Introuvable."));
    }
  }

  private static JSONArray library(String uid) throws Exception {
    JSONArray books = data.getJSONObject("library").optJSONArray(uid);
    return books == null ? new JSONArray() : books;
  }

  /** The live classes, each starting its minute offset after this server started. */
  private static JSONArray classes() throws Exception {
    JSONArray out = new JSONArray(), classes = data.getJSONArray("classes");
    for (int i = 0; i < classes.length(); i++) {
      JSONObject item = classes.getJSONObject(i);
      out.put(new JSONObject().put("id", item.getString("id")).put("title", item.getString("title"))
          .put("startsAt", started.plusSeconds(60L * item.getInt("inMinutes")).toString()));
    }
    return out;
  }

  private static String issue(Map<String, JSONObject> tokens, JSONObject account) {
    String token = UUID.randomUUID().toString();
    tokens.put(token, account);
    return token;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    return values;
  }

  private static void failure(HttpExchange exchange, String code) throws Exception {
    json(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", code)));
  }

  private static void json(HttpExchange exchange, int status, JSONObject body) throws Exception {
    send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
  }
}
