// Stand-in for the com.directions.route routing library (not served here): the library asks
// Google's Directions service, which cannot be reached here, so every request reports failure, on
// the main thread after onRoutingStart.
package com.directions.route;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

public class Routing extends AbstractRouting {
	public static class Builder {
		private RoutingListener listener;

		public Builder travelMode(TravelMode travelMode) {
			return this;
		}

		public Builder withListener(RoutingListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder waypoints(LatLng... points) {
			return this;
		}

		public Builder key(String key) {
			return this;
		}

		public Routing build() {
			return new Routing(listener);
		}
	}

	private final RoutingListener listener;

	private Routing(RoutingListener listener) {
		this.listener = listener;
	}

	@Override
	public void execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onRoutingStart();
				listener.onRoutingFailure(new RouteException("Directions service not available"));
			}
		});
	}
}
