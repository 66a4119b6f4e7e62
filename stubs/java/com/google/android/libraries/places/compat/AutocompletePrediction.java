// Stand-in for the Places SDK compat library (not available here): one place matching typed text.
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.List;

public final class AutocompletePrediction {
	private final String placeId;
	private final String fullText;

	AutocompletePrediction(String placeId, String fullText) {
		this.placeId = placeId;
		this.fullText = fullText;
	}

	public String getPlaceId() {
		return placeId;
	}

	/**
	 * The place's name and address. The stand-in applies no highlight style.
	 */
	public CharSequence getFullText(CharacterStyle matchStyle) {
		return fullText;
	}

	/**
	 * The stand-in place list gives no place types.
	 */
	public List<Integer> getPlaceTypes() {
		return new ArrayList<>();
	}
}
