/*
 * Plays a podcast in a VideoView, either from a downloaded file for the signed-in account or from
 * a site URL passed in the intent. onCreate picks the source and checks it; any check failure
 * closes the screen before the player exists. The position field carries the playback point across
 * pause, prepare and saved state, so playback resumes where it stopped. Audio streams send a
 * bearer token from the intent as a request header.
 */
package org.belrivo.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Plays a podcast from a downloaded file or streams it from the site's podcast endpoints. */
public final class PodcastPlayerActivity extends AppActivity {
    private VideoView player;
    /**
     * Playback point in milliseconds. onPause sets it and the prepared listener seeks to it.
     */
    private int position;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); current = "podcast-player"; screen(getIntent().getStringExtra("title"));
        Uri uri;
        // The presence of offlineId selects local playback; the url extra is used only otherwise.
        boolean local = getIntent().hasExtra("offlineId"), audio = getIntent().getBooleanExtra("audio", false);
        try {
            if (local) {
                PodcastDownloads store = new PodcastDownloads(this, session);
                String id = getIntent().getStringExtra("offlineId"); JSONObject item = store.find(id);
                // A missing, unready or signed-out download is thrown as an IOException, and the
                // catch below closes the activity.
                if (!session.signedIn() || item == null || !store.ready(item)) throw new IOException();
                uri = Uri.fromFile(store.file(id));
            } else {
                uri = Uri.parse(getIntent().getStringExtra("url"));
                String path = uri.getPath();
                // The URL must be https, on the site's host and without user info. Audio paths
                // need a 36-character hex-and-dash id; video paths need a lowercase slug of 1 to
                // 80 characters.
                if (!"https".equals(uri.getScheme()) || !Uri.parse("https://learning.example").getHost().equals(uri.getHost()) ||
                        uri.getUserInfo() != null || path == null || (audio ? !path.matches("/api/podcasts/[a-f0-9-]{36}/file") :
                        !path.matches("/api/podcast-videos/[a-z0-9-]{1,80}/file"))) throw new IOException();
            }
        } catch (Exception e) { finish(); return; }
        player = new VideoView(this); MediaController controls = new MediaController(this); controls.setAnchorView(player); player.setMediaController(controls);
        // Audio gets a shorter view than video, since it only needs room for the controls.
        body.addView(player, new LinearLayout.LayoutParams(MATCH_PARENT, dp(audio ? 160 : 300)));
        body.addView(paragraph(local ? "Lecture hors ligne · aucun accès Internet nécessaire." : "Lecture en ligne · utilise les commandes pour mettre en pause ou avancer."));
        body.addView(button("Reprendre la lecture", () -> player.start()));
        body.addView(button("Mettre en pause", () -> player.pause()));
        // Clears the loading text, seeks to any kept position, then starts playing.
        player.setOnPreparedListener(p -> { message.setText(""); if (position > 0) player.seekTo(position); player.start(); });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // only this message appears.
        player.setOnErrorListener((p, a, b) -> { message.setText(local ? "Lecture impossible. Vérifie que le fichier est complet et compatible avec ton téléphone." : "Lecture indisponible. Vérifie Internet puis reviens à la liste pour réessayer."); return true; });
        message.setText("Chargement du podcast…");
        // Restored before setVideoURI, so the first prepare already seeks to it.
        if (saved != null) position = saved.getInt("position", 0);
        // Only audio requests carry the Authorization header built from the token extra.
        if (audio) { Map<String,String> headers = new HashMap<>(); headers.put("Authorization", "Bearer " + getIntent().getStringExtra("token")); player.setVideoURI(uri, headers); }
        else player.setVideoURI(uri);
    }
    /**
     * Saves the field rather than querying the player, and only if the player was built.
     */
    @Override protected void onSaveInstanceState(Bundle out) { if (player != null) out.putInt("position", position); super.onSaveInstanceState(out); }
    /**
     * Keeps the position in the field, so a later prepare can resume from it. The saved state
     * takes it from here too: it is saved after onStop, when the view may have released its player.
     */
    @Override protected void onPause() { if (player != null) { position = player.getCurrentPosition(); player.pause(); } super.onPause(); }
    /**
     * Releases the player's media resources. The null check covers the case where onCreate
     * finished early.
     */
    @Override protected void onDestroy() { if (player != null) player.stopPlayback(); super.onDestroy(); }
    /**
     * Back closes this player.
     */
    @Override protected void back() { finish(); }
}
