/*
 * Full-screen, keep-screen-on display that cycles through six coloured panels, showing exactly one
 * at a time. The panels alternate between the two branding signal colours, with text in the other
 * colour. A handler timer moves the visible panel forward every 800 ms while the activity is
 * resumed. onPause stops the timer and onResume restarts it.
 */
package com.cyridor.app.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorBrandingSettings;

public class SignalActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_signal);

        // All six slots must be filled before refresh, which touches every entry.
        mStateLayoutViews[0] = findViewById(R.id.act_signal_0_layout);
        mStateLayoutViews[0].setBackgroundColor(CyriDorBrandingSettings.getSignalColor1());
        mStateLayoutViews[1] = findViewById(R.id.act_signal_1_layout);
        mStateLayoutViews[1].setBackgroundColor(CyriDorBrandingSettings.getSignalColor2());
        mStateLayoutViews[2] = findViewById(R.id.act_signal_2_layout);
        mStateLayoutViews[2].setBackgroundColor(CyriDorBrandingSettings.getSignalColor1());
        mStateLayoutViews[3] = findViewById(R.id.act_signal_3_layout);
        mStateLayoutViews[3].setBackgroundColor(CyriDorBrandingSettings.getSignalColor2());
        mStateLayoutViews[4] = findViewById(R.id.act_signal_4_layout);
        mStateLayoutViews[4].setBackgroundColor(CyriDorBrandingSettings.getSignalColor1());
        mStateLayoutViews[5] = findViewById(R.id.act_signal_5_layout);
        mStateLayoutViews[5].setBackgroundColor(CyriDorBrandingSettings.getSignalColor2());

        TextView textview;

        textview = (TextView) findViewById(R.id.signal_TextView01);
        textview.setText(CyriDorBrandingSettings.signal1);
        textview.setTextColor(CyriDorBrandingSettings.getSignalColor2());

        textview = (TextView) findViewById(R.id.signal_TextView02);
        textview.setText(CyriDorBrandingSettings.signal2);
        textview.setTextColor(CyriDorBrandingSettings.getSignalColor1());

        textview = (TextView) findViewById(R.id.signal_TextView03);
        textview.setText(CyriDorBrandingSettings.signal3);
        textview.setTextColor(CyriDorBrandingSettings.getSignalColor2());

        textview = (TextView) findViewById(R.id.signal_TextView04);
        textview.setText(CyriDorBrandingSettings.signal1);
        textview.setTextColor(CyriDorBrandingSettings.getSignalColor1());

        textview = (TextView) findViewById(R.id.signal_TextView05);
        textview.setText(CyriDorBrandingSettings.signal2);
        textview.setTextColor(CyriDorBrandingSettings.getSignalColor2());

        textview = (TextView) findViewById(R.id.signal_TextView06);
        textview.setText(CyriDorBrandingSettings.signal3);
        textview.setTextColor(CyriDorBrandingSettings.getSignalColor1());

        refresh();
    }

    @Override
    public void onPause() {
        // Stops the loop so panels don't keep changing while the activity is not in the
        // foreground.
        mHandler.removeCallbacks(mTimerTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first means repeated resumes never start two loops at once.
        mHandler.removeCallbacks(mTimerTask);
        mHandler.postDelayed(mTimerTask, FRAME_PERIOD);
    }

    /**
     * Index of the visible panel, from 0 to 5.
     */
    int mState = 0;
    View[] mStateLayoutViews = new View[6];
    long FRAME_PERIOD = 800;

    private Handler mHandler = new Handler();

    Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            // Wraps around: after panel 5 comes panel 0. The task then posts itself again to keep
            // the cycle going.
            mState = (mState + 1) % mStateLayoutViews.length;
            refresh();
            mHandler.postDelayed(mTimerTask, FRAME_PERIOD);
        }
    };

    /**
     * Shows only the panel at mState and sets all the others GONE.
     */
    public void refresh() {
        for (int i = 0; i < mStateLayoutViews.length; i++) {
            mStateLayoutViews[i].setVisibility((i == mState) ? View.VISIBLE : View.GONE);
        }
    }


}
