/*
 * The start, kept out of the test run: the stand-in servers and the AndroidKeyStore stand-in as a
 * phone would have them, then HomeActivity launched under Robolectric as the launcher does, and the
 * texts its screen shows. Run: mvn -q test -Dtest=HomeStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package org.belrivo.offline.stubs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belrivo.offline.HomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeStart {
  @Test public void launch() throws Exception {
    StubServer.start();
    AndroidKeyStoreStub.install();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    print(home.getWindow().getDecorView());
  }

  private static void print(View view) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) System.out.println("| " + ((TextView) view).getText());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
