/*
 * Shows country names as clickable cards and reports the matching country code and name to a
 * listener when one is tapped. setCountries pairs two parallel lists by index, drops entries whose
 * name is null or empty, replaces the backing array and redraws the list. Each bind attaches a
 * click listener for the country at that position.
 */
package com.cyridor.app.base.dialog.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;

import java.util.ArrayList;
import java.util.List;

public class CountryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface CountrySelectionListener {
        void onCountrySelected(String pCountryCode, String pCountryName);
    }

    private CountrySelectionListener mCallback;

    /**
     * Starts empty, so the list shows no rows until setCountries is called.
     */
    private CountryWrapper[] mCountries = new CountryWrapper[0];

    public class CountryWrapper {
        public String mCountryName;
        public String mCountryCode;

        public CountryWrapper(String pName, String pCode) {
            mCountryName = pName;
            mCountryCode = pCode;
        }
    }

    @Override
    public int getItemCount() {
        return mCountries.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CountryListViewHolder countryListViewHolder = (CountryListViewHolder) holder;
        final CountryWrapper country =  mCountries[position];
        countryListViewHolder.mCountryTextView.setText(country.mCountryName);
        // The listener is set again on every bind, so a recycled card always reports the country
        // it is currently showing.
        countryListViewHolder.mCardBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until setCallback has been given a listener.
                if(mCallback != null) {
                    mCallback.onCountrySelected(country.mCountryCode, country.mCountryName);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CountryListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_country_list_item, parent, false));
    }

    public void setCallback(CountrySelectionListener pCountrySelectionListener) {
        mCallback = pCountrySelectionListener;
    }

    /**
     * Returns a new list of names in display order, without the codes.
     */
    public ArrayList<String> getCountries() {
        ArrayList<String> countries = new ArrayList<String>();

        for (int i = 0; i < mCountries.length; i++) {
            countries.add(mCountries[i].mCountryName);
        }

        return countries;
    }

    /**
     * The counter advances for skipped names as well, which keeps the codes lined up with the
     * names. For example, names [A, "", C] with codes [a, b, c] give the pairs A/a and C/c.
     * countryCodes must hold an entry at the index of each name that is kept, or get throws
     * IndexOutOfBoundsException.
     */
    public void setCountries(List<String> displayNames, List<String> countryCodes) {
        List<CountryWrapper> list = new ArrayList<CountryWrapper>();


        int counter = 0;
        for (String name : displayNames) {
            if (name != null && !name.isEmpty()) {
                list.add(new CountryWrapper(name, countryCodes.get(counter)));
            }
            counter++;
        }

        // The array sized here only supplies the type; toArray fills it because it already has the
        // right length.
        this.mCountries = new CountryWrapper[list.size()];
        this.mCountries = list.toArray(mCountries);

        notifyDataSetChanged();
    }

    private class CountryListViewHolder extends RecyclerView.ViewHolder {
        protected TextView mCountryTextView;
        protected CardView mCardBackground;

        public CountryListViewHolder(View itemView) {
            super(itemView);

            mCountryTextView = (TextView)itemView.findViewById(R.id.view_country_list_item_country_text);
            mCardBackground = (CardView)itemView.findViewById(R.id.view_country_list_item_card_background);
        }
    }
}
