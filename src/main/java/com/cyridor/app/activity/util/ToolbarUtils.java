/*
 * Finds a Toolbar's navigation button by searching the toolbar's views for a matching content
 * description, and tints that button's icon.
 */
package com.cyridor.app.activity.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

public class ToolbarUtils {
    private static View getToolbarNavigationIcon(Toolbar toolbar) {
        // hadContentDescription is true when the description is empty. In that case a temporary
        // label "navigationIcon" is set so the search has text to match, and it is cleared again
        // afterwards.
        boolean hadContentDescription = TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        String contentDescription = !hadContentDescription ? (String) toolbar.getNavigationContentDescription() : "navigationIcon";
        toolbar.setNavigationContentDescription(contentDescription);
        final ArrayList<View> potentialViews = new ArrayList<View>();
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first match is taken; with no match null is returned and setNavigationIconColor does
        // nothing.
        View navIcon = potentialViews.size() > 0 ? potentialViews.get(0) : null;
        if (hadContentDescription)
            toolbar.setNavigationContentDescription(null);
        return navIcon;
    }

    public static void setNavigationIconColor(Toolbar toolbar, int color) {

        View navIcon = getToolbarNavigationIcon(toolbar);
        // Exact class checks mean a subclass of ImageButton other than AppCompatImageButton is
        // left untinted. MULTIPLY scales each pixel of the icon by the given color.
        if (navIcon != null && (navIcon.getClass() == ImageButton.class || navIcon.getClass() == AppCompatImageButton.class)) {
            ImageButton imgNav = (ImageButton) navIcon;
            Drawable drawable = imgNav.getDrawable();
            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}
