package com.cyridor.app.util;

import android.content.Context;
import android.util.TypedValue;

public class ToPixelsConverter {

	/**
	 * Density-independent pixels to pixels on this device's screen, rounded to the nearest pixel.
	 */
	public static int convertDip(Context context, int dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
	}
}
