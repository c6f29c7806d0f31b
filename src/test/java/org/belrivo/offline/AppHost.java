package org.belrivo.offline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.belrivo.offline.stubs.AndroidKeyStoreStub;
import org.belrivo.offline.stubs.StubServer;

/** Test helpers: the stand-ins started as on a phone, an account signed in, views found by text. */
final class AppHost {
  /**
   * The fixed account signIn logs in with; UID is the id the tests expect in the server's device
   * list and in reader ids.
   */
  static final String EMAIL = "eleve@belrivo.example", PASSWORD = "lecture2026", UID = "u-eleve";

  static Context start() throws Exception {
    StubServer.start(); AndroidKeyStoreStub.install();
    return RuntimeEnvironment.getApplication();
  }

  static Session signIn() throws Exception {
    Session session = new Session(start()); session.login(EMAIL, PASSWORD); return session;
  }

  /** Runs the main looper until the condition holds, for background work to land. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms for up to 20 seconds, then checks the condition once more so a late
    // failure reads "timed out".
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  static <T extends View> T find(View view, Class<T> type, String text) {
    // Depth-first, parent before children, first match wins; a null text matches by type alone,
    // otherwise the view must be a TextView whose text contains, not equals, the given text.
    if (type.isInstance(view) && (text == null || view instanceof TextView && ((TextView) view).getText().toString().contains(text))) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }

  static String texts(View view) {
    // Each TextView's text ends with a newline, so texts of a whole tree come out in tree order,
    // one per line.
    if (view instanceof TextView) return ((TextView) view).getText() + "\n";
    StringBuilder all = new StringBuilder();
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
    return all.toString();
  }

  static void click(View root, String text) { find(root, TextView.class, text).performClick(); }
}
