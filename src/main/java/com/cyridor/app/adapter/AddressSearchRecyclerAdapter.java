/*
 * Presents one flat list built from three sections kept in separate lists, in this order: search
 * results, then recents, then favorites. A flat position is mapped onto a section by subtracting
 * the sizes of the sections before it. Callers fill the sections with setSearchResults, setRecents
 * and setFavorites, or insert and remove single rows with addItem and removeItem, and each of
 * these sends the matching RecyclerView notifications. Binding a row sends its tap to the
 * callback's selectedAddress and gives its more button a popup menu whose choice goes back to the
 * callback. The last row hides its divider, so any change to which row is last also rebinds the
 * row next to it.
 */
package com.cyridor.app.adapter;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.fragment.adapter.PlaceAutoCompleteAdapter;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;
import com.cyridor.app.components.fontmaterial.TextMaterial;
import com.cyridor.datatypes.ridepoint.AddressLocation;
import com.cyridor.geo.Location;

import java.util.ArrayList;

public class AddressSearchRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are both the section an Address belongs to and the view type that
     * getItemViewType returns.
     */
    public static final int ADDRESS_TYPE_SEARCH = 0;
    public static final int ADDRESS_TYPE_RECENT = 1;
    public static final int ADDRESS_TYPE_FAVORITE = 2;

    private Activity mParentActivity;
    private AddressSearchRecyclerAdapterCallback mCallback;

    /**
     * The display order is these three lists in sequence. Flat position p is in the search list
     * when p is below its size; otherwise the recents list is checked after subtracting that size,
     * then the favorites list after subtracting the recents size.
     */
    private ArrayList<Address> mSearchAddresses = new ArrayList<Address>();
    private ArrayList<Address> mRecentAddresses = new ArrayList<Address>();
    private ArrayList<Address> mFavoriteAddresses = new ArrayList<Address>();

    /**
     * Set when a row's more button opens its popup and read when a menu item is chosen, so the
     * flat position is worked out at selection time rather than at bind time.
     */
    private Address mTargetedAddress;

    /**
     * Returns true only for the menu id it handles, so any other item is reported as not consumed.
     */
    private PopupMenu.OnMenuItemClickListener mSearchItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.menu_list_item_search_add_favorite:
                    // getPositionOfAddress gives -1 if the targeted address is no longer listed,
                    // and that -1 is passed to the callback as is.
                    int position = getPositionOfAddress(mTargetedAddress);
                    mCallback.addFavorite(position);
                    return true;
            }
            return false;
        }
    };

    private PopupMenu.OnMenuItemClickListener mRecentItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.menu_list_item_recent_add_favorite:
                    int position = getPositionOfAddress(mTargetedAddress);
                    mCallback.addFavorite(position);
                    return true;
                case R.id.menu_list_item_recent_remove:
                    position = getPositionOfAddress(mTargetedAddress);
                    mCallback.removeRecent(position);
                    return true;
            }
            return false;
        }
    };

    private PopupMenu.OnMenuItemClickListener mFavoriteItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_list_item_favorite_remove_favorite:
                    int position = getPositionOfAddress(mTargetedAddress);
                    mCallback.removeFavorite(position);
                    return true;
            }
            return false;
        }
    };

    public AddressSearchRecyclerAdapter(Activity parent, AddressSearchRecyclerAdapterCallback cb) {
        super();
        this.mParentActivity = parent;
        this.mCallback = cb;
    }

    /**
     * Returns the index of occurrence n+1 counting from zero, so n=0 finds the first match and n=1
     * the second; -1 if there are fewer. For "a,b,c" with n=1, the first indexOf gives 1 and one
     * loop step gives 3.
     */
    public static int nthOccurrence(String str, char c, int n) {
        int pos = str.indexOf(c, 0);
        while (n-- > 0 && pos != -1)
            pos = str.indexOf(c, pos+1);
        return pos;
    }

    /**
     * Uses the same section mapping as getAddressAtPosition; a position past the total ends in the
     * favorites remove, which throws IndexOutOfBoundsException.
     */
    private void removeAddressAtPosition(int position) {
        if(position < mSearchAddresses.size()) {
            mSearchAddresses.remove(position);
        } else {
            position -= mSearchAddresses.size();
            if(position < mRecentAddresses.size()){
                mRecentAddresses.remove(position);
            } else {
                position -= mRecentAddresses.size();
                mFavoriteAddresses.remove(position);
            }
        }
    }


    /**
     * position is an index inside the address's own section, not a flat index, and null appends to
     * the end of that section. The notification adds the sizes of earlier sections: with 2 search
     * and 3 recent rows, inserting a recent at 1 notifies flat position 3.
     */
    public void addItem(Integer position, Address address) {

        Address oldLastAddress = null;
        Address newLastAddress = null;

        // The last row before the insert is kept so the code can tell whether the insert changed
        // the tail of the list.
        if(getItemCount() > 0) {
            oldLastAddress = getAddressAtPosition(getItemCount()-1);
        }

        switch (address.addressType) {
            case ADDRESS_TYPE_SEARCH:
                if(position == null) {
                    position = mSearchAddresses.size();
                }
                mSearchAddresses.add(position, address);
                notifyItemInserted(position);
                break;
            case ADDRESS_TYPE_RECENT:
                if(position == null) {
                    position = mRecentAddresses.size();
                }
                mRecentAddresses.add(position, address);
                notifyItemInserted(position+mSearchAddresses.size());
                break;
            case ADDRESS_TYPE_FAVORITE:
                if(position == null) {
                    position = mFavoriteAddresses.size();
                }
                mFavoriteAddresses.add(position, address);
                notifyItemInserted(position+mSearchAddresses.size()+mRecentAddresses.size());
                break;
        }


        // When a new row became last, the old last row (now at count-2) is rebound so its divider
        // shows again. Rows are compared by reference here, not with equals.
        if(getItemCount() > 0) {
            newLastAddress = getAddressAtPosition(getItemCount()-1);
        }

        if(oldLastAddress != null && newLastAddress != null) {
            if(oldLastAddress != newLastAddress) {
                notifyItemChanged(getItemCount()-2);
            }
        }
    }

    /**
     * Negative positions return null. Example: with 1 search, 2 recent and 3 favorite rows,
     * position 4 becomes 3 after search and 1 after recents, giving favorites.get(1).
     */
    public Address getAddressAtPosition(int position) {
        if(position < mSearchAddresses.size()) {
            if(position >= 0) {
                return mSearchAddresses.get(position);
            }
        } else {
            position -= mSearchAddresses.size();
            if(position < mRecentAddresses.size()){
                if(position >= 0) {
                    return mRecentAddresses.get(position);
                }
            } else {
                position -= mRecentAddresses.size();
                if(position >= 0) {
                    return mFavoriteAddresses.get(position);
                }
            }
        }

        return null;
    }

    public int getFavoritesStartPosition() {
        return mSearchAddresses.size()+mRecentAddresses.size();
    }

    /**
     * The sum of the three section sizes; an empty adapter reports 0.
     */
    @Override public int getItemCount() {
        return mSearchAddresses.size() + mRecentAddresses.size() + mFavoriteAddresses.size();
    }

    /**
     * -1 occurs only when getAddressAtPosition returns null. onCreateViewHolder inflates the same
     * layout for every type.
     */
    @Override public int getItemViewType(int position) {
        Address address = getAddressAtPosition(position);

        if(address != null) {
            return address.addressType;
        } else {
            return -1;
        }
    }

    /**
     * A linear scan with equals that returns the first match or -1. AddressSearch compares by
     * fields, while the other Address types use Object identity.
     */
    public int getPositionOfAddress(Address address) {
        for(int i = 0; i < getItemCount(); i++) {
            Address temp = getAddressAtPosition(i);
            if(temp != null) {
                if(temp.equals(address)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * The cast relies on onCreateViewHolder always creating ViewHolderAddressItem.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolderAddressItem viewHolderAddressItem = (ViewHolderAddressItem) holder;

        final Address addressSearch = getAddressAtPosition(position);
        if(addressSearch == null) {
            return;
        }

        String description = addressSearch.getDescription();


        String descriptionFirstPart = description;
        // Commas are counted by removing them and comparing lengths. With three or more commas the
        // short line keeps the text before the second comma: "A, B, C, D" has its second comma at
        // index 4, so the short line is "A, B". With one comma the full text is shown.
        int numOfCommas = description.length() - description.replace(",", "").length();
        int indexOfComma = nthOccurrence(description, ',', 1);
        if(numOfCommas > 1 && (indexOfComma > -1 && indexOfComma < description.length())) {
            descriptionFirstPart = description.substring(0, indexOfComma);
            viewHolderAddressItem.descriptionTextView.setText(descriptionFirstPart);
        } else {
            viewHolderAddressItem.descriptionTextView.setText(description);
        }

        // For recent and favorite rows, the switch below overwrites this full line with the
        // location's name.
        viewHolderAddressItem.descriptionFullTextView.setText(description);

        // Only the final row hides its divider; addItem and removeItem rebind the affected
        // neighbour to keep this rule.
        if(position == (getItemCount()-1)) {
            viewHolderAddressItem.lineView.setVisibility(View.GONE);
        } else {
            viewHolderAddressItem.lineView.setVisibility(View.VISIBLE);
        }

        // The position is looked up again at click time instead of capturing the bound position,
        // because rows can shift without being rebound.
        viewHolderAddressItem.fullLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            int position = getPositionOfAddress(addressSearch);
            mCallback.selectedAddress(position);
            }
        });

        mParentActivity.registerForContextMenu(viewHolderAddressItem.moreButtonMaterial);

        final ViewHolderAddressItem finalViewHolderAddressItem = viewHolderAddressItem;
        // This lookup cannot be null because the same position was checked above. The casts in the
        // cases depend on the subclass constructors, which set the matching addressType.
        switch (getAddressAtPosition(position).addressType) {
            case ADDRESS_TYPE_SEARCH:
                viewHolderAddressItem.iconTextMaterial.setText("\uf1c3");
                viewHolderAddressItem.moreButtonMaterial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records which row the popup belongs to, so the menu listener can find
                        // its current position after the user chooses an item.
                        mTargetedAddress = addressSearch;
                        PopupMenu popup = new PopupMenu(mParentActivity, finalViewHolderAddressItem.moreButtonMaterial);
                        popup.setOnMenuItemClickListener(mSearchItemClickListener);
                        popup.getMenuInflater().inflate(R.menu.menu_list_item_search, popup.getMenu());
                        popup.show();
                    }
                });
                break;
            case ADDRESS_TYPE_RECENT:
                AddressRecent addressRecent = (AddressRecent) addressSearch;
                viewHolderAddressItem.descriptionFullTextView.setText((addressRecent.getLocation().mName));
                viewHolderAddressItem.iconTextMaterial.setText("\uf336");
                viewHolderAddressItem.moreButtonMaterial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTargetedAddress = addressSearch;
                        PopupMenu popup = new PopupMenu(mParentActivity, finalViewHolderAddressItem.moreButtonMaterial);
                        popup.setOnMenuItemClickListener(mRecentItemClickListener);
                        popup.getMenuInflater().inflate(R.menu.menu_list_item_recent, popup.getMenu());
                        popup.show();
                    }
                });
                break;
            case ADDRESS_TYPE_FAVORITE:
                AddressFavorite addressFavorite = (AddressFavorite) addressSearch;
                viewHolderAddressItem.descriptionFullTextView.setText(addressFavorite.getLocation().mName);
                viewHolderAddressItem.iconTextMaterial.setText("\uf27d");
                viewHolderAddressItem.moreButtonMaterial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTargetedAddress = addressSearch;
                        PopupMenu popup = new PopupMenu(mParentActivity, finalViewHolderAddressItem.moreButtonMaterial);
                        popup.setOnMenuItemClickListener(mFavoriteItemClickListener);
                        popup.getMenuInflater().inflate(R.menu.menu_list_item_favorite, popup.getMenu());
                        popup.show();
                    }
                });
                break;
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_address, parent, false);
        return new ViewHolderAddressItem(view);
    }

    /**
     * position is flat. If the removed row was last, the new last row is rebound so its divider
     * hides: with 5 rows, removing 4 then calls notifyItemChanged(3).
     */
    public void removeItem(int position) {
        boolean removingLastItem = false;
        if(position == getItemCount()-1) {
            removingLastItem = true;
        }
        removeAddressAtPosition(position);
        notifyItemRemoved(position);

        if(removingLastItem) {
            notifyItemChanged(getItemCount()-1);
        }
    }

    /**
     * When there are no search results, favorites are replaced and the whole list is refreshed.
     * Otherwise the old favorites range (which starts after search and recents) is announced as
     * removed, and each new favorite is inserted through addItem at its own index, so the changes
     * animate row by row.
     */
    public void setFavorites(ArrayList<AddressFavorite> newDataset) {
        if(mSearchAddresses.size() == 0) {
            mFavoriteAddresses.clear();
            if(newDataset != null && newDataset.size() > 0) {
                mFavoriteAddresses.addAll(newDataset);
            }
            notifyDataSetChanged();
        } else {
            int positionStart = mSearchAddresses.size()+mRecentAddresses.size();

            int originalSize = mFavoriteAddresses.size();
            mFavoriteAddresses.clear();
            notifyItemRangeRemoved(positionStart, originalSize);

            if(newDataset != null) {
                for (int i = 0; i < newDataset.size(); i++) {
                    // contains uses equals and skips entries already inserted in this pass.
                    if (!mFavoriteAddresses.contains(newDataset.get(i))) {
                        addItem(i, newDataset.get(i));
                    }
                }
            }
        }
    }

    /**
     * Works like setFavorites, but the recents range starts right after the search results.
     */
    public void setRecents(ArrayList<AddressRecent> newDataset) {
        if(mSearchAddresses.size() == 0) {
            mRecentAddresses.clear();
            if(newDataset != null && newDataset.size() > 0) {
                mRecentAddresses.addAll(newDataset);
            }
            notifyDataSetChanged();
        } else {
            int positionStart = mSearchAddresses.size();

            int originalSize = mRecentAddresses.size();
            mRecentAddresses.clear();
            notifyItemRangeRemoved(positionStart, originalSize);

            if(newDataset != null) {
                for (int i = 0; i < newDataset.size(); i++) {
                    if (!mRecentAddresses.contains(newDataset.get(i))) {
                        addItem(i, newDataset.get(i));
                    }
                }
            }
        }
    }

    /**
     * Returns whether rows were added or removed. On an empty adapter the list is filled directly
     * and the result is true only if newDataset had items. Otherwise search rows missing from
     * newDataset are removed and new ones are inserted at their index in newDataset.
     */
    public boolean setSearchResults(ArrayList<AddressSearch> newDataset) {
        boolean notifyHasChanged = false;

        if(getItemCount() == 0) {
            mSearchAddresses.clear();
            if(newDataset != null && newDataset.size() > 0) {
                mSearchAddresses.addAll(newDataset);
                notifyHasChanged = true;
            }
            notifyDataSetChanged();
        } else {
            int i = 0;
            // Search is the first section, so index i here is also the flat position that
            // removeItem expects.
            while (i < mSearchAddresses.size()) {
                if(mSearchAddresses.get(i).addressType == ADDRESS_TYPE_SEARCH) {
                    AddressSearch address = (AddressSearch) mSearchAddresses.get(i);
                    // A null newDataset removes every search row.
                    if (newDataset != null ? !newDataset.contains(address) : true) {
                        // i is not advanced after a removal, because the next row has shifted into
                        // index i.
                        removeItem(i);
                        notifyHasChanged = true;
                    } else {
                        i++;
                    }
                }

            }

            if(newDataset != null) {
                for (int j = 0; j < newDataset.size(); j++) {
                    if (!mSearchAddresses.contains(newDataset.get(j))) {
                        addItem(j, newDataset.get(j));
                        notifyHasChanged = true;
                    }
                }
            }
        }

        return notifyHasChanged;
    }

    /**
     * Caches the child views of one inflated row so that binding does not search for them again.
     */
    public static class ViewHolderAddressItem extends RecyclerView.ViewHolder {
        public LinearLayout fullLinearLayout;
        public TextMaterial iconTextMaterial;
        public TextView descriptionTextView;
        public TextView descriptionFullTextView;
        public View lineView;
        public ButtonMaterial moreButtonMaterial;

        public ViewHolderAddressItem(View view) {
            super(view);
            this.fullLinearLayout = (LinearLayout) view.findViewById(R.id.list_item_address_linear_layout_full);
            this.iconTextMaterial = (TextMaterial) view.findViewById(R.id.list_item_address_font_material_icon);
            this.descriptionTextView = (TextView) view.findViewById(R.id.list_item_address_text_view_description);
            this.descriptionFullTextView = (TextView) view.findViewById(R.id.list_item_address_text_view_description_full);
            this.lineView = view.findViewById(R.id.list_item_address_view_line);
            this.moreButtonMaterial = (ButtonMaterial) view.findViewById(R.id.list_item_address_button_material_more);
        }
    }

    /**
     * The base row type holding the section type and description. It has no equals override, so
     * lookups on plain Address instances use identity.
     */
    public static class Address {
        private int addressType;
        private String description;

        public Address(int addressType, String mDescription) {
            this.addressType = addressType;
            this.description = mDescription;
        }

        public int getAddressType() {
            return addressType;
        }

        public String getDescription() {
            return description;
        }
    }

    public static class AddressRecent extends Address {

        private Location location;

        public AddressRecent(String description, Location location) {
            super(ADDRESS_TYPE_RECENT, description);
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    public static class AddressFavorite extends Address {

        private Location location;

        public AddressFavorite(String description, Location location) {
            super(ADDRESS_TYPE_FAVORITE, description);
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    public static class AddressSearch extends Address {
        private AddressLocation addressLocation;
        private PlaceAutoCompleteAdapter.PlaceAutocomplete placeAutocomplete;

        public AddressSearch(String description, AddressLocation addressLocation, PlaceAutoCompleteAdapter.PlaceAutocomplete placeAutocomplete) {
            super(ADDRESS_TYPE_SEARCH, description);
            this.addressLocation = addressLocation;
            this.placeAutocomplete = placeAutocomplete;
        }

        public AddressLocation getAddressLocation() {
            return addressLocation;
        }

        public PlaceAutoCompleteAdapter.PlaceAutocomplete getPlaceAutocomplete() {
            return placeAutocomplete;
        }

        /**
         * Two AddressSearch objects are equal when addressLocation and placeAutocomplete are each
         * either null in both or equal by their own equals; description is not compared. For any
         * other object, Object identity decides.
         */
        @Override
        public boolean equals(Object obj) {
            boolean retVal = true;
            if(obj instanceof AddressSearch) {
                AddressSearch addressSearch = (AddressSearch) obj;

                boolean addressLocationEqual = false;
                if(this.addressLocation == null && addressSearch.addressLocation == null) {
                    addressLocationEqual = true;
                } else if(this.addressLocation != null && this.addressLocation.equals(addressSearch.addressLocation)) {
                    addressLocationEqual = true;
                }
                retVal &= addressLocationEqual;

                boolean placeAutocompleteEqual = false;
                if(this.placeAutocomplete == null && addressSearch.placeAutocomplete == null) {
                    placeAutocompleteEqual = true;
                } else if(this.placeAutocomplete != null && this.placeAutocomplete.equals(addressSearch.placeAutocomplete)) {
                    placeAutocompleteEqual = true;
                }
                retVal &= placeAutocompleteEqual;

            } else {
                retVal = super.equals(obj);
            }

            return retVal;
        }
    }

    /**
     * Each method receives the flat position found through getPositionOfAddress at the moment of
     * the user action.
     */
    public interface AddressSearchRecyclerAdapterCallback {
        void selectedAddress(int position);
        void removeRecent(int position);
        void addFavorite(int position);
        void removeFavorite(int position);
    }

}
