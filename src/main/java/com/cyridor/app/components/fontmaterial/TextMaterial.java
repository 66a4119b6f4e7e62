/*
 * A TextView whose text uses the Material-Design-Iconic-Font typeface. Both constructors call
 * init, which looks up a static cache under a fixed key and creates the Typeface from assets only
 * when that lookup finds nothing.
 */
package com.cyridor.app.components.fontmaterial;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextMaterial extends TextView {
    private static final String NAME="FONTAWESOME";

    public TextMaterial(Context context){
        super(context);
        init();
    }
    public void init(){
        // Edit-mode previews keep the default typeface.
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

    public TextMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Static, so the one cached Typeface is shared by every instance.
     */
    private static LruCache<String, Typeface> sTypefaceCache = new  LruCache<String,Typeface>(12);
}
