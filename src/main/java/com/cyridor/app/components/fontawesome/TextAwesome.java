package com.cyridor.app.components.fontawesome;

import android.content.Context;
import android.util.AttributeSet;

import com.cyridor.app.components.fontmaterial.TextMaterial;

/**
 * A TextView showing icon glyphs (the fa_* strings); it loads the icon font the way TextMaterial
 * does.
 */
public class TextAwesome extends TextMaterial {

	public TextAwesome(Context context) {
		super(context);
	}

	public TextAwesome(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
