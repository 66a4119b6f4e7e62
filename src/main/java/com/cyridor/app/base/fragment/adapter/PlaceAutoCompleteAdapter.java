/*
 * Runs place autocomplete queries one at a time and hands results to a callback with the caller's
 * search id. searchPlaces queues a SearchInfo, and doPendingSearch starts the next queued search
 * only when none is in flight. It does this by running a PlaceAutoCompleteFilter whose
 * performFiltering blocks on the Places prediction task, and whose publishResults stores the
 * results, clears the in-flight search and starts the next one. Each finished search's results,
 * empty or not, go into mPreviousResults keyed by query text, bounds and filter. mResultList holds
 * the latest lookup's list and backs getCount and getItem.
 */
package com.cyridor.app.base.fragment.adapter;

import android.content.Context;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.Places;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlaceAutoCompleteAdapter extends AutoCompleteAdapter {

	public class PlaceAutocomplete {

		public CharSequence			placeId;
		public CharSequence			description;
		public List<Integer>	placeTypes;

		PlaceAutocomplete(final CharSequence placeId, final CharSequence description, final List<Integer> placeTypes) {
			this.placeId = placeId;
			this.description = description;
			this.placeTypes = placeTypes;
		}

		@Override
		public boolean equals(final Object o) {
			// Matches on place id and description; placeTypes is not compared.
			if (o instanceof PlaceAutocomplete) {
				final PlaceAutocomplete other = (PlaceAutocomplete) o;
				return (other.placeId.equals(placeId) && other.description.equals(description));
			} else
				return super.equals(o);
		}

		@Override
		public String toString() {
			return description.toString();
		}
	}

	public static class SearchInfo {

		private String					constraint;
		private LatLngBounds			bounds;
		private AutocompleteFilter		filter;
		private int						searchId;

		public SearchInfo(final String constraint, final LatLngBounds bounds, final AutocompleteFilter filter, final int searchId) {
			this.constraint = constraint;
			this.bounds = bounds;
			this.filter = filter;
			this.searchId = searchId;
		}

		/**
		 * Compares constraint, bounds and filter with null-safe checks and ignores searchId, so
		 * two searches for "park" in the same bounds with ids 1 and 2 are equal.
		 */
		@Override
		public boolean equals(final Object o) {
			if (o instanceof SearchInfo) {
				final SearchInfo other = (SearchInfo) o;
				boolean eqstring = false, eqbounds = false, eqfilter = false;

				eqstring = (other.constraint == null && constraint == null) || (other.constraint != null && other.constraint.equals(constraint));
				eqbounds = (other.bounds == null && bounds == null) || (other.bounds != null && other.bounds.equals(bounds));
				eqfilter = (other.filter == null && this.filter == null) || (other.filter != null && other.filter.equals(filter));

				return eqstring && eqbounds && eqfilter;
			} else {
				return super.equals(o);
			}
		}

		public LatLngBounds getBounds() {
			return bounds;
		}

		public String getConstraint() {
			return constraint;
		}

		public AutocompleteFilter getFilter() {
			return filter;
		}

		public int getSearchId() {
			return searchId;
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields equals compares, leaving out searchId, so equal
			// searches share one mPreviousResults entry and a later one replaces the earlier one.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((constraint == null) ? 0 : constraint.hashCode());
			result = prime * result + ((bounds == null) ? 0 : bounds.hashCode());
			result = prime * result + ((filter == null) ? 0 : filter.hashCode());
			return result;
		}
	}

	public interface PlaceAutoCompleteCallback {
		
		public void onResults(ArrayList<PlaceAutocomplete> results, int searchId);
	}

	/**
	 * Written on the filter's worker thread and read elsewhere, hence volatile.
	 */
	private volatile ArrayList<PlaceAutocomplete>	mResultList;

	private Context							mContext;
	private GoogleApiClient					mGoogleApiClient;
	private PlaceAutoCompleteCallback		mCallback;

	/**
	 * Non-null while a search is running; this is what keeps at most one filter in flight.
	 */
	private SearchInfo						mCurrentSearchInfo	= null;
	private ArrayList<SearchInfo>			mPendingSearchInfo	= new ArrayList<PlaceAutoCompleteAdapter.SearchInfo>();
	private HashMap<SearchInfo, ArrayList<PlaceAutocomplete>> mPreviousResults	= new HashMap<PlaceAutoCompleteAdapter.SearchInfo, ArrayList<PlaceAutocomplete>>();

	public PlaceAutoCompleteAdapter(final Context context, final GoogleApiClient googleApiClient, final PlaceAutoCompleteCallback callback) {
		mContext = context;
		mGoogleApiClient = googleApiClient;
		mCallback = callback;
	}

	private void doPendingSearch() {
		synchronized (mPendingSearchInfo) {
			// Checking the in-flight search and taking the head of the queue under the same lock
			// stops two callers from both starting a filter.
			if (mCurrentSearchInfo == null && mPendingSearchInfo.size() > 0) {
				mCurrentSearchInfo = mPendingSearchInfo.remove(0);
				getFilter(mCurrentSearchInfo).filter();
			}
		}
	}

	private ArrayList<PlaceAutocomplete> getAutocomplete(final SearchInfo searchInfo) {
		// Returns null for an empty constraint, a disconnected client, a failed, timed-out or
		// interrupted wait, or an unsuccessful task; performFiltering then reports zero results.
		if (searchInfo.constraint == null || searchInfo.constraint.length() == 0) return null;
		if (mGoogleApiClient.isConnected()) {
			final Task<AutocompletePredictionBufferResponse> task = Places.getGeoDataClient(mContext).getAutocompletePredictions(searchInfo.constraint.toString(),
					searchInfo.bounds, searchInfo.filter);
			AutocompletePredictionBufferResponse autocompletePredictions;
			try {
				// Blocks the calling thread for up to 60 seconds, so this must run on the Filter's
				// worker thread, not the main thread.
				autocompletePredictions = Tasks.await(task, 60, TimeUnit.SECONDS);
			} catch (Exception e) {
				// Timed out, failed or interrupted
				return null;
			}
			if (!task.isSuccessful()) {
				autocompletePredictions.release();
				return null;
			}

			final Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
			final ArrayList<PlaceAutocomplete> resultList = new ArrayList<PlaceAutocomplete>(autocompletePredictions.getCount());
			while (iterator.hasNext()) {
				final AutocompletePrediction prediction = iterator.next();
				resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null), prediction.getPlaceTypes()));
			}
			// The prediction buffer is released once its items are copied into PlaceAutocomplete
			// objects.
			autocompletePredictions.release();
			return resultList;
		}
		return null;
	}

	private PlaceAutoCompleteFilter getFilter(final SearchInfo searchInfo) {
		return new PlaceAutoCompleteFilter(searchInfo) {

			@Override
			protected FilterResults performFiltering() {
				final FilterResults filterResults = new FilterResults();
				// The lookup result replaces mResultList even when it is null, so getCount drops
				// to 0 after a failed lookup.
				if (getSearchInfo().constraint != null) {
					// Retrieve the autocomplete results.
					mResultList = getAutocomplete(getSearchInfo());
					if (mResultList != null) {
						filterResults.values = mResultList;
						filterResults.count = mResultList.size();
					}
				}
				return filterResults;
			}

			@Override
			protected void publishResults(final FilterResults results) {
				ArrayList<PlaceAutocomplete> resultsArray;
				// The callback hears only non-empty results; an empty or failed search reaches it
				// not at all, but is still cached as an empty list.
				if (results != null && results.count > 0) {
					resultsArray = (ArrayList<PlaceAutocomplete>) results.values;
					mCallback.onResults(resultsArray, getSearchInfo().searchId);
				} else {
					resultsArray = new ArrayList<PlaceAutoCompleteAdapter.PlaceAutocomplete>();
				}
				mPreviousResults.put(getSearchInfo(), resultsArray);
				// Clearing the in-flight search before doPendingSearch lets the next queued search
				// start.
				mCurrentSearchInfo = null;
				doPendingSearch();
			}
		};
	}

	public int getCount() {
		// Copies the volatile field to a local so the null check and size() see the same list.
		final ArrayList<PlaceAutocomplete> resultList = mResultList;
		return resultList == null ? 0 : resultList.size();
	}

	public PlaceAutocomplete getItem(final int position) {
		return mResultList.get(position);
	}

	public void searchPlaces(final CharSequence constraint, final LatLngBounds bounds, final AutocompleteFilter filter, final int searchId) {
		// constraint must be non-null because toString() is called on it.
		final SearchInfo info = new SearchInfo(constraint.toString(),bounds,filter,searchId);

		synchronized (mPendingSearchInfo) {
			mPendingSearchInfo.add(info);
		}

		doPendingSearch();
	}
}
