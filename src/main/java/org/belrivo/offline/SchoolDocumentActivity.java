/*
 * Downloads one course document for the signed-in session into a uniquely named file, then
 * displays it. The link must pass SchoolCourseRules.documentUrl first, and async runs the download
 * before calling show. The download sets mime and name from the response headers, and both show
 * and the save flow read them. PDFs open in ReaderActivity, JPEG and PNG images are shown
 * downscaled, and any type can be copied to a location chosen through the system document picker.
 */
package org.belrivo.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SchoolDocumentActivity extends AppActivity {
    /**
     * Set by the download and read afterwards by show and onActivityResult.
     */
    private File file;
    /**
     * Defaults kept when the response sends no usable Content-Disposition or Content-Type.
     */
    private String name = "document";
    private String mime = "application/octet-stream";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        current = "course-document";
        screen("Document du cours");
        String raw = getIntent().getStringExtra("url");
        // A missing or rejected link closes the screen before any request is made.
        if (!SchoolCourseRules.documentUrl("https://school.example", raw)) {
            finish();
            return;
        }
        async("Récupération du document…", () -> {
            session.ensure();
            // A random UUID suffix keeps each download from overwriting an earlier one.
            file = new File(new Library(this, session).dir(), "course-document-" + UUID.randomUUID());
            HttpURLConnection connection = session.connection(raw);
            try {
                connection.setRequestProperty("Cookie", session.cookie);
                if (connection.getResponseCode() != 200) throw new IOException("Document inaccessible pour ce compte.");
                String type = connection.getContentType();
                // Parameters after ";" are dropped, so "application/pdf; charset=x" becomes
                // "application/pdf".
                mime = type == null ? mime : type.split(";")[0];
                String disposition = connection.getHeaderField("Content-Disposition");
                // The encoded filename* form is preferred. 17 is the length of its marker,
                // everything after the marker is URL-decoded, and slashes and backslashes become
                // underscores so the name holds no path separators.
                if (disposition != null && disposition.contains("filename*=UTF-8''")) {
                    int start = disposition.indexOf("filename*=UTF-8''") + 17;
                    name = URLDecoder.decode(disposition.substring(start), "UTF-8").replace('/', '_').replace('\\', '_');
                } else if (disposition != null) {
                    // Otherwise the first quoted filename is used, with the same separator
                    // replacement.
                    Matcher matcher = Pattern.compile("filename=\"([^\"]+)\"").matcher(disposition);
                    if (matcher.find()) name = matcher.group(1).replace('/', '_').replace('\\', '_');
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[32768];
                    int size;
                    while ((size = input.read(chunk)) != -1) {
                        // The size is checked before each write against 10 × 1024 × 1024 =
                        // 10,485,760 bytes. Going over throws before the file is written.
                        if (output.size() + size > 10 * 1024 * 1024) throw new IOException("Document trop volumineux.");
                        output.write(chunk, 0, size);
                    }
                    // The file is written only after the whole body has been read, so an
                    // interrupted or oversized download leaves no file.
                    Library.write(file, output.toByteArray());
                }
            } finally {
                connection.disconnect();
            }
        }, this::show);
    }

    private void show() {
        body.addView(text(name, 22));
        if (mime.equals("application/pdf")) {
            // The reader id combines the user id and the unique file name, so the remembered page
            // belongs to this user and this download.
            body.addView(button("Lire le PDF", () -> startActivity(new Intent(this, ReaderActivity.class)
                    .putExtra("path", file.getPath())
                    .putExtra("id", session.uid() + ":course:" + file.getName())
                    .putExtra("title", name))));
        } else if (mime.equals("image/jpeg") || mime.equals("image/png")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            int scale = 1;
            while (bounds.outWidth / scale > 1800 || bounds.outHeight / scale > 2500) scale *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            ImageView view = new ImageView(this);
            view.setAdjustViewBounds(true);
            view.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
            body.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        // Request code 82 is the one onActivityResult checks for.
        body.addView(button("Enregistrer le document", () -> startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime).putExtra(Intent.EXTRA_TITLE, name), 82)));
        body.addView(paragraph("Les documents Office peuvent être ouverts avec une application compatible après leur enregistrement."));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker and results that carry no URI.
        if (requestCode != 82 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        async("Enregistrement du document…", () -> {
            // Copies the downloaded file to the chosen URI in 32 KiB chunks.
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = getContentResolver().openOutputStream(target)) {
                if (output == null) throw new IOException("Impossible d’enregistrer le document.");
                byte[] chunk = new byte[32768];
                int size;
                while ((size = input.read(chunk)) != -1) output.write(chunk, 0, size);
            }
        }, () -> {
            // The view intent grants read access to the saved URI. If no app handles the type, an
            // error is shown instead.
            body.addView(button("Ouvrir le document enregistré", () -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(target, mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (ActivityNotFoundException exception) {
                    error(new IOException("Installe une application compatible avec ce format pour le lire."));
                }
            }));
            message.setText("Document enregistré.");
        });
    }

    @Override
    protected void back() {
        finish();
    }
}
