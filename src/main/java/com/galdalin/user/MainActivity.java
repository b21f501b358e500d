package com.galdalin.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.activity.LaunchActivity;
import com.galdalin.user.activity.PinActivity;
import com.galdalin.user.database.DbManager;
import com.google.android.gcm.GCMRegistrar;

/**
 * Launcher. Opens the PIN screen until a PIN was accepted, then home when a session token is
 * stored, else the sign-in screen, and finishes.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The push registration id, which sign-in and home send to the server.
		if (GCMRegistrar.getRegistrationId(this).length() == 0)
			GCMRegistrar.register(this);
		String token = DbManager.getInstance().getDbKeyValue("token");
		Class<?> next;
		if (!"1".equals(DbManager.getInstance().getDbKeyValue("pinActivated")))
			next = PinActivity.class;
		else if (token != null && token.length() > 0)
			next = HomeActivity.class;
		else
			next = LaunchActivity.class;
		startActivity(new Intent(this, next));
		finish();
	}
}
