/*
 * Signs a user in with Firebase email and password, keeps a school-site session cookie, and makes
 * HTTPS JSON calls with them. login and ensure both end in establishSchool, which trades the ID
 * token for the cookie. The uid, email and sealed refresh token live in the "session" preferences.
 * The token, cookie and expiry live only in the object, so the first ensure on each new Session
 * refreshes from the stored refresh token.
 */
package org.belrivo.offline;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class Session {
  final Context context; final SharedPreferences prefs; String token = "", cookie = ""; long expires = 0;
  Session(Context c) { context = c.getApplicationContext(); prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE); }
  String uid() { return prefs.getString("uid", ""); }
  String email() { return prefs.getString("email", ""); }
  boolean signedIn() { return !uid().isEmpty(); }

  HttpURLConnection connection(String url) throws Exception {
    // Any non-https URL is refused before a connection opens. Redirects are not followed, so each
    // request reaches only the URL given.
    URL u = new URL(url); if (!"https".equals(u.getProtocol())) throw new IOException("Adresse non sécurisée.");
    HttpURLConnection c = (HttpURLConnection) u.openConnection(); c.setConnectTimeout(20000); c.setReadTimeout(45000);
    c.setInstanceFollowRedirects(false); return c;
  }
  JSONObject json(String url, String method, String body, boolean schoolCookie) throws Exception {
    HttpURLConnection c = connection(url);
    try { c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json");
      if (schoolCookie) { c.setRequestProperty("Cookie", cookie); c.setRequestProperty("Origin", "https://school.example"); }
      if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); try(OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); } }
      // Codes below 400 read the normal stream and others the error stream. With redirects off, a
      // 3xx is read here and then throws below as a non-2xx.
      int code = c.getResponseCode(); String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
      if (code < 200 || code >= 300) throw new IOException(error(text, code));
      return text.isEmpty() ? new JSONObject() : new JSONObject(text); }
    finally { c.disconnect(); }
  }
  /**
   * Caps the body at 8 << 20 = 8,388,608 bytes, checked as each chunk arrives. A null stream reads
   * as an empty string, and the stream is closed either way.
   */
  static String read(InputStream in) throws IOException { if (in == null) return ""; try(in; ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buf = new byte[8192]; int count, total = 0; while ((count = in.read(buf)) != -1) { total += count; if (total > 8 << 20) throw new IOException("Réponse trop volumineuse."); out.write(buf, 0, count); } return out.toString("UTF-8"); } }
  /** An error body that isn't JSON (an HTML or plain-text page) reads as an empty object. */
  static String error(String text, int code) { JSONObject json; try { json = new JSONObject(text); } catch (JSONException e) { json = new JSONObject(); } return error(json, code); }
  /**
   * Takes the message from either a plain "error" string or an "error" object's message, then
   * matches known sign-in codes by substring. Otherwise 401 and 403 give the access-denied text,
   * and an empty message gives a generic text with the code: 500 with no body gives "Service
   * indisponible (500)." Any other message is returned unchanged.
   */
  static String error(JSONObject json, int code) {
    String raw = json.optString("error", ""); JSONObject nested = json.optJSONObject("error"); if (nested != null) raw = nested.optString("message");
    if (raw.contains("INVALID_LOGIN") || raw.contains("INVALID_PASSWORD") || raw.contains("EMAIL_NOT_FOUND")) return "Adresse e-mail ou mot de passe incorrect.";
    if (raw.contains("TOO_MANY")) return "Trop de tentatives. Réessaie plus tard.";
    if (raw.contains("USER_DISABLED")) return "Ce compte est désactivé.";
    if (raw.contains("API_KEY") || raw.contains("BLOCKED")) return "La configuration de connexion doit être vérifiée.";
    return code == 401 || code == 403 ? "Accès refusé. Vérifie ton compte et tes droits sur le site." : raw.isEmpty() ? "Service indisponible (" + code + ")." : raw;
  }
  void login(String email, String password) throws Exception {
    JSONObject r = json("https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key=YOUR_FIREBASE_API_KEY", "POST", new JSONObject().put("email", email).put("password", password).put("returnSecureToken", true).toString(), false);
    // establishSchool runs before anything is saved, so if the school session fails, the
    // preferences stay as they were.
    token = r.getString("idToken"); String uid = r.getString("localId"); establishSchool();
    prefs.edit().putString("uid", uid).putString("email", r.getString("email")).putString("refresh", Vault.seal(r.getString("refreshToken"))).commit();
    // 3,500,000 ms is about 58 minutes, just under an hour, so ensure refreshes before the ID
    // token runs out.
    expires = System.currentTimeMillis() + 3500000;
  }
  void establishSchool() throws Exception {
    // The cookie is cleared first so this request is sent with an empty Cookie header, not a stale
    // session. The new value comes from SchoolSession.authenticatedCookie, using the reply flags
    // and the token.
    cookie = ""; JSONObject r = json("https://school.example/api/auth/session", "POST", new JSONObject().put("token", token).toString(), true);
    cookie = SchoolSession.authenticatedCookie(r.optBoolean("ok", false), r.optBoolean("needsVerification", false), token);
  }
  void ensure() throws Exception {
    if (!signedIn()) throw new IOException("Connecte-toi pour récupérer les livres.");
    if (System.currentTimeMillis() < expires && !token.isEmpty() && !cookie.isEmpty()) return;
    JSONObject r = null; HttpURLConnection c = connection("https://securetoken.googleapis.com/v1/token?key=YOUR_FIREBASE_API_KEY");
    try { c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      String form = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(Vault.open(prefs.getString("refresh", "")), "UTF-8");
      try(OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
      if (c.getResponseCode() != 200) throw new IOException("Reconnecte-toi pour actualiser ton accès."); r = new JSONObject(read(c.getInputStream())); }
    finally { c.disconnect(); }
    // The refreshed token must belong to the stored uid. If the refresh token now maps to another
    // account, this throws instead of mixing accounts.
    if (!uid().equals(r.getString("user_id"))) throw new IOException("Le compte a changé. Reconnecte-toi.");
    token = r.getString("id_token"); establishSchool(); prefs.edit().putString("refresh", Vault.seal(r.getString("refresh_token"))).commit(); expires = System.currentTimeMillis() + 3500000;
  }
  /**
   * Clearing the stored uid makes signedIn false, so ensure refuses until the next login.
   */
  void logout() { prefs.edit().clear().commit(); token = ""; cookie = ""; expires = 0; }
}
