// Stand-in for the Google Play services Maps SDK (not available here): a support Fragment showing a
// plain View for its GoogleMap. The map is handed to getMapAsync callbacks on the main thread once
// that view has been attached and laid out.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();
	private final ArrayList<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
	private View mapView;

	private final Runnable deliverMap = new Runnable() {
		@Override
		public void run() {
			ArrayList<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
			pendingCallbacks.clear();
			for (OnMapReadyCallback callback : callbacks) {
				callback.onMapReady(map);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new View(getActivity());
		mapView.setBackgroundColor(0xffe8e4dc);
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return map.onTouch(event);
			}
		});
		map.setView(mapView);
		// A view's posted work runs only after it is attached, behind the layout pass.
		mapView.post(deliverMap);
		return mapView;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		pendingCallbacks.add(callback);
		if (mapView != null) {
			mapView.post(deliverMap);
		}
	}
}
