package org.belrivo.offline;

import static org.belrivo.offline.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SchoolTest {
  private static WebResourceRequest link(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void schoolSpaceLoadsWithTheSessionCookie() throws Exception {
    Context context = signIn().context;
    WebContentActivity web = Robolectric.buildActivity(WebContentActivity.class,
        new Intent(context, WebContentActivity.class).putExtra("path", "/espace").putExtra("title", "Mon espace école")).setup().get();
    WebView view = find(web.root, WebView.class, null);
    // The page URL is the school origin plus the path, and it is loaded after background work,
    // hence the wait.
    await(() -> "https://school.example/espace".equals(shadowOf(view).getLastLoadedUrl()));
    // By then a session cookie is set for the school origin.
    assertTrue(CookieManager.getInstance().getCookie("https://school.example").startsWith("session="));

    WebViewClient client = shadowOf(view).getWebViewClient();
    // false keeps school pages in the WebView; a course-resources file link is taken over and
    // opens the document screen; a page on another host goes out through ACTION_VIEW.
    assertFalse(client.shouldOverrideUrlLoading(view, link("https://school.example/espace/groupes?group=g1")));
    assertTrue(client.shouldOverrideUrlLoading(view, link("https://school.example/api/course-resources?file=1&id=r1")));
    Intent document = shadowOf(web).getNextStartedActivity();
    assertEquals(SchoolDocumentActivity.class.getName(), document.getComponent().getClassName());
    assertTrue(client.shouldOverrideUrlLoading(view, link("https://autre.example/page")));
    assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
  }

  private static SchoolDocumentActivity document(Context context, String url) {
    return Robolectric.buildActivity(SchoolDocumentActivity.class, new Intent(context, SchoolDocumentActivity.class).putExtra("url", url)).setup().get();
  }

  @Test public void courseDocumentsAreFetchedNamedAndSaved() throws Exception {
    Context context = signIn().context;
    // Once the PDF is fetched, its file name from the server and a button to read it are shown.
    SchoolDocumentActivity pdf = document(context, "https://school.example/api/course-resources?file=1&id=r1");
    await(() -> texts(pdf.root).contains("Lire le PDF"));
    assertTrue(texts(pdf.root).contains("Fiche de révision.pdf"));
    click(pdf.root, "Enregistrer le document");
    // Saving asks the system picker with ACTION_CREATE_DOCUMENT; the test answers with a content
    // URI whose output stream it captures.
    Intent pick = shadowOf(pdf).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
    Uri target = Uri.parse("content://documents/fiche.pdf");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(context.getContentResolver()).registerOutputStream(target, saved);
    shadowOf(pdf).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(target));
    await(() -> pdf.message.getText().toString().equals("Document enregistré."));
    // The saved bytes must equal the server's file exactly.
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/documents/fiche-revision.pdf")), saved.toByteArray());

    // The submissions endpoint works too, and an image document is shown in an ImageView.
    SchoolDocumentActivity image = document(context, "https://school.example/api/course-submissions?id=r2&file=1");
    await(() -> texts(image.root).contains("Schéma du cœur.png"));
    assertNotNull(find(image.root, ImageView.class, null));
    // A link off the school origin closes the screen at once.
    assertTrue(document(context, "https://autre.example/api/course-resources?file=1&id=r1").isFinishing());
  }

  @Test public void podcastPlaysCheckedStreamsAndCompleteDownloads() throws Exception {
    Context context = signIn().context;
    String stream = "https://learning.example/api/podcast-videos/volcans-2/file";
    // A stream on another host, or with .. in its path, closes the player at once.
    assertTrue(podcast(context, new Intent().putExtra("url", stream.replace("learning.example", "autre.example"))).isFinishing());
    assertTrue(podcast(context, new Intent().putExtra("url", stream.replace("/file", "/file/../secret"))).isFinishing());
    ActivityController<PodcastPlayerActivity> online = Robolectric.buildActivity(PodcastPlayerActivity.class, new Intent(context, PodcastPlayerActivity.class).putExtra("url", stream)).setup();
    VideoView video = find(online.get().root, VideoView.class, null);
    // An accepted stream plays straight from its URL.
    assertEquals(stream, shadowOf(video).getVideoURIString());
    // Turning the phone: state is saved after stop, once the view has released its player and reads 0.
    video.seekTo(5000); online.pause().stop(); video.seekTo(0);
    Bundle state = new Bundle(); online.saveInstanceState(state);
    VideoView turned = find(Robolectric.buildActivity(PodcastPlayerActivity.class, online.getIntent()).setup(state).get().root, VideoView.class, null);
    // Preparing is triggered by hand; the restored player then seeks to the saved 5000 ms.
    shadowOf(turned).getOnPreparedListener().onPrepared(null);
    assertEquals(5000, turned.getCurrentPosition());

    File dir = new Library(context, new Session(context)).dir();
    Library.write(new File(dir, "podcast-p1"), new byte[] { 1, 2, 3 });
    // An offline podcast is a podcast-<id> file plus its entry in podcasts.json; while complete is
    // false the player refuses it and closes.
    JSONObject item = new JSONObject().put("id", "p1").put("bytes", 3).put("complete", false);
    Library.write(new File(dir, "podcasts.json"), new JSONObject().put("p1", item).toString().getBytes());
    assertTrue(podcast(context, new Intent().putExtra("offlineId", "p1")).isFinishing());
    Library.write(new File(dir, "podcasts.json"), new JSONObject().put("p1", item.put("complete", true)).toString().getBytes());
    // Marked complete, the same entry plays from the local file's URI.
    PodcastPlayerActivity local = podcast(context, new Intent().putExtra("offlineId", "p1"));
    assertFalse(local.isFinishing());
    assertEquals(Uri.fromFile(new File(dir, "podcast-p1")).toString(), shadowOf(find(local.root, VideoView.class, null)).getVideoURIString());
  }

  private static PodcastPlayerActivity podcast(Context context, Intent intent) {
    return Robolectric.buildActivity(PodcastPlayerActivity.class, intent.setClass(context, PodcastPlayerActivity.class).putExtra("title", "Podcast")).setup().get();
  }
}
