/*
 * A toolbar that cross-fades between a header text and a logotype layout, both handed in through
 * setViews, and takes its colors from the branding settings once inflated. showHeader and
 * showLogotype only start animations when the shown state actually changes.
 */
package com.cyridor.app.base;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;

public class CustomToolbar extends Toolbar
{
    private boolean showingHeader = false;
    TextView mHeaderText;
    LinearLayout mLogotypeLayout;

    public CustomToolbar(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        // animToOpaque already exists here because field initializers run before the constructor
        // body.
        animToOpaque.setDuration(400);
        // animToTransparent uses the same 400 ms and fill-after so both fades end together and
        // stay applied.
        animToOpaque.setFillAfter(true); // Needed to keep the result of the animation

        animToTransparent = new AlphaAnimation(1.0f, 0.0f);
        animToTransparent.setDuration(400);
        animToTransparent.setFillAfter(true);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        this.setBackgroundColor(CyriDorBrandingSettings.getBackgroundColor());

        // This header view is only recolored. setHeader writes to the view given to setViews
        // instead.
        TextView headerText = ((TextView)findViewById(R.id.header));
        headerText.setTextColor(CyriDorBrandingSettings.getTextTitleColor());
    }

    /**
     * setViews has to be called first, or mHeaderText is null here.
     */
    public void setHeader(int resource)
    {
        showHeader();
        mHeaderText.setText(resource);
    }

    public void setViews(TextView headerText, LinearLayout logotypeLayout) {
        mHeaderText = headerText;
        mLogotypeLayout = logotypeLayout;
    }

    AlphaAnimation animToOpaque = new AlphaAnimation(0.0f, 1.0f);
    AlphaAnimation animToTransparent;

    public void showHeader()
    {
        // showingHeader starts false, so the logotype counts as shown and the first showHeader
        // call runs the fade.
        if(!showingHeader)
        {
            mHeaderText.startAnimation(animToOpaque);
            mLogotypeLayout.startAnimation(animToTransparent);
        }
        showingHeader = true;
    }

    public void showLogotype()
    {
        if(showingHeader)
        {
            mHeaderText.startAnimation(animToTransparent);
            mLogotypeLayout.startAnimation(animToOpaque);
        }
        showingHeader = false;
    }
}
