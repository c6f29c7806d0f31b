/*
 * Builds the library home screen in code and swaps it with a login screen and a progress screen by
 * rebuilding the root view each time. The book list is redrawn from the books field, the search
 * text and the saved-only filter, and each row offers reading, saving, details and removal.
 * Network and disk work goes through work(), which runs on a single background thread and then
 * returns to the UI thread to redraw home or show an error. The busy and showingLogin flags record
 * which screen is up, and back handling and onResume rely on them.
 */
package org.belrivo.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Home screen: account-saved titles, download status, read, and erase. */
public final class MainActivity extends Activity {
    /**
     * The executor has one thread, so background jobs and cover loads run one at a time in
     * submission order. A cover load can wait behind a download.
     */
    private Session session; private Library library; private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    /**
     * root, rows and status point at views of the screen built most recently; rows is still set
     * after base() has replaced the home screen.
     */
    private LinearLayout root, rows; private TextView status; private List<Book> books = new ArrayList<>(); private String search = ""; private boolean savedOnly, busy, showingLogin;
    /**
     * Raised on each list rebuild, so a cover that finishes loading after a rebuild can tell that
     * it is stale and drop itself.
     */
    private int coverGeneration;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = new Session(this); library = new Library(this, session);
        // Deletes the temporary file left by an earlier online read, since readOnline always
        // reuses this one path.
        new File(getFilesDir(), "online-magazine.pdf").delete();
        if (saved != null) { search = saved.getString("search", ""); savedOnly = saved.getBoolean("saved"); }
        // If the catalog cannot be read, books stays empty and the list shows its "no match"
        // message.
        try { books = library.catalog(); } catch (Exception ignored) {}
        home();
    }

    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putString("search", search); out.putBoolean("saved", savedOnly); }
    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(20) is 55.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    void base() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20),dp(12),dp(20),dp(12)); root.setBackgroundColor(Color.parseColor("#E0EFF9"));
        // Adds the system-bar and cutout insets to the base padding on both API paths, and returns
        // the insets unconsumed.
        root.setOnApplyWindowInsetsListener((v, i) -> { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets s = i.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(dp(20)+s.left, dp(12)+s.top, dp(20)+s.right, dp(12)+s.bottom); } else v.setPadding(dp(20)+i.getSystemWindowInsetLeft(), dp(12)+i.getSystemWindowInsetTop(), dp(20)+i.getSystemWindowInsetRight(), dp(12)+i.getSystemWindowInsetBottom()); return i; });
        setContentView(root); root.requestApplyInsets();
    }
    TextView text(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(Color.parseColor("#364A5E")); t.setPadding(0,dp(5),0,dp(7)); return t; }
    Button button(String s, Runnable r) { Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setOnClickListener(v -> r.run()); return b; }

    /**
     * Opens the given path under the site root in an external viewer.
     */
    void online(String path) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://learning.example" + path))); }

    void home() {
        if (isDestroyed()) return;
        // base() throws away the previous screen, so every home() call redraws everything from the
        // fields.
        showingLogin = false; base(); root.addView(text("Bibliothèque", 26));
        root.addView(text("Les titres conservés restent lisibles sans Internet", 17));
        status = text(session.signedIn() ? "Compte : " + session.email() : "Connecte-toi pour conserver les titres de ton compte.", 13); root.addView(status);
        LinearLayout actions = new LinearLayout(this);
        actions.addView(button(session.signedIn() ? "Actualiser" : "Se connecter", () -> { if (session.signedIn()) refresh(); else loginScreen(); }), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        actions.addView(button("← Mon espace", this::finish), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        root.addView(actions);
        // This local hides the field, which is why the prefilled text comes from this.search.
        EditText search = new EditText(this); search.setSingleLine(true); search.setTextColor(Color.parseColor("#364A5E")); search.setHintTextColor(Color.parseColor("#50687A")); search.setHint("Chercher un titre ou un auteur"); search.setText(this.search); root.addView(search);
        // Each keystroke saves the text into the field and rebuilds the whole list.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence a,int b,int c,int d){}public void onTextChanged(CharSequence a,int b,int c,int d){MainActivity.this.search = a.toString();list();}public void afterTextChanged(Editable a){}});
        CheckBox filter = new CheckBox(this); filter.setTextColor(Color.parseColor("#364A5E")); filter.setText("Titres disponibles hors connexion uniquement"); filter.setChecked(savedOnly); filter.setOnCheckedChangeListener((b,c)->{savedOnly=c;list();}); root.addView(filter);
        root.addView(button("Guide : essayer la lecture hors connexion", () -> { try {open(library.guide().getPath(), "guide", "Guide de prise en main");} catch(Exception e){error(e);} }));
        ScrollView scroll = new ScrollView(this); rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); list();
    }
    private void openOnline(Book book) {
        readOnline(book);
    }

    void list() {
        if (rows == null) return;
        // Raising the generation here makes any pending cover callback from the previous list a
        // no-op.
        coverGeneration++; rows.removeAllViews(); int shown = 0;
        for (Book book : books) {
            // A title counts as saved only when signed in and its file exists. Any failure to
            // resolve the file counts as not saved.
            boolean already; try { already = session.signedIn() && library.file(book).isFile(); } catch (Exception e) { already = false; }
            String q = search.toLowerCase(Locale.ROOT);
            // Case-insensitive substring match on "title author", so an empty search matches every
            // book. For example, "hugo" matches author "Victor Hugo". The saved-only filter also
            // hides titles that are not saved.
            if ((savedOnly && !already) || !(book.title + " " + book.author).toLowerCase(Locale.ROOT).contains(q)) continue;
            shown++;
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setPadding(dp(14),dp(10),dp(14),dp(10)); item.setBackgroundColor(Color.parseColor("#F7FBFE"));
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); margin.bottomMargin=dp(12); rows.addView(item, margin);
            item.addView(text(book.title, 18)); item.addView(text(book.author+(already?"\nDisponible hors connexion":""), 13));
            // Only magazines get a cover and an online-read button.
            if (book.magazine) { addCover(item, book, coverGeneration); item.addView(button("Lire en ligne", () -> openOnline(book))); }
            // already is assigned inside try/catch, so it is not effectively final. The lambda
            // needs this copy.
            boolean readable = already;
            // Saved titles open in the reader. Otherwise a signed-in user starts a download, and a
            // signed-out user goes to login.
            item.addView(button(already ? "Lire · reprendre" : "Conserver pour lire hors connexion", () -> { if(readable) try{open(library.file(book).getPath(), book.id, book.title);}catch(Exception e){error(e);} else if(session.signedIn()) download(book); else loginScreen(); }));
            LinearLayout more = new LinearLayout(this);
            more.addView(button("À propos", () -> new AlertDialog.Builder(this).setTitle(book.title).setMessage(book.credit+"\n\n"+book.license+"\n\n"+book.note).setPositiveButton("Fermer", null).show()));
            // Removal asks first, then redraws the list so the row loses its saved state.
            if(already) more.addView(button("Retirer du téléphone", () -> new AlertDialog.Builder(this).setMessage("Retirer ce titre du téléphone ?").setNegativeButton("Annuler", null).setPositiveButton("Retirer", (d,w)->{try{library.erase(book);list();}catch(Exception e){error(e);}}).show()));
            item.addView(more);
        }
        // The empty message depends on the filter: with saved-only it explains how to save a
        // title.
        if(shown==0) rows.addView(text(savedOnly ? "Aucun titre conservé. Avec Internet, télécharge un titre pour le lire hors ligne." : "Aucun titre correspondant.", 16));
    }

    void addCover(LinearLayout item, Book book, int generation) {
        // The text label sits under the image as a placeholder. It is hidden only once a bitmap
        // arrives, so it stays if loading yields null.
        String number = MagazineCovers.number(book);
        FrameLayout box = new FrameLayout(this);
        item.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, dp(260)));
        TextView label = text(number.isEmpty() ? "IGNIS MAG" : "IGNIS MAG · N° " + number, 22);
        label.setGravity(Gravity.CENTER); box.addView(label, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Couverture de " + book.title + (number.isEmpty() ? "" : " · numéro " + number));
        box.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        jobs.execute(() -> {
            Bitmap cover = MagazineCovers.load(this, number, dp(260));
            if (cover != null) runOnUiThread(() -> {
                // Drops the bitmap if the activity is gone or the list was rebuilt after this load
                // was queued.
                if (isDestroyed() || generation != coverGeneration) return;
                image.setImageBitmap(cover); label.setVisibility(View.GONE);
            });
        });
    }

    /**
     * The reader id joins the account uid and the book id with a colon, which keeps each account's
     * entries apart.
     */
    void open(String path, String id, String title) { startActivity(new Intent(this, ReaderActivity.class).putExtra("path",path).putExtra("id",session.uid()+":"+id).putExtra("title",title)); }
    /**
     * Sets busy and shows a progress screen. status is rebound to this screen's text so progress
     * callbacks write into it.
     */
    void waiting(String s) { busy = true; base(); root.addView(text(s, 22)); root.addView(new ProgressBar(this)); status = text("Merci de patienter…", 15); root.addView(status); }
    interface Work { void run() throws Exception; }
    /**
     * On success, busy is cleared and done runs. On failure, home is redrawn before the error
     * dialog so the dialog sits over the list. Both paths skip UI work once destroyed.
     */
    void work(String message, Work work, Runnable done) {
        waiting(message);
        jobs.execute(() -> { try { work.run(); runOnUiThread(() -> { busy=false; if(!isDestroyed()) done.run(); }); } catch(Exception e){ runOnUiThread(() -> { busy=false; if(!isDestroyed()){home(); error(e);} }); } });
    }
    /**
     * books is replaced on the worker thread, and home() then runs on the UI thread to redraw from
     * the new list.
     */
    void refresh() { work("Actualisation de la bibliothèque", () -> books = library.refresh(), this::home); }
    /**
     * Downloads to the fixed temporary file, then opens it with the temporary flag. The next
     * onCreate deletes that file.
     */
    void readOnline(Book book) { work("Ouverture de « "+book.title+" »", () -> library.downloadTo(book, (a,b)->{}, false, new File(getFilesDir(), "online-magazine.pdf")), () -> { home(); startActivity(new Intent(this, ReaderActivity.class).putExtra("path", new File(getFilesDir(), "online-magazine.pdf").getPath()).putExtra("id", session.uid()+":"+book.id).putExtra("title", book.title).putExtra("temporary", true)); }); }
    /**
     * Skipped while busy or on login, because rows then belongs to a home screen no longer shown.
     */
    @Override protected void onResume() { super.onResume(); if(rows!=null && !busy && !showingLogin) list(); }

    void download(Book book) {
        // a is bytes received and b is the total. With b = 20 MB and a = 5 MB it shows 25 %; when
        // b ≤ 0 it shows whole megabytes. The busy check stops late callbacks from overwriting the
        // redrawn home screen.
        work("Récupération de « "+book.title+" »", () -> library.download(book, (a,b)->runOnUiThread(() -> { if(!isDestroyed() && busy) status.setText(b>0 ? (a*100/b)+" % — garde Internet jusqu’à la fin" : (a/1024/1024)+" Mo récupérés"); })), () -> { home(); Toast.makeText(this, "Titre prêt pour la lecture hors connexion", Toast.LENGTH_LONG).show(); });
    }

    void loginScreen() {
        showingLogin = true; base(); root.addView(text("Se connecter", 26));
        root.addView(text("Utilise l’adresse e-mail et le mot de passe de ton compte existant. Internet est nécessaire pour cette étape.", 16));
        EditText email = new EditText(this); email.setHint("Adresse e-mail"); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setSingleLine(true); root.addView(email);
        EditText password = new EditText(this); password.setHint("Mot de passe"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setSingleLine(true); root.addView(password);
        // The address is trimmed but the password is not. The password field is cleared before the
        // login job starts, and success returns home.
        root.addView(button("Connexion", () -> { String mail=email.getText().toString().trim(), secret=password.getText().toString(); if(mail.isEmpty()||secret.isEmpty()){Toast.makeText(this,"Renseigne ton adresse et ton mot de passe",Toast.LENGTH_SHORT).show(); return;} password.setText(""); work("Connexion sécurisée", () -> session.login(mail, secret), this::home); }));
        root.addView(button("Créer un compte / aide à la connexion", () -> online("/espace"))); root.addView(button("Retour à la bibliothèque", this::home));
    }

    void error(Exception e) {
        // Host and timeout failures get a fixed offline message; other failures use the
        // exception's message.
        String raw = (e instanceof UnknownHostException || e instanceof SocketTimeoutException) ? "Connexion indisponible. Les titres déjà conservés restent lisibles hors connexion." : e.getMessage();
        // A null message, one over 300 characters or one with technical markers is replaced by a
        // generic retry message.
        if (raw == null || raw.length() > 300 || raw.contains("JSONObject") || raw.contains("SSL") || raw.contains("java.")) raw = "Cette opération n’a pas abouti. Vérifie Internet et réessaie.";
        new AlertDialog.Builder(this).setTitle("Impossible de terminer").setMessage(raw).setPositiveButton("OK", null).show();
    }

    /**
     * Back is refused while a job runs and leaves login for home. Otherwise it closes the
     * activity.
     */
    @Override public void onBackPressed() { if(busy) Toast.makeText(this,"Patiente jusqu’à la fin de l’opération",Toast.LENGTH_SHORT).show(); else if(showingLogin) home(); else super.onBackPressed(); }

    /**
     * shutdown() only stops new jobs. A job already running still finishes, and its UI callbacks
     * check isDestroyed.
     */
    @Override protected void onDestroy() { jobs.shutdown(); super.onDestroy(); }
}
