/*
 * Handles push registration and incoming push messages. On registration the id is posted to the
 * server through updateReg, and it is stored locally only when the server's UpdatePushReg answer
 * is valid. Types 5 and 12 are first sent as local broadcasts for any open screen, and type 5 also
 * saves the order id in default preferences. Every message is then shown as a notification whose
 * tap opens HomeActivity with nId, type and message as extras.
 */
package com.galdalin.user;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

import retrofit.client.Response;

/**
 * Receives the push registration and the push messages. A message carries "nId" (the order),
 * "type" (as HomeActivity.checkIntent routes it) and "message".
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Sends the registration id to the server and keeps it as push_reg once the server took it.
	 */
	public static void updateReg(Context context, final String regId) {
		try {
			JSONObject param = new JSONObject();
			param.put("DeviceID", regId);
			NetworkManager.getApi("UpdatePushReg", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {
				@Override
				public void onSuccess(Response response, Response raw) {
					super.onSuccess(response, raw);
					try {
						// The id is stored only when the reply's UpdatePushReg part reports valid;
						// a reply that cannot be read lands in the empty catch and nothing is
						// stored.
						if (Converter.toDefaultResponse(response).UpdatePushReg.isValid())
							DbManager.getInstance().setRegistrationID(regId);
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		updateReg(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String nId = intent.getStringExtra("nId");
		String type = intent.getStringExtra("type");
		String message = intent.getStringExtra("message");
		LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(context);
		if ("5".equals(type)) {
			// Rate the driver of a delivered order, now or when home resumes.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("OrderGuIDRateDriver", nId).commit();
			broadcast.sendBroadcast(new Intent("RATE-DRIVER").putExtra("nId", nId));
		} else if ("12".equals(type)) {
			// Drivers offered for a booking: tells an open wait dialog.
			broadcast.sendBroadcast(new Intent("DRIVER-AVAILABLE").putExtra("message", message));
		}

		// A start from outside an activity needs NEW_TASK; CLEAR_TOP brings an existing
		// HomeActivity to the front instead of stacking another one.
		Intent home = new Intent(context, HomeActivity.class)
				.putExtra("nId", nId).putExtra("type", type).putExtra("message", message)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The clock value, cut to int, is both notification id and PendingIntent request code, so
		// each message gets its own PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would
		// replace the extras of an earlier notification still on screen.
		int id = (int) System.currentTimeMillis();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on, and creating an existing channel again changes
		// nothing, so this runs on every message before the builder names "push".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "push")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, home,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.build());
	}
}
