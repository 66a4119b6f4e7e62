// Stand-in for Google Play services base (not available here): a client whose connect() succeeds,
// calling onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

/**
 * Unlike the library, this client ignores the context and the added APIs and contacts no Play
 * services; connect() only posts a task that sets connected and hands each callback a null hint.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		/** Never called here: the stand-in connection does not fail. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<ConnectionCallbacks> callbacks;
	private boolean connecting;
	private boolean connected;

	private final Runnable finishConnect = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			connected = true;
			for (ConnectionCallbacks callback : callbacks) {
				callback.onConnected(null);
			}
		}
	};

	private GoogleApiClient(Builder builder) {
		callbacks = new ArrayList<>(builder.callbacks);
	}

	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		handler.post(finishConnect);
	}

	public void disconnect() {
		handler.removeCallbacks(finishConnect);
		connecting = false;
		connected = false;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isConnected() {
		return connected;
	}
}
