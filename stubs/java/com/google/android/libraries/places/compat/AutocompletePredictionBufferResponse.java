// Stand-in for the Places SDK compat library (not available here): the predictions of one search.
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBufferResponse implements Iterable<AutocompletePrediction> {
	private final List<AutocompletePrediction> predictions;

	AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
		this.predictions = new ArrayList<>(predictions);
	}

	@Override
	public Iterator<AutocompletePrediction> iterator() {
		return predictions.iterator();
	}

	public int getCount() {
		return predictions.size();
	}

	public void release() {
		predictions.clear();
	}
}
