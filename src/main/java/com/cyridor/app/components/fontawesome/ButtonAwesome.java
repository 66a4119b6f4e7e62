package com.cyridor.app.components.fontawesome;

import android.content.Context;
import android.util.AttributeSet;

import com.cyridor.app.components.fontmaterial.ButtonMaterial;

/**
 * A Button showing icon glyphs (the fa_* strings); it loads the icon font the way ButtonMaterial
 * does.
 */
public class ButtonAwesome extends ButtonMaterial {

	public ButtonAwesome(Context context) {
		super(context);
	}

	public ButtonAwesome(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonAwesome(Context context, AttributeSet attrs, int styleID) {
		super(context, attrs, styleID);
	}
}
