/*
 * Factories that return unstarted ValueAnimators whose update listener writes each animated value
 * into one property of the given view: alpha, scale, height or position. Callers set the duration
 * and start them.
 */
package com.cyridor.app.util;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.view.View;
import android.view.ViewGroup;

public class ViewAnimators {

	public static ValueAnimator getAlphaAndScaleAnimator(final View view, float startAlpha, float endAlpha) {

		ValueAnimator animator = ValueAnimator.ofFloat(startAlpha, endAlpha);

		animator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

			    // Scale is 1 minus twice the value while alpha is the value itself, so going from
			    // 0 to 0.5 shrinks the view from full size to nothing as it fades in to half
			    // opacity.
			    view.setScaleX(1 - ((float)animation.getAnimatedValue()*2));
			    view.setScaleY(1 - ((float)animation.getAnimatedValue()*2));

			    view.setAlpha((float)animation.getAnimatedValue());

			}

		});

		return animator;
	}

	public static ValueAnimator getAlphaAnimator(final View view, float startAlpha, float endAlpha) {

		ValueAnimator animator = ValueAnimator.ofFloat(startAlpha, endAlpha);

		animator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				view.setAlpha((float)animation.getAnimatedValue());

			}

		});

		return animator;
	}

	public static ValueAnimator getDriverPictureAnimator(final View view, final float startScale, final float endScale) {

		ValueAnimator animator = ValueAnimator.ofFloat(startScale, endScale);

		animator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				view.setScaleX((float)animation.getAnimatedValue());
				view.setScaleY((float)animation.getAnimatedValue());

				// Alpha is the fraction of the way from start to end scale, so animating 0.5 to 1
				// gives alpha 0.5 at scale 0.75 and full opacity at the end.
				view.setAlpha(((float)animation.getAnimatedValue() - startScale) / (endScale - startScale));

			}

		});

		return animator;
	}

	public static ValueAnimator getHeightAnimator(final View view, int startHeight, int endHeight) {

		ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);

		animator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				int value = (int) animation.getAnimatedValue();

				// Height is written through the layout params, which the view must already have,
				// and setting them back makes the next layout pass use the new height.
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = value;
				view.setLayoutParams(layoutParams);


			}

		});

		return animator;
	}

	public static ValueAnimator getPositionXAnimator(final View view, float startX, float endX) {

		ValueAnimator animator = ValueAnimator.ofFloat(startX, endX);

		animator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				// setX places the view at an absolute coordinate within its parent by adjusting
				// its translation.
				view.setX((float)animation.getAnimatedValue());

			}

		});

		return animator;
	}

	public static ValueAnimator getPositionYAnimator(final View view, float startY, float endY) {

		ValueAnimator animator = ValueAnimator.ofFloat(startY, endY);

		animator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				view.setY((float)animation.getAnimatedValue());

			}

		});

		return animator;
	}

}
