// Stand-in for the Places SDK compat library (not available here): autocomplete over a small place
// list, the JSON array in the file named by the system property gms.places, default
// stubs/data/places.json under the working directory (entries place_id, name, address, lat, lng).
// A place matches when every word typed appears in its name or address; places inside the bounds
// come first, as the bounds only bias the search. At most five are returned.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GeoDataClient {
	private static final int MAX_RESULTS = 5;

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "places-stand-in");
			thread.setDaemon(true);
			return thread;
		}
	});

	GeoDataClient() {
	}

	public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(final String query,
			final LatLngBounds bounds, AutocompleteFilter filter) {
		return Tasks.call(EXECUTOR, new Callable<AutocompletePredictionBufferResponse>() {
			@Override
			public AutocompletePredictionBufferResponse call() throws Exception {
				return search(query, bounds);
			}
		});
	}

	private static AutocompletePredictionBufferResponse search(String query, LatLngBounds bounds) throws Exception {
		String path = System.getProperty("gms.places", "stubs/data/places.json");
		JSONArray places = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<AutocompletePrediction> inside = new ArrayList<>();
		List<AutocompletePrediction> outside = new ArrayList<>();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			String fullText = place.getString("name") + ", " + place.getString("address");
			String text = fullText.toLowerCase(Locale.ROOT);
			boolean matches = true;
			for (String word : words) {
				matches &= text.contains(word);
			}
			if (matches) {
				AutocompletePrediction prediction = new AutocompletePrediction(place.getString("place_id"), fullText);
				LatLng position = new LatLng(place.getDouble("lat"), place.getDouble("lng"));
				if (bounds == null || bounds.contains(position)) {
					inside.add(prediction);
				} else {
					outside.add(prediction);
				}
			}
		}
		inside.addAll(outside);
		return new AutocompletePredictionBufferResponse(inside.subList(0, Math.min(MAX_RESULTS, inside.size())));
	}
}
