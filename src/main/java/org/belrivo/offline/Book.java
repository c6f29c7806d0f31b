package org.belrivo.offline;

import org.json.JSONObject;

/** One title of the account's catalog; magazine is true for an issue of the magazine. */
final class Book {
    final String id, title, author, credit, license, note; final boolean magazine;
    Book(JSONObject entry) {
        id = entry.optString("id"); title = entry.optString("title"); author = entry.optString("author");
        credit = entry.optString("credit"); license = entry.optString("license"); note = entry.optString("note"); magazine = entry.optBoolean("magazine");
    }
}
