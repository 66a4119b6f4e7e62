package com.cyridor.app.adapter;

import android.support.v4.app.FragmentManager;

/**
 * A pager adapter whose pages also carry an icon, given as an icon-font glyph string.
 */
public abstract class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

	public FragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public abstract String getIconString(int position);
}
