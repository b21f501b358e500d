/*
 * Lets Appboy in-app messages appear over the Zendesk support screen while it is in the
 * foreground, and show() starts it from a given context.
 */
package com.galdalin.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.zendesk.sdk.support.SupportActivity;

public class CustomSupportActivity extends SupportActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public static void show(Context context){
    Intent intent = new Intent(context, CustomSupportActivity.class);
    context.startActivity(intent);
  }

  /**
   * Registering on resume and unregistering on pause limit in-app message display to the time this
   * screen is visible.
   */
  @Override protected void onResume() {
    super.onResume();
    AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);
  }

  @Override protected void onPause() {
    super.onPause();
    AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
  }
}
