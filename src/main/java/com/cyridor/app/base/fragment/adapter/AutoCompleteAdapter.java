package com.cyridor.app.base.fragment.adapter;

/**
 * A source of autocomplete suggestions for the address search bar.
 */
public abstract class AutoCompleteAdapter {

	public abstract int getCount();

	public abstract Object getItem(int position);
}
