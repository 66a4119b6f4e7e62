package com.cyridor.app.base.fragment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one per page of a ViewPager. Each tab is inflated from the custom tab view
 * layout and shows the page title in its text view; a tap on a tab selects its page, and a bar
 * under the tabs follows the pager while it scrolls. setCustomTabView and setCustomTabColorizer
 * must be called before setViewPager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private static final int INDICATOR_HEIGHT_DIPS = 3;

	private final TabStrip mTabStrip;
	private final PageListener mPageListener = new PageListener();

	private int mTabViewLayoutId;
	private int mTabViewTextViewId;
	private boolean mDistributeEvenly;
	private ViewPager mViewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Lets the strip fill the width when the tabs are narrower than the view.
		setFillViewport(true);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * With true every tab gets the same width and together they fill the strip.
	 */
	public void setDistributeEvenly(boolean distributeEvenly) {
		mDistributeEvenly = distributeEvenly;
	}

	public void setCustomTabView(int layoutResId, int textViewId) {
		mTabViewLayoutId = layoutResId;
		mTabViewTextViewId = textViewId;
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		mTabStrip.mColorizer = tabColorizer;
		mTabStrip.invalidate();
	}

	/**
	 * Builds the tabs anew for this pager's adapter. The previous pager, if any, is let go.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(mPageListener);
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(mPageListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = mViewPager.getAdapter();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
			TextView titleView = (TextView) tabView.findViewById(mTabViewTextViewId);
			if (mDistributeEvenly) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
				params.width = 0;
				params.weight = 1;
			}
			titleView.setText(adapter.getPageTitle(i));
			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			mTabStrip.addView(tabView);
		}
		selectTab(mViewPager.getCurrentItem());
		mTabStrip.onPagerScrolled(mViewPager.getCurrentItem(), 0f);
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++)
			mTabStrip.getChildAt(i).setSelected(i == position);
	}

	/**
	 * Scrolls so that the tab, moved on by the offset towards the next one, sits in the middle.
	 */
	private void scrollToTab(int position, float offset) {
		View tab = mTabStrip.getChildAt(position);
		if (tab == null)
			return;
		int x = tab.getLeft() + Math.round(offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
		scrollTo(x, 0);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mTabStrip.onPagerScrolled(position, positionOffset);
			scrollToTab(position, positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
			// A page set without a swipe (a tab tap) gets no scroll callbacks to move the bar.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onPagerScrolled(position, 0f);
				scrollToTab(position, 0f);
			}
			selectTab(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
		}
	}

	/**
	 * The row of tabs; draws the selection bar along its bottom edge.
	 */
	private static class TabStrip extends LinearLayout {
		private final Paint mIndicatorPaint = new Paint();
		private final int mIndicatorHeight;
		private TabColorizer mColorizer;
		private int mSelectedPosition;
		private float mSelectionOffset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			mIndicatorHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_HEIGHT_DIPS, getResources().getDisplayMetrics()));
		}

		void onPagerScrolled(int position, float offset) {
			mSelectedPosition = position;
			mSelectionOffset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View selected = getChildAt(mSelectedPosition);
			if (selected == null)
				return;
			float left = selected.getLeft();
			float right = selected.getRight();
			View next = getChildAt(mSelectedPosition + 1);
			if (mSelectionOffset > 0f && next != null) {
				// Slides and stretches the bar from this tab towards the next one.
				left += mSelectionOffset * (next.getLeft() - left);
				right += mSelectionOffset * (next.getRight() - right);
			}
			mIndicatorPaint.setColor(mColorizer.getIndicatorColor(mSelectedPosition));
			canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
		}
	}
}
