/*
 * Shows a full list of countries in a RecyclerView dialog. The list adapter is filled from
 * CountryUtils.getCountries() as soon as the fragment is constructed. Because the adapter exists
 * before any view does, setCallback can pass the selection listener to it right after newInstance.
 * The window has no title, ignores outside touches and uses the booking-flow animation. show is
 * skipped when a fragment with the same tag is already registered.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cyridor.app.R;
import com.cyridor.app.activity.util.CountryUtils;
import com.cyridor.app.base.dialog.adapter.CountryListAdapter;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;

import java.util.ArrayList;

public class CountrySelectionDialog extends DialogFragment {
	

	private ButtonMaterial mCloseButton;
	private RecyclerView mCountryRecyclerView;
	private CountryListAdapter mCountryRecyclerAdapter;
	
	/**
	 * Building the adapter here rather than in onCreateView means setCallback never finds it null,
	 * even before the dialog is shown.
	 */
	public CountrySelectionDialog() {
		populateCountryAdapter();
	}
	
	public static CountrySelectionDialog newInstance() {
		return new CountrySelectionDialog();
	}
	
	private void populateCountryAdapter() {
		mCountryRecyclerAdapter = new CountryListAdapter();
		// The two lists run in parallel: a name and its ISO code share the same index, in the
		// order getCountries returns them.
		ArrayList<String> countries = new ArrayList<>();
		ArrayList<String> countriesISO = new ArrayList<>();
		for(CountryUtils.CountryNameISO countryCode : CountryUtils.getCountries()) {
			countries.add(countryCode.countryName);
			countriesISO.add(countryCode.countryISO);
		}
		mCountryRecyclerAdapter.setCountries(countries, countriesISO);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Android requires requestFeature before any content is set on the window, which is why it
		// runs straight after the base dialog is created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The close button is the only way out besides the back key, so a stray tap outside cannot
		// close the list.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().getAttributes().windowAnimations = R.style.BookingFlowDialogAnimation;
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_country_selection, null);

		mCountryRecyclerView = (RecyclerView) view.findViewById(R.id.dialog_country_selection_recycler);

		RecyclerView.LayoutManager layoutManage = new LinearLayoutManager(getActivity());
		mCountryRecyclerView.setLayoutManager(layoutManage);
		
		mCountryRecyclerView.setAdapter(mCountryRecyclerAdapter);
		
		mCloseButton = (ButtonMaterial) view.findViewById(R.id.dialog_country_selection_close_button);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return view;
	}
	
	
	public void setCallback(CountryListAdapter.CountrySelectionListener callback) {
		mCountryRecyclerAdapter.setCallback(callback);
	}
	
	@Override
	public void show(FragmentManager fm, String tag) {
		// Prevents a second copy of the dialog, for example from a quick double tap, while one
		// with this tag is already added.
		if (fm.findFragmentByTag(tag) == null) {
			super.show(fm, tag);
		}
	}
	

}
