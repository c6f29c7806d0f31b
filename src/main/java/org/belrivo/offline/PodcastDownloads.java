package org.belrivo.offline;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/** The account's downloaded podcasts: an index podcasts.json keyed by id, each file beside it. */
final class PodcastDownloads {
    private final Library library;
    PodcastDownloads(Context context, Session session) { library = new Library(context, session); }
    JSONObject find(String id) throws Exception {
        File index = new File(library.dir(), "podcasts.json");
        return index.isFile() ? new JSONObject(Session.read(new FileInputStream(index))).optJSONObject(id) : null;
    }
    /** Complete, and its file holds the item's byte count. */
    boolean ready(JSONObject item) throws Exception {
        File file = file(item.optString("id"));
        return item.optBoolean("complete") && file.isFile() && file.length() == item.optLong("bytes", -1);
    }
    File file(String id) throws Exception { return new File(library.dir(), "podcast-" + id); }
}
