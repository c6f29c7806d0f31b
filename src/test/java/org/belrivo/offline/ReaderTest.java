/*
 * Opens the bundled three-page guide in the reader and checks paging by buttons, by the page
 * view's listener and through the Page… dialog, the zoom range saved in instance state, and that a
 * reopened guide returns to its last page. open waits for the page label because pages are drawn
 * after setup; jump types into the dialog's first EditText and confirms.
 */
package org.belrivo.offline;

import static org.belrivo.offline.AppHost.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
  private static ActivityController<ReaderActivity> open(Context context) throws Exception {
    // The id has an empty account part before the colon, as no account is needed for the guide.
    Intent intent = new Intent(context, ReaderActivity.class).putExtra("path", new Library(context, new Session(context)).guide().getPath())
        .putExtra("id", ":guide").putExtra("title", "Guide de prise en main");
    ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    await(() -> shown(reader).contains("Page "));
    return reader;
  }

  private static String shown(ActivityController<ReaderActivity> reader) { return texts(reader.get().getWindow().getDecorView()); }

  private static void jump(ActivityController<ReaderActivity> reader, String page) {
    click(reader.get().getWindow().getDecorView(), "Page…");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    find(dialog.getWindow().getDecorView(), EditText.class, null).setText(page);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  @Test public void pagesJumpsZoomsAndReopensOnTheSamePage() throws Exception {
    Context context = start();
    ActivityController<ReaderActivity> reader = open(context);
    View root = reader.get().getWindow().getDecorView();
    assertTrue(shown(reader).contains("Page 1 / 3 · hors connexion"));
    click(root, "›");
    await(() -> shown(reader).contains("Page 2 / 3"));
    click(root, "‹");
    await(() -> shown(reader).contains("Page 1 / 3"));
    PdfGestureView view = find(root, PdfGestureView.class, null);
    // Calls the page listener directly with index 1, as a swipe would, and page 2 is then shown,
    // so the index counts from zero.
    view.listener.page(1);
    await(() -> shown(reader).contains("Page 2 / 3"));
    // An empty page number leaves the current page as it was.
    jump(reader, "");
    await(() -> shown(reader).contains("Page 2 / 3"));
    jump(reader, "3");
    await(() -> shown(reader).contains("Page 3 / 3"));

    // Six steps up stop at a zoom of 5 and six steps down at 1, so zoom is held within that range.
    for (int i = 0; i < 6; i++) click(root, "+");
    Bundle state = new Bundle();
    reader.saveInstanceState(state);
    assertEquals(5f, state.getFloat("zoom"), 0f);
    for (int i = 0; i < 6; i++) click(root, "−");
    reader.saveInstanceState(state);
    assertEquals(1f, state.getFloat("zoom"), 0f);
    reader.pause().stop().destroy();

    // Reopening after destroy lands on page 3, so the last page is kept beyond the activity
    // instance.
    assertTrue(shown(open(context)).contains("Page 3 / 3"));
  }
}
