package org.belrivo.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Magazine covers, kept in the cache once seen so they show offline. */
final class MagazineCovers {
    private MagazineCovers() { }
    /** "Ignis Mag N° 12" gives "12"; "" when the title has no number. */
    static String number(Book book) { Matcher m = Pattern.compile("N°\\s*(\\d+)").matcher(book.title); return m.find() ? m.group(1) : ""; }
    /** Decoded to about the given height; null without a number or when it can't be had. */
    static Bitmap load(Context context, String number, int height) {
        if (number.isEmpty()) return null;
        try {
            File cached = new File(context.getCacheDir(), "cover-" + number);
            if (!cached.isFile()) {
                Session session = new Session(context); session.ensure();
                HttpURLConnection c = session.connection("https://school.example/api/magazines/" + number + "/cover");
                try { c.setRequestProperty("Cookie", session.cookie); if (c.getResponseCode() != 200) return null; Library.write(cached, c.getInputStream().readAllBytes()); }
                finally { c.disconnect(); }
            }
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cached.getPath(), options);
            int scale = 1; while (options.outHeight / (scale * 2) >= height) scale *= 2;
            options = new BitmapFactory.Options(); options.inSampleSize = scale;
            return BitmapFactory.decodeFile(cached.getPath(), options);
        } catch (Exception e) { return null; }
    }
}
