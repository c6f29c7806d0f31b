package org.belrivo.offline;

import static org.belrivo.offline.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
  private MainActivity refreshed() throws Exception {
    signIn();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Refresh runs in the background; seeing Atlas des vents shows the catalog has arrived and
    // been drawn.
    click(main.getWindow().getDecorView(), "Actualiser");
    await(() -> texts(main.getWindow().getDecorView()).contains("Atlas des vents"));
    return main;
  }

  private static String dialogText() {
    // Message text of the most recent dialog, used for the About box and for the refusal dialog.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  @Test public void refreshListsTitlesKeptAcrossRestartAndFilters() throws Exception {
    refreshed();
    // A new screen reads the saved catalog on the UI thread, with no network call.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    String shown = texts(main.getWindow().getDecorView());
    assertTrue(shown, shown.contains("Contes du lac") && shown.contains("Atlas des vents") && shown.contains("Ignis Mag N° 12"));
    // The search box is the first EditText; DURET matches Contes du lac through its author Maëlle
    // Duret while atlas matches a title, so the filter ignores case and looks at author as well as
    // title.
    find(main.getWindow().getDecorView(), EditText.class, null).setText("DURET");
    shown = texts(main.getWindow().getDecorView());
    assertTrue(shown.contains("Contes du lac") && !shown.contains("Atlas des vents"));
    find(main.getWindow().getDecorView(), EditText.class, null).setText("atlas");
    assertTrue(texts(main.getWindow().getDecorView()).contains("Atlas des vents"));
    // Nothing has been kept in this test, so the offline-only view is empty.
    find(main.getWindow().getDecorView(), CheckBox.class, "hors connexion").setChecked(true);
    assertTrue(texts(main.getWindow().getDecorView()).contains("Aucun titre conservé"));
  }

  @Test public void keepReadAboutAndErase() throws Exception {
    MainActivity main = refreshed();
    // find returns the first keep button in tree order, the one on the Contes du lac row.
    click(main.getWindow().getDecorView(), "Conserver pour lire hors connexion");
    // The row's button label changes once the download has finished.
    await(() -> texts(main.getWindow().getDecorView()).contains("Lire · reprendre"));
    // The kept file is the book id plus .pdf, in the account's library folder.
    File kept = new File(new Library(main, new Session(main)).dir(), "contes-du-lac.pdf");
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/books/contes-du-lac.pdf")), Files.readAllBytes(kept.toPath()));
    find(main.getWindow().getDecorView(), CheckBox.class, "hors connexion").setChecked(true);
    String shown = texts(main.getWindow().getDecorView());
    assertTrue(shown.contains("Contes du lac") && !shown.contains("Atlas des vents"));

    click(main.getWindow().getDecorView(), "Lire · reprendre");
    Intent reader = shadowOf(main).getNextStartedActivity();
    assertEquals(kept.getPath(), reader.getStringExtra("path"));
    // The reader id is the account id, a colon, then the book id.
    assertEquals(UID + ":contes-du-lac", reader.getStringExtra("id"));
    click(main.getWindow().getDecorView(), "À propos");
    assertTrue(dialogText().contains("Texte : Maëlle Duret"));
    click(main.getWindow().getDecorView(), "Retirer du téléphone");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> texts(main.getWindow().getDecorView()).contains("Aucun titre conservé"));
    assertFalse(kept.exists());
  }

  @Test public void brokenDownloadKeepsNothing() throws Exception {
    Session session = signIn();
    Library library = new Library(session.context, session);
    // download needs only the book id.
    Book book = new Book(new JSONObject().put("id", "atlas-des-vents"));
    try {
      // The progress callback throws, standing in for a connection cut mid-download; the same
      // exception must reach the caller and the library folder must be left empty, with no partial
      // file.
      library.download(book, (received, total) -> { throw new IllegalStateException("connexion coupée"); });
      fail();
    } catch (IllegalStateException expected) { }
    assertEquals("[]", Arrays.toString(library.dir().list()));
    // An id the server doesn't know fails with the server's French message passed through as is.
    try { library.download(new Book(new JSONObject().put("id", "inconnu")), (a, b) -> { }); fail(); }
    catch (Exception e) { assertEquals("Titre introuvable.", e.getMessage()); }
  }

  @Test public void guideOpensInReader() throws Exception {
    // No signIn: the guide opens without an account, from a non-empty file.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(main.getWindow().getDecorView(), "Guide");
    Intent reader = shadowOf(main).getNextStartedActivity();
    assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
    assertTrue(new File(reader.getStringExtra("path")).length() > 0);
  }

  @Test public void magazineCoverOnlineReadingAndPaidOfflineCopy() throws Exception {
    MainActivity main = refreshed();
    ImageView cover = find(main.getWindow().getDecorView(), ImageView.class, null);
    // The cover's content description joins the title and the issue number.
    assertEquals("Couverture de Ignis Mag N° 12 · numéro 12", cover.getContentDescription());
    // The cover image arrives in the background.
    await(() -> cover.getDrawable() != null);

    click(main.getWindow().getDecorView(), "Lire en ligne");
    await(() -> shadowOf(main).peekNextStartedActivity() != null);
    Intent reader = shadowOf(main).getNextStartedActivity();
    // Online reading hands the reader a temporary copy whose bytes equal the server's file.
    assertTrue(reader.getBooleanExtra("temporary", false));
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/books/ignis-12.pdf")), Files.readAllBytes(Paths.get(reader.getStringExtra("path"))));
    // The phone is online: its network has Internet access.
    ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
    // Internet access is set on the active network before the reader opens, so its page label
    // reads lecture en ligne, page 1 of 4.
    NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
    ReaderActivity online = Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
    await(() -> texts(online.getWindow().getDecorView()).contains("Page 1 / 4 · lecture en ligne"));

    // The magazine is the third row: its keep button is refused by the server, as for an unpaid account.
    java.util.ArrayList<android.view.View> keep = new java.util.ArrayList<>();
    main.getWindow().getDecorView().findViewsWithText(keep, "Conserver pour lire hors connexion", android.view.View.FIND_VIEWS_WITH_TEXT);
    keep.get(2).performClick();
    await(() -> ShadowDialog.getLatestDialog() != null);
    // The server's refusal is shown as a dialog mentioning purchase, and no magazine file is left
    // behind.
    assertTrue(dialogText(), dialogText().contains("après achat"));
    assertFalse(new File(new Library(main, new Session(main)).dir(), "ignis-12.pdf").exists());
  }
}
