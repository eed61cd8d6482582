/*
 * STAND-IN for an ad network's interstitial: no ad service is rebuilt here. It is compiled into the
 * app where an ads SDK would be, and shows a full-screen placeholder that closes with a button.
 */
package com.dorrador.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdInterstitial {
  private AdInterstitial() {}

  public static void show(Activity activity) {
    Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    TextView text = new TextView(activity);
    text.setText("Ad placeholder: no ad network in this build");
    Button close = new Button(activity);
    close.setText("Close");
    close.setOnClickListener(v -> dialog.dismiss());
    box.addView(text);
    box.addView(close);
    dialog.setContentView(box);
    dialog.show();
  }
}
