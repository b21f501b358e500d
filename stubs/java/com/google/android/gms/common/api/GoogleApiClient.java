// Stand-in for Google Play services' GoogleApiClient: connects on the main looper when every added API finds its input on the device, else reports a failure.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context) {
			mClient = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mClient.mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mClient.mFailedListener = listener;
			return this;
		}

		public Builder addApi(Api api) {
			mClient.mApis.add(api);
			return this;
		}

		public Builder addScope(Scope scope) {
			// No consent step exists here: the scope is granted with the API.
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private final Context mContext;
	private final List<Api> mApis = new ArrayList<>();
	private ConnectionCallbacks mCallbacks;
	private OnConnectionFailedListener mFailedListener;
	private boolean mConnected, mConnecting;

	private GoogleApiClient(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Unlike the real client, no Play services connection is made: the attempt only runs each
	 * added Api's isAvailable check in a later post to the main looper.
	 */
	public void connect() {
		if (mConnected || mConnecting)
			return;
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A disconnect before this runs cancels the attempt.
				if (!mConnecting)
					return;
				mConnecting = false;
				for (Api api : mApis)
					if (!api.isAvailable(mContext)) {
						// The failure result here has no error code, unlike a real
						// ConnectionResult.
						if (mFailedListener != null)
							mFailedListener.onConnectionFailed(new ConnectionResult());
						return;
					}
				mConnected = true;
				if (mCallbacks != null)
					mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		mConnected = false;
		mConnecting = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return mConnecting;
	}
}
