/*
 * Slides a view away by a set offset when hidden and back to its first recorded position when
 * shown, using X and Y animators from ViewAnimators. mShowing holds the state, and
 * setBubbleShowing reports whether a call changed it, so repeated hide or show calls do nothing.
 * hideBubble is ignored until hideBubbleInstant has set mHasDoneInitialHide. Deltas from setDeltas
 * apply on the next hide or show, and an axis with a zero delta is not animated.
 */
package com.cyridor.app.base.fragment.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cyridor.app.util.ViewAnimators;

public class PositionAnimator {

		/**
		 * Captured on the first real hide and never reset, so every later hide and show is
		 * measured from the same origin and offsets do not pile up.
		 */
		private Float mOriginalLocationX = null;
		private Float mOriginalLocationY = null;
		/**
		 * Set only by hideBubbleInstant, so hideBubble calls before it have no effect.
		 */
		private boolean mHasDoneInitialHide = false;
		private ValueAnimator mPositionXAnimator = null;
		private ValueAnimator mPositionYAnimator = null;
		/**
		 * Starts true, so the first hide counts as a change.
		 */
		private boolean mShowing = true;
		private Context mContext = null;
		private View mBubbleFrameLayout = null;
		private int mDeltaX = 0;
		private int mDeltaY = 0;
		private PositionAnimatorCallback mCallback = null;


		public PositionAnimator(Context context, View bubbleFrameLayout) {
			this(context, bubbleFrameLayout, null);
		}

		public PositionAnimator(Context context, View bubbleFrameLayout, PositionAnimatorCallback callback) {
			mContext = context;
			mBubbleFrameLayout = bubbleFrameLayout;
			mCallback = callback;
		}

		/**
		 * Cancel leaves the view where it is mid-flight, and new animators start from the current
		 * getX and getY, so a reversal continues smoothly.
		 */
		public void cancelBubbleAnimation() {

			if (mPositionXAnimator != null) {
				mPositionXAnimator.cancel();
			}

			if (mPositionYAnimator != null) {
				mPositionYAnimator.cancel();
			}
		}

		public void hideBubble() {
			if (mHasDoneInitialHide) {
				if (setBubbleShowing(false)) {
					if (mCallback != null) {
						mCallback.onHide();
					}

					// For example, at x=100 with deltaX 50, hide slides to 150 and show slides
					// back to 100, even if hide is called again partway through a show.
					if (mOriginalLocationX == null) {
						mOriginalLocationX = mBubbleFrameLayout.getX();
					}

					if (mOriginalLocationY == null) {
						mOriginalLocationY = mBubbleFrameLayout.getY();
					}

					cancelBubbleAnimation();

					if (mDeltaX != 0) {
						mPositionXAnimator = ViewAnimators.getPositionXAnimator(mBubbleFrameLayout, mBubbleFrameLayout.getX(), mOriginalLocationX + mDeltaX);
						mPositionXAnimator.setInterpolator(new DecelerateInterpolator());
						mPositionXAnimator.setDuration(300);
						mPositionXAnimator.start();
					}

					if (mDeltaY != 0) {
						mPositionYAnimator = ViewAnimators.getPositionYAnimator(mBubbleFrameLayout, mBubbleFrameLayout.getY(), mOriginalLocationY + mDeltaY);
						mPositionYAnimator.setInterpolator(new DecelerateInterpolator());
						mPositionYAnimator.setDuration(300);
						mPositionYAnimator.start();
					}
				}
			}
		}

		/**
		 * end() jumps the animators to their targets. If the bubble was already hidden, no new
		 * animators are made and the previous ones are ended instead.
		 */
		public void hideBubbleInstant() {
			mHasDoneInitialHide = true;
			hideBubble();

			if (mPositionXAnimator != null) {
				mPositionXAnimator.end();
			}

			if (mPositionYAnimator != null) {
				mPositionYAnimator.end();
			}

			mBubbleFrameLayout.setVisibility(View.VISIBLE);
		}

		public boolean isBubbleShowing() {
			return mShowing;
		}

		/**
		 * Returns true only when the state actually changes, which is what lets hide and show skip
		 * duplicate calls.
		 */
		public boolean setBubbleShowing(boolean showing) {
			if (mShowing != showing) {
				mShowing = showing;

				return true;
			}

			return false;
		}

		public void setDeltas(int deltaX, int deltaY) {
			mDeltaX = deltaX;
			mDeltaY = deltaY;
		}

		/**
		 * Slides back to the origin recorded by the first hide.
		 */
		public void showBubble() {
			if (setBubbleShowing(true)) {
				if (mCallback != null) {
					mCallback.onShow();
				}

				cancelBubbleAnimation();
				if (mDeltaX != 0) {
					mPositionXAnimator = ViewAnimators.getPositionXAnimator(mBubbleFrameLayout, mBubbleFrameLayout.getX(), mOriginalLocationX);
					mPositionXAnimator.setInterpolator(new DecelerateInterpolator());
					mPositionXAnimator.setDuration(300);
					mPositionXAnimator.start();
				}

				if (mDeltaY != 0) {
					mPositionYAnimator = ViewAnimators.getPositionYAnimator(mBubbleFrameLayout, mBubbleFrameLayout.getY(), mOriginalLocationY);
					mPositionYAnimator.setInterpolator(new DecelerateInterpolator());
					mPositionYAnimator.setDuration(300);
					mPositionYAnimator.start();
				}
			}
		}

		public interface PositionAnimatorCallback {
			public void onHide();
			public void onShow();
		}

		public static abstract class a_PositionAnimatorCallback implements PositionAnimatorCallback {
		}
	}
