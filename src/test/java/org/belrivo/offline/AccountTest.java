package org.belrivo.offline;

import static org.belrivo.offline.AppHost.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private static MainActivity login(String email, String password) throws Exception {
    start();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = main.getWindow().getDecorView();
    click(root, "Se connecter");
    // The login screen: title, text, then the e-mail and password fields.
    ViewGroup screen = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    ((EditText) screen.getChildAt(2)).setText(email);
    ((EditText) screen.getChildAt(3)).setText(password);
    click(root, "Connexion");
    return main;
  }

  @Test public void rightPasswordSignsInWithASealedRefreshToken() throws Exception {
    MainActivity main = login(EMAIL, PASSWORD);
    await(() -> texts(main.getWindow().getDecorView()).contains("Compte : " + EMAIL));
    String stored = main.getSharedPreferences("session", 0).getString("refresh", "");
    String plain = Vault.open(stored);
    assertTrue(plain.length() > 20 && !stored.contains(plain));
    // A new Session holds no token: its first ensure() renews access through the refresh grant.
    Session fresh = new Session(main);
    fresh.ensure();
    assertTrue(fresh.cookie.startsWith("session=") && !fresh.token.isEmpty());
    assertNotEquals(stored, main.getSharedPreferences("session", 0).getString("refresh", ""));
  }

  @Test public void wrongPasswordShowsTheServersMessage() throws Exception {
    MainActivity main = login(EMAIL, "faux");
    await(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals("Adresse e-mail ou mot de passe incorrect.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    assertFalse(new Session(main).signedIn());
  }

  @Test public void emptyFieldSendsNothing() throws Exception {
    MainActivity main = login(EMAIL, "");
    assertEquals("Renseigne ton adresse et ton mot de passe", ShadowToast.getTextOfLatestToast());
    assertTrue(texts(main.getWindow().getDecorView()).contains("Se connecter"));
  }

  @Test public void unverifiedAccountStaysSignedOut() throws Exception {
    Context context = start();
    try { new Session(context).login("nouveau@belrivo.example", "bienvenue2026"); fail(); }
    catch (Exception e) { assertTrue(e.getMessage().contains("Confirme")); }
    assertFalse(new Session(context).signedIn());
  }
}
