/*
 * A Button that shows its label in the Material-Design-Iconic-Font typeface from the app assets.
 * All three constructors call init, which reuses a Typeface kept in a static cache and reads the
 * font file only when the cache has no entry yet.
 */
package com.cyridor.app.components.fontmaterial;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonMaterial extends Button {
    /**
     * Only a key into this class's own cache; the font file itself is chosen in init.
     */
    private static final String NAME="FONTAWESOME";

    public ButtonMaterial(Context context){
        super(context);
        init();
    }
    public void init(){
        // Skipped in the layout editor preview, leaving the default typeface.
        if (isInEditMode()) {
            return;
        }
        Typeface typeface = sTypefaceCache.get(NAME);

        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "Material-Design-Iconic-Font.ttf");
            sTypefaceCache.put(NAME, typeface);
        }

        setTypeface(typeface);
    }

    public ButtonMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ButtonMaterial(Context context, AttributeSet attrs, int styleID) {
        super(context, attrs,styleID);
        init();
    }

    private static LruCache<String, Typeface> sTypefaceCache = new  LruCache<String,Typeface>(12);
}
