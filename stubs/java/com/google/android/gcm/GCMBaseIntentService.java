// Stand-in for the GCM client's GCMBaseIntentService: hands registration and message intents to the app's subclass.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** Starts the app's service, named GCMIntentService in the app's package, with the intent. */
	static void start(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
	}

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_RECEIVE.equals(intent.getAction()))
			onMessage(context, intent);
		else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null) {
				// The id given (at registration or when GCM renews it) is the device's from now on.
				GCMRegistrar.setRegistrationId(context, intent.getStringExtra("registration_id"));
				onRegistered(context, intent.getStringExtra("registration_id"));
			}
			else if (intent.hasExtra("unregistered"))
				onUnregistered(context, intent.getStringExtra("unregistered"));
			else
				onError(context, intent.getStringExtra("error"));
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);
}
