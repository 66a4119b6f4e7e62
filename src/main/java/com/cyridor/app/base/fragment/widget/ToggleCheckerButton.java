/*
 * Shows a 26dp round toggle made of a background layer with a checker layer stacked on top in the
 * same FrameLayout; only the checker animates. The constructor builds two view alpha animations
 * and two property animators for the checker. Each toggle method starts one alpha animation and
 * one animator and cancels the opposite animator. The checked flag starts as true without any
 * animation playing, and it only records the last call.
 */
package com.cyridor.app.base.fragment.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.cyridor.app.R;
import com.cyridor.app.util.ToPixelsConverter;

public class ToggleCheckerButton extends FrameLayout {
	private Context mContext;
	private FrameLayout mBackground;
	private FrameLayout mChecker;

	private boolean mIsChecked;

	public ToggleCheckerButton(Context context) {
		this(context, null);
	}

	public ToggleCheckerButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleCheckerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;

		// Add background and checker view
		mBackground = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.view_circular_checker_background, null);
		// Both layers are inflated with no parent, so the LayoutParams passed to addView below are
		// the ones that apply.
		mChecker = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.view_circular_checker, null);
		LayoutParams buttonParams = new LayoutParams(ToPixelsConverter.convertDip(mContext, 26), ToPixelsConverter.convertDip(mContext, 26));

		addView(mBackground, buttonParams);
		// The checker is added after the background, so it is drawn on top of it; both layers
		// share one 26dp params object.
		addView(mChecker, buttonParams);

		// Alpha animations for the checker
		mSelectAlphaAnim = new AlphaAnimation(0.0f, 1.0f);
		mSelectAlphaAnim.setDuration(200);
		// fillAfter keeps the end alpha once the animation finishes; without it the checker would
		// jump back to full opacity.
		mSelectAlphaAnim.setFillAfter(true);

		mDeselectAlphaAnim = new AlphaAnimation(1.0f, 0.0f);
		mDeselectAlphaAnim.setDuration(500);
		mDeselectAlphaAnim.setFillAfter(true);

		// Scale and alpha animations for the checker
		selectCheckScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 3f, 1f);
		selectCheckScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 3f, 1f);
		selectCheckAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
		// The checker shrinks from 3x to 1x while fading in; the overshoot interpolator carries
		// the scale past 1x before it settles.
		selectCheckAnim = ObjectAnimator.ofPropertyValuesHolder(mChecker, selectCheckScaleX, selectCheckScaleY, selectCheckAlpha);
		selectCheckAnim.setInterpolator(new OvershootInterpolator());

		deselectCheckScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 2f);
		deselectCheckScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 2f);
		deselectCheckAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f);
		// The checker grows from 1x to 2x while fading out, using the default interpolator.
		deselectCheckAnim = ObjectAnimator.ofPropertyValuesHolder(mChecker, deselectCheckScaleX, deselectCheckScaleY, deselectCheckAlpha);

		// Set the button toggle status
		mIsChecked = true;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void setGravity(int gravity) {
		LayoutParams params = new LayoutParams(ToPixelsConverter.convertDip(mContext, 26), ToPixelsConverter.convertDip(mContext, 26));
		// Vertical centring is always added, so callers pass only the horizontal part, e.g.
		// Gravity.END gives centred-right.
		params.gravity = Gravity.CENTER_VERTICAL | gravity;

		int margin = ToPixelsConverter.convertDip(mContext, 10);
		params.setMargins(margin, margin, margin, margin);

		mBackground.setLayoutParams(params);
		mChecker.setLayoutParams(params);
	}

	public void toggle() {
		if (isChecked()) {
			toggleOff();
		} else {
			toggleOn();
		}
	}

	public void toggleOff() {
		mChecker.startAnimation(mDeselectAlphaAnim);
		selectCheckAnim.cancel();
		// The duration is set on each call because the instant variant shares this animator and
		// sets it to 0.
		deselectCheckAnim.setDuration(250);
		deselectCheckAnim.start();
		mIsChecked = false;
	}

	public void toggleOffInstant() {
		mChecker.startAnimation(mDeselectAlphaAnim);
		selectCheckAnim.cancel();
		// A zero duration puts the property animator on its end values at once; the view alpha
		// animation started above keeps its 500ms.
		deselectCheckAnim.setDuration(0);
		deselectCheckAnim.start();
		mIsChecked = false;
	}

	public void toggleOn() {
		mChecker.startAnimation(mSelectAlphaAnim);
		// The fade-in animator is cancelled first so that its updates stop fighting the new one on
		// the same properties.
		deselectCheckAnim.cancel();
		selectCheckAnim.setDuration(500);
		selectCheckAnim.start();
		mIsChecked = true;
	}

	public void toggleOnInstant() {
		mChecker.startAnimation(mSelectAlphaAnim);
		deselectCheckAnim.cancel();
		selectCheckAnim.setDuration(0);
		selectCheckAnim.start();
		mIsChecked = true;
	}

	private AlphaAnimation mSelectAlphaAnim, mDeselectAlphaAnim;

	private PropertyValuesHolder selectCheckScaleX, selectCheckScaleY, selectCheckAlpha;
	private ObjectAnimator selectCheckAnim;

	private PropertyValuesHolder deselectCheckScaleX, deselectCheckScaleY, deselectCheckAlpha;
	private ObjectAnimator deselectCheckAnim;
}
