/*
 * Lays out profile cells, each a name with an optional picture, for an array of ClientInfo, three
 * per centred row, then reveals them with a fade and scale animation. setPeople only stores the
 * array. triggerReveal builds the cells after 100 ms, hidden, requests a layout, and animates all
 * of them 100 ms later. The array must be set before that first delayed run, which reads its
 * length. mTriggeredReveal keeps the cells from being built twice.
 */
package com.cyridor.app.base.fragment.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyridor.app.R;
import com.cyridor.common.data.rideshare.RideShareJoinRequest;

import java.util.ArrayList;

public class ProfileGrid extends LinearLayout {

    private RideShareJoinRequest.ClientInfo[] mPeople;
    private Context mContext;
    /**
     * Every cell added, across all rows; the reveal animates each of them.
     */
    private ArrayList<LinearLayout> mProfileLinearLayouts = new ArrayList<>();
    private LinearLayout mBaseLinearLayout;
    private LinearLayout mCurrentRowLinearLayout;
    /**
     * Counts cells in the current row; reaching mMaxPerRow starts a new row on the next add.
     */
    private int mAddedProfilesRow = 0;
    private int mMaxPerRow = 3;
    private Handler mHandler = new Handler();
    private boolean mTriggeredReveal;

    public ProfileGrid(Context context) {
        this(context, null);
    }

    public ProfileGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;

        // Single vertical container that the rows are stacked into.
        mBaseLinearLayout = new LinearLayout(mContext);
        mBaseLinearLayout.setOrientation(VERTICAL);
        mBaseLinearLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mBaseLinearLayout);
    }

    /**
     * Seven people give rows of 3, 3 and 1. Each cell is added INVISIBLE and stays so until the
     * reveal animation shows it.
     */
    private void addProfile(String name, String imageUrl) {
        if (mCurrentRowLinearLayout == null || mAddedProfilesRow == mMaxPerRow) {
            mAddedProfilesRow = 0;
            mCurrentRowLinearLayout = new LinearLayout(mContext);
            mCurrentRowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            mCurrentRowLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mCurrentRowLinearLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mBaseLinearLayout.addView(mCurrentRowLinearLayout);
        }

        LinearLayout profileLinearLayout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.profile_image_and_name, null);

        TextView nameTextView = (TextView)profileLinearLayout.findViewById(R.id.profile_image_and_name_text_view_name);
        nameTextView.setText(name);

        profileLinearLayout.setVisibility(INVISIBLE);
        mProfileLinearLayouts.add(profileLinearLayout);

        // Width is a third of the grid's width at this moment, e.g. 900 gives 300. Before the grid
        // is laid out, getWidth is 0 and cells get zero width.
        mCurrentRowLinearLayout.addView(profileLinearLayout, new LayoutParams(getWidth() / mMaxPerRow, ViewGroup.LayoutParams.WRAP_CONTENT));

        mAddedProfilesRow++;

        // A null or empty URL skips loading and leaves whatever image the inflated layout
        // provides.
        if (imageUrl != null && imageUrl.length() > 0) {
            ImageView pictureImageView = (ImageView) profileLinearLayout.findViewById(R.id.profile_image_and_name_image_view_picture);

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .delayBeforeLoading(0)
                    .cacheInMemory(true)
                    .build();

            ImageLoader.getInstance().displayImage(imageUrl, pictureImageView, options);
        }
    }

    public boolean hasTriggeredReveal() {
        return mTriggeredReveal;
    }

    public void setPeople(RideShareJoinRequest.ClientInfo[] people) {
        mPeople = people;
    }

    /**
     * The second 100 ms delay gives the requested layout pass time to run, so cell width and
     * height are real when used for the pivots. An empty array leaves the flag false, so a later
     * call can still reveal.
     */
    public void triggerReveal() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPeople.length > 0 && !mTriggeredReveal) {
                    mTriggeredReveal = true;
                    for (RideShareJoinRequest.ClientInfo clientInfo : mPeople) {
                        addProfile(clientInfo.name, clientInfo.picture_url);
                    }


                    requestLayout();
                    invalidate();

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // All cells start animating at once, with no stagger.
                            for (final LinearLayout profileLinearLayout : mProfileLinearLayouts) {
                                ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);

                                profileLinearLayout.setVisibility(VISIBLE);
                                profileLinearLayout.setPivotX(profileLinearLayout.getWidth() / 2);
                                profileLinearLayout.setPivotY(profileLinearLayout.getHeight() / 2);

                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        // Maps progress 0..1 to scale 0.8..1.0, e.g. 0.5 gives
                                        // 0.9, while alpha follows the raw progress.
                                        float val = (0.2f * (float)valueAnimator.getAnimatedValue()) + 0.8f;

                                        profileLinearLayout.setScaleX(val);
                                        profileLinearLayout.setScaleY(val);

                                        profileLinearLayout.setAlpha((float) valueAnimator.getAnimatedValue());
                                    }
                                });
                                animator.setInterpolator(new DecelerateInterpolator());
                                animator.setDuration(300);
                                animator.start();
                            }
                        }
                    }, 100);
                }
            }
        }, 100);
    }
}
