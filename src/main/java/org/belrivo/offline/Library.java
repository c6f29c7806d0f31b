package org.belrivo.offline;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in account's folder: kept titles, the saved catalog, live classes, podcasts and course
 * documents, so another account on the phone sees none of them.
 */
final class Library {
    interface Progress { void update(long received, long total); }
    private final Context context; private final Session session;
    Library(Context context, Session session) { this.context = context.getApplicationContext(); this.session = session; }

    File dir() throws IOException {
        if (!session.signedIn()) throw new IOException("Connecte-toi pour retrouver tes titres.");
        File dir = new File(context.getFilesDir(), "library/" + session.uid());
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Espace de stockage indisponible.");
        return dir;
    }
    /** The titles saved by the last refresh; no network. */
    List<Book> catalog() throws Exception {
        File saved = new File(dir(), "catalog.json");
        return saved.isFile() ? books(new JSONObject(Session.read(new FileInputStream(saved)))) : new ArrayList<>();
    }
    List<Book> refresh() throws Exception {
        session.ensure(); JSONObject answer = session.json("https://school.example/api/library", "GET", null, true);
        List<Book> books = books(answer); write(new File(dir(), "catalog.json"), answer.toString().getBytes(StandardCharsets.UTF_8)); return books;
    }
    private static List<Book> books(JSONObject catalog) throws Exception {
        List<Book> books = new ArrayList<>(); JSONArray list = catalog.optJSONArray("books");
        for (int i = 0; list != null && i < list.length(); i++) books.add(new Book(list.getJSONObject(i)));
        return books;
    }
    File file(Book book) throws IOException { return new File(dir(), book.id + ".pdf"); }
    void erase(Book book) throws IOException { file(book).delete(); }
    /** The guide needs no account: it is copied once from the app's assets. */
    File guide() throws IOException {
        File guide = new File(context.getFilesDir(), "guide.pdf");
        if (!guide.isFile()) try (InputStream in = context.getAssets().open("guide.pdf")) { write(guide, in.readAllBytes()); }
        return guide;
    }
    void download(Book book, Progress progress) throws Exception { downloadTo(book, progress, true, file(book)); }
    /** The body goes to target + ".part" and becomes target only once complete. */
    void downloadTo(Book book, Progress progress, boolean offline, File target) throws Exception {
        session.ensure();
        HttpURLConnection c = session.connection("https://school.example/api/library/" + Uri.encode(book.id) + "/file?offline=" + (offline ? 1 : 0));
        File part = new File(target.getPath() + ".part");
        try {
            c.setRequestProperty("Cookie", session.cookie); int code = c.getResponseCode();
            if (code != 200) throw new IOException(Session.error(Session.read(c.getErrorStream()), code));
            long total = c.getContentLengthLong(), received = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[32768]; int count;
                while ((count = in.read(buf)) != -1) { out.write(buf, 0, count); received += count; progress.update(received, total); }
            }
            if (total >= 0 && received != total) throw new IOException("Téléchargement interrompu. Réessaie avec Internet.");
            if (!part.renameTo(target)) throw new IOException("Impossible d’enregistrer le titre.");
        } finally { part.delete(); c.disconnect(); }
    }
    static void write(File file, byte[] data) throws IOException { try (OutputStream out = new FileOutputStream(file)) { out.write(data); } }
}
