/*
 * Shows a list of country names backed by an array of name/code pairs that setCountries builds.
 * Each row is a CountryListItemView that displays the name and is reused through convertView.
 * getItem and getItemId return the position itself, so callers read the data by position with
 * getCountryName and getCountryCode.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorBrandingSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for a country list.
 *
 */

public class CountryListAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Starts empty, so getCount is 0 until setCountries runs.
	 */
	private CountryWrapper[] mCountries = new CountryWrapper[0];
	
	/**
	 * A row is a vertical layout holding one padded text; update changes only that text, so a
	 * recycled row needs no other rebuilding.
	 */
	private class CountryListItemView extends LinearLayout
	{
		private TextView mTextView;
		
		public CountryListItemView( Context context, CountryWrapper obj )
		{
			super(context);
			
			this.setOrientation(LinearLayout.VERTICAL);
			this.setBackgroundResource(R.drawable.background_list_item);
			
			mTextView = new TextView(context);
			mTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			mTextView.setTextColor(CyriDorBrandingSettings.getTextTitleColor());
			mTextView.setPadding(5, 15, 5, 15);
			
			this.addView(mTextView, new LinearLayout.LayoutParams(	LayoutParams.MATCH_PARENT, 
																	LayoutParams.WRAP_CONTENT));
			
			this.update(obj, context);
		} // constructor
		
		public void update( CountryWrapper item, Context context )
		{
			mTextView.setText(item.mCountryName);
		} // update
	}

	public CountryListAdapter( Context context )
	{
		super();
	
		mContext	= context;
	} // constructor

	public int getCount() {
		return mCountries.length;
	}

	/**
	 * Returns the boxed position, not the country.
	 */
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return Integer.valueOf(position);
	}

	public ArrayList<String> getCountries() {
		final ArrayList<String> _result = new ArrayList<>();
		for(int i = 0; i < mCountries.length; i++){
			_result.add(mCountries[i].mCountryName);
		}
		return _result;
	}

	public String getCountryName( int position ) {
		return mCountries[position].mCountryName;
	}

	public String getCountryCode(int position) {
		return mCountries[position].mCountryCode;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	public class CountryWrapper {
		
		public String mCountryName;
		public String mCountryCode;
		
		public CountryWrapper( String name, String code ){
			
			mCountryName 	= name;
			mCountryCode	= code;
		}
	}

	/**
	 * The cast of convertView works because this adapter creates every row and declares a single
	 * view type.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		CountryListItemView itemView = null;
		if( convertView == null )
		{
			itemView = new CountryListItemView(mContext, mCountries[position]);
		}
		else
		{
			itemView = (CountryListItemView)convertView;
			itemView.update(mCountries[position], mContext);
		}

		return itemView;
	}

	/**
	 * Sets the list's items.
	 * @param items The items to set.
	 * @param codes The correspondent country codes.
	 */
	public void setCountries(final List<String> items, final List<String> codes){
		// items and codes are parallel lists. i counts every item, including null or empty names
		// that are skipped, so the codes stay aligned: items [X, "", Y] with codes [a, b, c] give
		// pairs (X, a) and (Y, c). codes must be at least as long as items.
		final List<CountryWrapper> _data = new ArrayList<>();
		int i = 0;
		for(String item : items){
			if(item != null && item.isEmpty() == false){
				_data.add(new CountryWrapper(item, codes.get(i)));
			}
			i++;
		}
		mCountries = new CountryWrapper[_data.size()];
		mCountries = _data.toArray(mCountries);
		notifyDataSetChanged();
	}
}
