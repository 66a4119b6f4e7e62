/*
 * Lets the user pick a country from a list and hands the choice back to the caller. onCreate fills
 * the adapter from CountryUtils.getCountries. A tap looks up that country's phone code in
 * CountryUtils.mCountryMap, then returns name, ISO code and phone code with RESULT_OK. The back
 * key finishes without setting a result, so the caller gets RESULT_CANCELED. Both exits use the
 * same slide-out transition when the view_animations resource is true.
 */
package com.cyridor.app.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyridor.app.R;
import com.cyridor.app.activity.util.CountryUtils;
import com.cyridor.app.adapter.CountryListAdapter;

import java.util.ArrayList;

public class CountrySelectionActivity extends Activity{
	
	private ListView 			mCountryListView;
	private CountryListAdapter	mCountryAdapter;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	
		// Replaces the theme's window background with a transparent drawable before the layout is
		// set.
		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		getWindow().setBackgroundDrawable(colorDrawable);
		
		setContentView(R.layout.activity_country_selection);
		
		mCountryAdapter = new CountryListAdapter(this);
		mCountryListView = (ListView)findViewById(R.id.countryListView);
		mCountryListView.setAdapter(mCountryAdapter);
		mCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListAdapter countryAdapter = ((ListView)parent).getAdapter();
				
				String countryName = ((CountryListAdapter)countryAdapter).getCountryName(position);
				String countryCode = ((CountryListAdapter)countryAdapter).getCountryCode(position);
				// Every code shown in the list needs an entry in mCountryMap; a missing one makes
				// get return null, and reading phoneCode then throws.
				int phoneCode = CountryUtils.mCountryMap.get(countryCode).phoneCode;
				Intent intent = new Intent();
				intent.putExtra("country_name", countryName);
				intent.putExtra("country_code", countryCode);
				intent.putExtra("phone_code", phoneCode);
				setResult(RESULT_OK, intent);
				finish();
				// overridePendingTransition comes right after finish so the slide-out applies to
				// this exit.
				if( getResources().getBoolean(R.bool.view_animations)){
					overridePendingTransition(R.anim.still,R.anim.slide_out_bottom);
				}
			}
			
		});
		
		// Set all countries in adapter
		ArrayList<String> countryNames = new ArrayList<String>();
		ArrayList<String> countryCodes = new ArrayList<String>();
		// Names and codes are added to two parallel lists in the same order, so adapter position i
		// pairs the i-th name with the i-th code.
		for(CountryUtils.CountryNameISO countryNameISO : CountryUtils.getCountries()){
			countryNames.add(countryNameISO.countryName);
			countryCodes.add(countryNameISO.countryISO);
		}
		
		mCountryAdapter.setCountries(countryNames, countryCodes);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if( getResources().getBoolean(R.bool.view_animations)){
            	overridePendingTransition(R.anim.still,R.anim.slide_out_bottom);
        	}
		}else{
			return super.onKeyDown(keyCode, event);
		}
        // Reached only for the back key, which was handled above, so the base handler is not
        // called for it.
        return false;
	}
}
