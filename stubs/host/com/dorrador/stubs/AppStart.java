/*
 * The start command's host (README): launches MainActivity in Robolectric (create, start, resume)
 * with the backend stand-in running, and prints what the app shows.
 */
package com.dorrador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorrador.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    Backend.start();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Thread.sleep(1500); // the update check runs on its own thread
    ShadowLooper.idleMainLooper();
    System.out.println("== Nova Help started: the shell's views (the first row of the column is the external-page bar) ==");
    print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
  }

  private static void print(View v, String indent) {
    String line = indent + v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " (hidden)" : " (invisible)");
    if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"";
    if (v instanceof WebView) line += " loaded " + shadowOf((WebView) v).getLastLoadedUrl();
    System.out.println(line);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
  }
}
