/*
 * Adapts Android's Filter so a search is driven by a stored SearchInfo instead of the constraint
 * passed to its hooks; subclasses implement the two argument-free methods and run a search by
 * calling filter().
 */
package com.cyridor.app.base.fragment.adapter;

import android.widget.Filter;

import com.cyridor.app.base.fragment.adapter.PlaceAutoCompleteAdapter.SearchInfo;

public abstract class PlaceAutoCompleteFilter extends Filter {
	private SearchInfo	searchInfo;

	public PlaceAutoCompleteFilter(final SearchInfo searchInfo) {
		this.searchInfo = searchInfo;
	}

	public void filter() {
		// Passes the stored constraint to Filter.filter, which runs performFiltering on a worker
		// thread and publishResults afterwards.
		super.filter(searchInfo.getConstraint());
	}

	protected SearchInfo getSearchInfo() {
		return searchInfo;
	}

	protected abstract FilterResults performFiltering();

	@Override
	protected FilterResults performFiltering(final CharSequence constraint) {
		// The constraint argument is ignored; subclasses read getSearchInfo() instead.
		return performFiltering();
	}

	protected abstract void publishResults(FilterResults results);

	@Override
	protected void publishResults(final CharSequence constraint, final FilterResults results) {
		publishResults(results);
	}
}
