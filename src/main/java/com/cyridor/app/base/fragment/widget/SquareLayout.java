/*
 * A LinearLayout that always measures itself square, with a side equal to the size in its width
 * spec. Its children are measured as if the height spec were the width spec, so they fit the
 * square.
 */
package com.cyridor.app.base.fragment.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {
    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice measures children against a square, e.g. an exact width of
        // 300 also limits child height to 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // The side is the width spec size, matching how the children were measured, e.g. width 300
        // and height 500 give 300 by 300.
        int dimension = width;
        // This must come after super.onMeasure, because it replaces the size the superclass just
        // recorded.
        setMeasuredDimension(dimension, dimension);
    }

    public SquareLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
