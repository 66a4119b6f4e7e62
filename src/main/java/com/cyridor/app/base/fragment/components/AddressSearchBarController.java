/*
 * Drives an address bar that switches between three states: NORMAL shows the current name, SEARCH
 * shows a place autocomplete list merged with recents and favorites, and EDIT lets the user rename
 * the address. All state changes go through setCurrentState, which animates the panels, registers
 * or unregisters a back-button catcher, notifies the host callback and, on return to NORMAL, sends
 * one analytics event. Typing posts a delayed SearchRunnable on a Handler. It sends one Places
 * autocomplete request, biased to a small box around the current location or to the whole world.
 * The responses are merged into the shared mSearchResults list. Picking a search result geocodes
 * its place id through the maps proxy before the location is reported or saved as a favorite.
 */
package com.cyridor.app.base.fragment.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.cyridor.app.R;
import com.cyridor.app.adapter.AddressSearchRecyclerAdapter;
import com.cyridor.app.adapter.DynamicLinearLayoutManager;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.CustomConfirmDialog;
import com.cyridor.app.base.fragment.adapter.AutoCompleteAdapter;
import com.cyridor.app.base.fragment.adapter.PlaceAutoCompleteAdapter;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;
import com.cyridor.app.components.fontmaterial.TextMaterial;
import com.cyridor.app.geo.JwtSuppliedMapsProxyGeocoder;
import com.cyridor.app.managers.FavoritesManager;
import com.cyridor.app.managers.InterfaceManager;
import com.cyridor.app.util.ToPixelsConverter;
import com.cyridor.app.util.ViewAnimators;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.geo.Location;
import com.cyridor.geo.MapsProxyGeocoder;
import com.cyridor.geo.data.MapsProxyGeocodeResponse;

import java.util.ArrayList;
import java.util.Collections;

import jp.wasabeef.recyclerview.animators.FadeInRightAnimator;

public class AddressSearchBarController {

    /**
     * Used for the autocomplete request only when no local box has been set. It spans latitude -85
     * to 85 and the full longitude range.
     */
    private static final LatLngBounds BOUNDS_WORLD = new LatLngBounds(
            new LatLng(-85, -180), new LatLng(85, 180));

    /**
     * NORMAL is the resting state; SEARCH and EDIT each open their own panel, and only one state
     * is active at a time.
     */
    public enum SearchBarState { NORMAL, SEARCH, EDIT }

    /**
     * Implemented by the host so it can resize or dim itself when the bar opens, take the chosen
     * location, and apply a renamed address.
     */
    public interface AddressSearchCallback {
        /**
         * Receives true whenever the state becomes SEARCH or EDIT, and false when it returns to
         * NORMAL.
         */
        void onAddressBarFocusChange(boolean focusGained);
        /**
         * Called only with a non-null location: a favorite or recent row directly, or a search
         * result once the geocoder returns at least one match.
         */
        void onLocationSelected(Location location);
        /**
         * Receives the edit text either from the confirm path or from the watcher that fires when
         * a newline is typed, with newlines removed.
         */
        void onAddressEdited(String address);
    }

    private CyriDorAppBase mApp;

    private FragmentActivity mActivityContext;
    private GoogleApiClient mGoogleApiClient;
    private AddressSearchCallback mCallback;

    private LinearLayout mSearchAndNormalStateLinearLayout;
    private LinearLayout mNormalStateLinearLayout;
    private LinearLayout mSearchStateLinearLayout;
    private LinearLayout mAddressSearchLinearLayout;

    private DynamicLinearLayoutManager mLinearLayoutManager;

    private LinearLayout mAddressEditLinearLayout;
    private EditText mEditEditText;
    private LinearLayout mEditStateLinearLayout;

    private EditText mSearchEditText;
    private Button mAddressSearchButton;
    private Button mAddressEditButton;

    private RecyclerView mAddressesRecyclerView;
    private AddressSearchRecyclerAdapter mAddressesRecyclerAdapter;

    private AutoCompleteAdapter mAutoCompleteAdapter;

    private TextView mNameTextView;
    private TextView mPickupTextView, mDestinationTextView;

    private LinearLayout mAddressDisplayLinearLayout;

    private ButtonMaterial mCancelEditButtonMaterial, mRestoreEditButtonMaterial;
    private ButtonMaterial mConfirmEditButtonMaterial;

    private ButtonMaterial mClearSearchButtonMaterial;

    private TextMaterial mSearchingTextMaterial;

    /**
     * Accumulates counts for the current opening of the bar and is flushed by setCurrentState each
     * time the state returns to NORMAL.
     */
    private AutocompleteSelectedEventLogger eventLogger = new AutocompleteSelectedEventLogger();

    /**
     * Obtained from the application in the constructor and used only to turn an autocomplete place
     * id into coordinates.
     */
    private JwtSuppliedMapsProxyGeocoder geocoder;

    /**
     * Collects how many autocomplete requests were sent and whether any search result was picked
     * or favorited, then reports both as a single custom analytics event.
     */
    public class AutocompleteSelectedEventLogger {
        /**
         * Incremented once per request issued by SearchRunnable, so several searches in one
         * opening of the bar add up.
         */
        private int autocompleteRequests = 0;
        /**
         * Set by picking or favoriting a row of type 0, and sent as the string "true" or "false".
         */
        private boolean selectedResult = false;

        public void logAutocompleteRequest() {
            autocompleteRequests++;
        }

        public void logSelectedResult() {
            selectedResult = true;
        }

        /**
         * Sends the event even when no request was made, for example after opening and closing
         * EDIT, in which case it reports 0 and "false".
         */
        public void logEvent() {
            Answers.getInstance().logCustom(new CustomEvent("AutocompleteSelected")
                    .putCustomAttribute("Autocompletes", autocompleteRequests)
                    .putCustomAttribute("SelectedResult", Boolean.toString(selectedResult)));
            // The reset starts the next opening of the bar with zero requests and no selection.
            autocompleteRequests = 0;
            selectedResult = false;
        }
    }

    /**
     * The address being shown and edited; refresh, the edit button, the restore button and the
     * confirm button all read it.
     */
    private CustomLocation mLocation;

    /**
     * Starts as NORMAL, matching the panels that hideSearch and hideEdit leave visible.
     */
    private SearchBarState mCurrentState = SearchBarState.NORMAL;

    /**
     * Runs a debounced autocomplete query on mSearchHandler. It is posted with a delay by the text
     * watcher or by onManualSearchTrigger, and its query is compared with the next one to skip
     * repeats.
     */
    public class SearchRunnable implements Runnable {
        private String query;
        public SearchRunnable(String query) {
            this.query = query;
        }
        @Override public void run() {
            // Locks the same list as the results callback, so clearing for a new query and merging
            // results from a response never interleave.
            synchronized(mSearchResults) {
                // An empty query drops the search rows and closes the spinner instead of issuing a
                // request.
                if (query == null || query.length() <= 0) {
                    if (mAddressesRecyclerAdapter.setSearchResults(null)) {
                        mAddressesRecyclerView.scrollToPosition(0);
                    }
                    stopSearchAnimation();
                    showSearch();
                    return;
                }
                // Results of the previous query are discarded before the new request goes out.
                mSearchResults.clear();
                // With a local box only the local search is sent; otherwise only the world search.
                // The ids are static and shared across all controller instances: local ids count
                // down from -1 and global ids count up from 1, so the two ranges never collide.
                if (mAutoCompleteAdapter instanceof PlaceAutoCompleteAdapter) {
                    mSearchesTotal = 0;
                    if (mLocalBounds != null) {
                        mSearchesTotal += 1;
                        eventLogger.logAutocompleteRequest();
                        ((PlaceAutoCompleteAdapter) mAutoCompleteAdapter).searchPlaces(query, mLocalBounds,
                                null, --sSearchIdLocal);
                    } else {
                        mSearchesTotal += 1;
                        eventLogger.logAutocompleteRequest();
                        ((PlaceAutoCompleteAdapter)mAutoCompleteAdapter).searchPlaces(query, BOUNDS_WORLD,
                                null, ++sSearchIdGlobal);
                    }
                }
                // The spinner stays visible until the callback brings the pending count to zero or
                // an empty query stops it.
                mSearchingTextMaterial.setVisibility(View.VISIBLE);
                startSearchAnimation();
            }
        }
    }

    /**
     * Remembered so a pending run can be cancelled by the next keystroke and so an identical query
     * is not sent twice.
     */
    private SearchRunnable mCurrentSearchRunnable = null;

    /**
     * Only the newest value is accepted by the results callback. The first world search uses 2.
     */
    private static int sSearchIdGlobal = 1;
    /**
     * Only the newest value is accepted by the results callback. The first local search uses -2.
     */
    private static int sSearchIdLocal = -1;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the controller, so
     * queued searches run on that thread.
     */
    private Handler mSearchHandler = new Handler();
    /**
     * Results from the geocoder are posted here so that the views and callbacks are touched on the
     * constructing thread's looper.
     */
    private Handler mResponseHandler = new Handler();

    /**
     * The number of responses still awaited for the newest query; the results list is rebuilt only
     * when it drops to zero.
     */
    private int mSearchesTotal = 0;

    /**
     * Guards startSearchAnimation so repeated searches do not restart the rotation.
     */
    private boolean mAnimatingSearch = false;

    /**
     * Set by setBoundsCenter from the shown location; while it is null, searches use BOUNDS_WORLD.
     */
    private LatLngBounds mLocalBounds = null;

    public AddressSearchBarController(FragmentActivity activityContext, GoogleApiClient client,
                                      View basisView, AddressSearchCallback callback) {
        mApp = (CyriDorAppBase) activityContext.getApplicationContext();
        mActivityContext = activityContext;
        mGoogleApiClient = client;
        mCallback = callback;
        geocoder = mApp.getGeocoder();
        // Views must be fetched first, because setupViews and initOthers attach listeners and
        // adapters to these fields.
        fetchViews(basisView);
        setupViews();
        initOthers();
    }

    /**
     * Only looks up the views, with no listeners attached. The ids must exist in basisView, or the
     * fields stay null.
     */
    private void fetchViews(View basisView) {
        mEditEditText = (EditText) basisView.findViewById(R.id.view_address_search_edit_text_edit);
        mEditStateLinearLayout = (LinearLayout) basisView.findViewById(R.id.view_address_search_linear_layout_edit_state);
        mSearchAndNormalStateLinearLayout = (LinearLayout) basisView.findViewById(R.id.view_address_search_linear_layout_search_and_normal_state);
        mAddressesRecyclerView = (RecyclerView) basisView.findViewById(R.id.view_address_search_recycler_view_addresses);
        mSearchEditText = (EditText) basisView.findViewById(R.id.view_address_search_edit_text_search);
        mAddressDisplayLinearLayout = (LinearLayout) basisView.findViewById(R.id.view_address_search_linear_layout_address_display);
        mAddressSearchLinearLayout = (LinearLayout) basisView.findViewById(R.id.view_address_search_linear_layout_address_search);
        mNormalStateLinearLayout = (LinearLayout) basisView.findViewById(R.id.view_address_search_linear_layout_normal_state);
        mSearchStateLinearLayout = (LinearLayout) basisView.findViewById(R.id.view_address_search_linear_layout_search_state);
        mAddressSearchButton = (ButtonMaterial) basisView.findViewById(R.id.view_address_search_button_address_search);
        mNameTextView = (TextView) basisView.findViewById(R.id.view_address_search_text_view_name);
        mPickupTextView = (TextView) basisView.findViewById(R.id.view_address_search_text_view_pickup);
        mDestinationTextView = (TextView) basisView.findViewById(R.id.view_address_search_text_view_destination);
        mAddressEditButton = (ButtonMaterial) basisView.findViewById(R.id.view_address_search_button_address_edit);
        mAddressEditLinearLayout = (LinearLayout) basisView.findViewById(R.id.view_address_search_linear_layout_address_edit);

        mCancelEditButtonMaterial = (ButtonMaterial) basisView.findViewById(R.id.view_address_search_button_cancel_edit);
        mRestoreEditButtonMaterial = (ButtonMaterial) basisView.findViewById(R.id.view_address_search_button_restore_edit);
        mConfirmEditButtonMaterial = (ButtonMaterial) basisView.findViewById(R.id.view_address_search_button_confirm_edit);

        mClearSearchButtonMaterial = (ButtonMaterial) basisView.findViewById(R.id.view_address_search_button_clear_search);

        mSearchingTextMaterial = (TextMaterial) basisView.findViewById(R.id.view_address_search_text_material_search);
    }

    /**
     * Creates the autocomplete adapter, whose callback merges results into mSearchResults, and the
     * row adapter, whose callbacks handle selection, favoriting and removal. It then configures
     * the list animations, layout and touch handling.
     */
    private void initOthers() {
        mAutoCompleteAdapter = new PlaceAutoCompleteAdapter(mActivityContext, mGoogleApiClient,
                new PlaceAutoCompleteAdapter.PlaceAutoCompleteCallback() {
            // The id argument tells which request a batch answers; batches whose id no longer
            // matches either current counter are dropped.
            @Override public void onResults(ArrayList<PlaceAutoCompleteAdapter.PlaceAutocomplete> items, int id) {
                synchronized(mSearchResults) {
                    // local results are put in front, global results are appended
                    if(id == sSearchIdLocal) {
                        // Prepending one by one would flip the order, so the batch is reversed
                        // first. For example, [A, B, C] is reversed to [C, B, A], and inserting
                        // each at index 0 leaves [A, B, C] ahead of the global rows.
                        Collections.reverse(items);
                        for(PlaceAutoCompleteAdapter.PlaceAutocomplete place : items) {
                            if(!mSearchResults.contains(place)) mSearchResults.add(0, place);
                        }
                    }
                    // Global results go after everything already in the list, and contains skips
                    // any place already added, using PlaceAutocomplete.equals.
                    if(id == sSearchIdGlobal) {
                        for(PlaceAutoCompleteAdapter.PlaceAutocomplete place : items) {
                            if(!mSearchResults.contains(place)) mSearchResults.add(place);
                        }
                    }
                    // This counts only responses for the newest ids; older ones are ignored. The
                    // list is rebuilt and the spinner stopped only when the count reaches zero.
                    // SearchRunnable sets the count to exactly 1 per query.
                    if(id != sSearchIdLocal && id != sSearchIdGlobal) return;
                    mSearchesTotal--;
                    // Each place becomes a row with its description as the text; rows are rebuilt
                    // from the whole list, not only from this batch.
                    if(mSearchesTotal == 0) {
                        ArrayList<AddressSearchRecyclerAdapter.AddressSearch> searchAddresses = new ArrayList<>();
                        for(PlaceAutoCompleteAdapter.PlaceAutocomplete place : mSearchResults) {
                            searchAddresses.add(new AddressSearchRecyclerAdapter.AddressSearch(place.description.toString(), null, place));
                        }
                        // An empty merge passes null so the adapter drops its search rows rather
                        // than keeping a stale list. Either way the list jumps to the top when the
                        // adapter reports a change.
                        if(searchAddresses.size() > 0) {
                            if (mAddressesRecyclerAdapter.setSearchResults(searchAddresses)) {
                                mAddressesRecyclerView.scrollToPosition(0);
                            }
                        } else {
                            if (mAddressesRecyclerAdapter.setSearchResults(null)) {
                                mAddressesRecyclerView.scrollToPosition(0);
                            }
                        }
                        stopSearchAnimation();
                    }
                    showSearch();
                }
            }
        });
        mAddressesRecyclerAdapter = new AddressSearchRecyclerAdapter(mActivityContext,
                new AddressSearchRecyclerAdapter.AddressSearchRecyclerAdapterCallback() {
            // A tap goes to selectAddress, which acts according to the row type.
            @Override public void selectedAddress(int position) {
                selectAddress(position);
            }
            // Row types are 0 for a search result, 1 for a recent and 2 for a favorite, matching
            // the casts below. A search result is geocoded before it is saved. A recent is saved
            // with its stored location. Any other type reaches addFavorite with a null location,
            // which does nothing.
            @Override public void addFavorite(int position) {
                final AddressSearchRecyclerAdapter.Address item = mAddressesRecyclerAdapter.getAddressAtPosition(position);
                if(item == null) return;
                Location addressLocation = null;
                switch(item.getAddressType()) {
                    case 0:
                        eventLogger.logSelectedResult();
                        final AddressSearchRecyclerAdapter.AddressSearch addressSearch = (AddressSearchRecyclerAdapter.AddressSearch) item;
                        // Without an open session the break falls through to addFavorite with a
                        // null location, which returns immediately.
                        if (!mApp.getFavoritesManager().checkSessionStatus(mActivityContext)) break;
                        if (mAutoCompleteAdapter instanceof PlaceAutoCompleteAdapter) {

                            geocoder.fromPlaceId(addressSearch.getPlaceAutocomplete().placeId.toString(),
                                    geocoder.buildMapsProxyMeta("create-favorite-location"), new MapsProxyGeocoder.MapsProxyGeocoderCallback() {
                                        @Override
                                        public void handleFailure(int mapsProxyUniqueId, int responseCode, String reason) {
                                            showProxyGeocoderError(new Exception("Failed to get address: " + reason));
                                        }

                                        @Override
                                        public void handleSuccess(MapsProxyGeocodeResponse response) {
                                            // Only the first geocode match is used, named with the
                                            // autocomplete description; zero matches leave the
                                            // location null, and nothing is saved.
                                            Location tempLocation = null;
                                            if(response.results.size() > 0) {
                                                tempLocation = new Location();
                                                tempLocation.mName = (String) addressSearch.getPlaceAutocomplete().description;
                                                tempLocation.mCoords = response.results.get(0).location.toFixCoords();
                                            }
                                            final Location finalLocation = tempLocation;
                                            // Saving touches the adapter and views, so it is
                                            // posted to mResponseHandler instead of running on the
                                            // geocoder callback.
                                            mResponseHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (finalLocation != null) {
                                                        AddressSearchBarController.this.addFavorite(item.getDescription(), finalLocation);
                                                    }
                                                }
                                            });
                                        }
                                    });

                        }
                        // Returning here keeps the shared addFavorite call below from running with
                        // a null location before the geocode finishes.
                        return;
                    case 1:
                        addressLocation = ((AddressSearchRecyclerAdapter.AddressRecent) item).getLocation();
                        break;
                }
                AddressSearchBarController.this.addFavorite(item.getDescription(), addressLocation);
            }
            // The row is removed from the list only when the favorites manager reports that the
            // removal succeeded; showSearch then shrinks the panel to the new row count.
            @Override public void removeFavorite(int position) {
                final AddressSearchRecyclerAdapter.AddressFavorite item = (AddressSearchRecyclerAdapter.AddressFavorite)
                        mAddressesRecyclerAdapter.getAddressAtPosition(position);
                if(item == null) return;
                if(mApp.getFavoritesManager()
                        .removeFavorite(mActivityContext, item.getLocation())) {
                    mAddressesRecyclerAdapter.removeItem(position);
                    showSearch();
                }
            }
            // Unlike favorites, a recent row is removed from the list regardless of what the
            // manager does.
            @Override public void removeRecent(int position) {
                final AddressSearchRecyclerAdapter.AddressRecent item = (AddressSearchRecyclerAdapter.AddressRecent)
                        mAddressesRecyclerAdapter.getAddressAtPosition(position);
                if(item == null) return;
                mApp.getRecentManager().removeRecent(item.getLocation());
                mAddressesRecyclerAdapter.removeItem(position);
                showSearch();
            }
        });
        mAddressesRecyclerView.setAdapter(mAddressesRecyclerAdapter);

        // The fade-in-from-right animator keeps adds and removals short (100 ms) and moves and
        // changes slightly longer (200 ms).
        mAddressesRecyclerView.setItemAnimator(new FadeInRightAnimator());
        mAddressesRecyclerView.getItemAnimator().setAddDuration(100);
        mAddressesRecyclerView.getItemAnimator().setRemoveDuration(100);
        mAddressesRecyclerView.getItemAnimator().setMoveDuration(200);
        mAddressesRecyclerView.getItemAnimator().setChangeDuration(200);

        mLinearLayoutManager = new DynamicLinearLayoutManager(mActivityContext, LinearLayoutManager.VERTICAL, false);
        mAddressesRecyclerView.setLayoutManager(mLinearLayoutManager);
        // Returning false hides the keyboard on any touch while still letting the list scroll and
        // handle taps.
        mAddressesRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                hideSearchKeyboard();
                return false;
            }
        });
    }

    /**
     * Favorites and recents report their stored location and close the bar at once. A search
     * result first needs a geocode, so its progress dialog and state change wait for the response.
     * If the list is empty, a tap just closes the bar.
     */
    private void selectAddress(int position) {
        if (mAddressesRecyclerAdapter.getItemCount() > 0) {
            final AddressSearchRecyclerAdapter.Address item = mAddressesRecyclerAdapter.getAddressAtPosition(position);
            if(item == null) return;
            switch (item.getAddressType()) {
                case 2: {
                    AddressSearchRecyclerAdapter.AddressFavorite favoriteItem =
                            (AddressSearchRecyclerAdapter.AddressFavorite) item;
                    mCallback.onLocationSelected(favoriteItem.getLocation());
                    setCurrentState(SearchBarState.NORMAL);
                    break;
                }
                case 1: {
                    AddressSearchRecyclerAdapter.AddressRecent recentItem =
                            (AddressSearchRecyclerAdapter.AddressRecent) item;
                    mCallback.onLocationSelected(recentItem.getLocation());
                    setCurrentState(SearchBarState.NORMAL);
                    break;
                }
                case 0: {
                    eventLogger.logSelectedResult();
                    final AddressSearchRecyclerAdapter.AddressSearch addressSearch =
                            (AddressSearchRecyclerAdapter.AddressSearch) item;
                    // The dialog appears only if the geocode takes longer than 200 ms; the
                    // response removes the pending runnable, so fast answers never flash it.
                    mProgressDialogHandler.postDelayed(mProgressDialogRunnable, 200);
                    if (mAutoCompleteAdapter instanceof PlaceAutoCompleteAdapter) {

                        geocoder.fromPlaceId(addressSearch.getPlaceAutocomplete().placeId.toString(),
                                geocoder.buildMapsProxyMeta("search-result-pressed"), new MapsProxyGeocoder.MapsProxyGeocoderCallback() {
                                    @Override
                                    public void handleFailure(int mapsProxyUniqueId, int responseCode, String reason) {
                                        showProxyGeocoderError(new Exception("Failed to get address: " + reason));
                                    }

                                    @Override
                                    public void handleSuccess(MapsProxyGeocodeResponse response) {
                                        // Zero matches leave the location null: nothing is
                                        // reported, but the dialog is still hidden and the bar
                                        // closes.
                                        Location tempLocation = null;
                                        if(response.results.size() > 0) {
                                            tempLocation = new Location();
                                            tempLocation.mName = addressSearch.getPlaceAutocomplete().description.toString();
                                            tempLocation.mCoords = response.results.get(0).location.toFixCoords();
                                        }
                                        final Location finalLocation = tempLocation;
                                        mResponseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (finalLocation != null) {
                                                    mCallback.onLocationSelected(finalLocation);
                                                }
                                                // Both the pending dialog runnable and an already
                                                // shown dialog are cleared, because either may exist
                                                // depending on how long the geocode took.
                                                mProgressDialogHandler.removeCallbacks(mProgressDialogRunnable);
                                                mApp.getInterfaceManager().hideProgressDialog("ADDRESS_SEARCH" );
                                                setCurrentState(SearchBarState.NORMAL);
                                            }
                                        });
                                    }
                                });
                    }
                    break;
                }
            }
        } else if (mCurrentState != SearchBarState.NORMAL) {
            // Tapping with no rows simply closes an open bar.
            setCurrentState(SearchBarState.NORMAL);
        }
    }

    /**
     * Public so the dialog can be shown or cancelled from the geocode callbacks and from
     * showProxyGeocoderError under the same "ADDRESS_SEARCH" tag.
     */
    public Handler mProgressDialogHandler = new Handler();
    public Runnable mProgressDialogRunnable = new Runnable() {
        @Override
        public void run() {
            mApp.getInterfaceManager().showProgressDialog("ADDRESS_SEARCH",
                    mActivityContext.getString(R.string.Finding_location), false, null, "\uf1c3");
        }
    };

    /**
     * Does nothing when the state is unchanged. mCurrentState is assigned before the show methods
     * run, because showSearch and showEdit act only when it already matches. Closing one panel
     * while opening another happens in the same call, so for example SEARCH to EDIT hides the
     * search list and reveals the edit panel.
     */
    private void setCurrentState(SearchBarState state) {
        if(mCurrentState != state) {
            mCurrentState = state;
            if(mCurrentState == SearchBarState.SEARCH) {
                refreshRecentsAndFavorites();
                mAddressesRecyclerView.scrollToPosition(0);
                showSearch();
            } else {
                hideSearch();
            }
            if(mCurrentState == SearchBarState.EDIT) {
                showEdit();
            } else {
                hideEdit();
            }
            // While either panel is open, the back button is caught so that it closes the bar
            // instead of leaving the screen.
            if(mCurrentState != SearchBarState.NORMAL) {
                mApp.getInterfaceManager().registerBackButtonCatcher(mBackButtonCatcher);
            } else {
                mApp.getInterfaceManager().unregisterBackButtonCatcher(mBackButtonCatcher);
            }
            mCallback.onAddressBarFocusChange(!(mCurrentState == SearchBarState.NORMAL));
            // The analytics event is sent on every return to NORMAL, whether from SEARCH or from
            // EDIT.
            if(mCurrentState == SearchBarState.NORMAL) {
                eventLogger.logEvent();
            }
        }

    }

    /**
     * Returns true only when it actually closed a panel, so a back press in NORMAL still goes to
     * whoever handles it next.
     */
    private InterfaceManager.BackButtonCatcher mBackButtonCatcher = new InterfaceManager.BackButtonCatcher() {
        @Override
        public boolean onCatchBackButton() {
            if(mCurrentState != SearchBarState.NORMAL) {
                setCurrentState(SearchBarState.NORMAL);
                return true;
            }
            return false;
        }
    };

    /**
     * Wires the buttons and text fields. Search opens from the search button or the address
     * display; the search field's text feeds the debounced search; and the edit controls lead to
     * onAddressEdited through confirm, a typed newline or the warning dialog.
     */
    private void setupViews() {
        // The search button toggles: it opens SEARCH from any other state and returns to NORMAL if
        // SEARCH is already open.
        mAddressSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(mCurrentState != SearchBarState.SEARCH) {
                    setCurrentState(SearchBarState.SEARCH);
                    // The keyboard is shown only if the field actually took focus.
                    if(mSearchEditText.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager)
                                mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else {
                    setCurrentState(SearchBarState.NORMAL);
                }
            }
        });
        // Only opens EDIT; a second tap while editing does nothing. The field is filled with the
        // location's edited name, so mLocation must be set before this button is used.
        mAddressEditButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(mCurrentState != SearchBarState.EDIT) {
                    setCurrentState(SearchBarState.EDIT);
                    mEditEditText.setText("");
                    mEditEditText.append(mLocation.getEditedName());
                    if(mEditEditText.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager)
                                mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mEditEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    refreshEditControls();
                }
            }
        });
        // Unlike the search button, tapping the address display never closes the bar.
        mAddressDisplayLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(mCurrentState != SearchBarState.SEARCH) {
                    setCurrentState(SearchBarState.SEARCH);
                    if(mSearchEditText.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager)
                                mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                                                    int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before,
                                                int count) {
                // The clear button uses INVISIBLE rather than GONE, so the row keeps its layout
                // when the field is emptied.
                if(mSearchEditText.getText().length() > 0) {
                    mClearSearchButtonMaterial.setVisibility(View.VISIBLE);
                } else {
                    mClearSearchButtonMaterial.setVisibility(View.INVISIBLE);
                }

                // Digits are removed before counting, so a house number alone does not start a
                // search. For example, "12 Main" becomes "Main", which has length 4, so a search
                // is scheduled.
                String query = mSearchEditText.getText().toString().trim();
                int lengthNoNums = query.replaceAll("\\d","").trim().length();
                if (lengthNoNums < 4) return; // 4 or higher characters else do not search
                // A repeat of the last scheduled query, such as the same text after adding a
                // trailing space that trim removes, is not sent again.
                if (mCurrentSearchRunnable != null && mCurrentSearchRunnable.query != null &&
                        (mCurrentSearchRunnable.query.compareTo(query) == 0)) return;

                long autocompleteDelay = 1000;
                // The delay drops to 300 ms when the digit-free length is a multiple of 3, and is
                // 1000 ms otherwise. For example, "Munich" has length 6 and fires after 300 ms,
                // while "Main" has length 4 and waits 1000 ms.
                if (lengthNoNums % 3 == 0) autocompleteDelay = 300;
                // Cancelling the pending runnable means only the last keystroke in a quick burst
                // sends a request.
                mSearchHandler.removeCallbacks(mCurrentSearchRunnable);

                final SearchRunnable newCurrentSearchRunnable = new SearchRunnable(query);
                mCurrentSearchRunnable = newCurrentSearchRunnable;
                mSearchHandler.postDelayed(newCurrentSearchRunnable, autocompleteDelay);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean focus) {
                if(view.getId() == mSearchEditText.getId() && !focus) {
                    hideSearchKeyboard();
                }
            }
        });
        mEditEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean focus) {
                if(view.getId() == mEditEditText.getId() && !focus) {
                    hideSearchKeyboard();
                }
            }
        });
        // Search, done or an Enter key-down all run the manual trigger, which searches sooner and
        // with a lower threshold than typing.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    onManualSearchTrigger();
                    return true;
                }
                return false;
            }
        });
        // Cancel leaves the edit without calling onAddressEdited.
        mCancelEditButtonMaterial.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setCurrentState(SearchBarState.NORMAL);
            }
        });
        mEditEditText.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Treats a typed newline as submit: the text without line breaks is reported and
                // the bar closes with no warning dialog. Any other change only updates the restore
                // button.
                if(mEditEditText.getText().toString().contains("\n")) {
                    mCallback.onAddressEdited(mEditEditText.getText().toString().replaceAll("\n",""));
                    setCurrentState(SearchBarState.NORMAL);
                } else {
                    refreshEditControls();
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable editable) {}
        });
        // Restores the original name from getName rather than the edited name the field starts
        // with. A null name leaves the field empty.
        mRestoreEditButtonMaterial.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mEditEditText.setText("");
                if(mLocation.getName() != null) mEditEditText.append(mLocation.getName());
                refreshEditControls();
            }
        });
        mConfirmEditButtonMaterial.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SharedPreferences prefs = mActivityContext.getSharedPreferences("edit_address", Context.MODE_PRIVATE);
                // The warning appears only when the text differs from the current edited name and
                // the preference is still unset or true. Unchanged text is reported and the bar
                // closes without a prompt.
                if(!mEditEditText.getText().toString().equals(mLocation.getEditedName()) &&
                        prefs.getBoolean("show_edit_warning", true)) {
                    showEditWarning();
                } else {
                    mCallback.onAddressEdited(mEditEditText.getText().toString());
                    setCurrentState(SearchBarState.NORMAL);
                }
            }
        });
        mClearSearchButtonMaterial.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mSearchEditText.setText("");
            }
        });
    }

    /**
     * Accepting reports the edit, closes the bar and stores false under "show_edit_warning", so
     * later changed edits skip this dialog. Cancel leaves the edit panel open and unchanged.
     */
    private void showEditWarning() {
        new AlertDialog.Builder(mActivityContext).setTitle(null)
                .setMessage(R.string._address_search_edit_warning)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.I_understand, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mCallback.onAddressEdited(mEditEditText.getText().toString());
                        setCurrentState(SearchBarState.NORMAL);
                        mActivityContext.getSharedPreferences("edit_address", Context.MODE_PRIVATE)
                                .edit().putBoolean("show_edit_warning", false).apply();
                    }})
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) { }}).show();
    }

    /**
     * Shown when FavoritesManager throws DuplicateFavoriteException; it only informs and changes
     * nothing.
     */
    private void showFavoriteDuplicateError() {
        new AlertDialog.Builder(mActivityContext).setTitle(null)
                .setMessage(R.string.this_location_is_already_a_favorite)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { }})
                .show();
    }

    /**
     * Posted to mResponseHandler because it is called from the geocoder failure callbacks. It
     * clears the delayed or visible progress dialog, closes the bar, and shows a generic error
     * dialog.
     */
    private void showProxyGeocoderError(Exception exception) {
        mResponseHandler.post(new Runnable() {
            @Override public void run() {
                mProgressDialogHandler.removeCallbacks(mProgressDialogRunnable);
                mApp.getInterfaceManager().hideProgressDialog("ADDRESS_SEARCH" );
                setCurrentState(SearchBarState.NORMAL);
                final CustomConfirmDialog customConfirmDialog = CustomConfirmDialog.newInstance(
                        mActivityContext.getString(R.string.Error),
                        mActivityContext.getString(R.string.Unable_to_get_location), null);
                customConfirmDialog.setCallback(new CustomConfirmDialog.ConfirmListener() {
                    @Override public void OnConfirm() {
                        customConfirmDialog.dismiss();
                    }
                    @Override public void OnDestroyed() { }
                });
                customConfirmDialog.show(mActivityContext.getSupportFragmentManager().beginTransaction(), "dialog");
            }
        });
    }

    /**
     * Saves through FavoritesManager and, on success, adds a favorite row and resizes the panel. A
     * null location returns without doing anything. A duplicate shows an alert instead of adding a
     * row.
     */
    public void addFavorite(String name, Location location) {
        try {
            if(location == null) return;
            if(mApp.getFavoritesManager().addFavorite(mActivityContext, name, location.mCoords.toCoords())) {
                mAddressesRecyclerAdapter.addItem(null, new AddressSearchRecyclerAdapter.AddressFavorite(name, location));
                showSearch();
                // Jumps to the last row only when the view is well above the end. For example,
                // with 20 rows and the last visible at position 9, 9 < 15, so the list scrolls to
                // 19.
                if(mLinearLayoutManager.findLastVisibleItemPosition() < mAddressesRecyclerAdapter.getItemCount() - 5) {
                    mAddressesRecyclerView.scrollToPosition(mAddressesRecyclerAdapter.getItemCount() - 1);
                }
            }
        } catch (FavoritesManager.DuplicateFavoriteException error) {
            showFavoriteDuplicateError();
        }
    }
    /**
     * Lets the host close any open panel through the same path as the back button.
     */
    public void cancelAction() {
        setCurrentState(SearchBarState.NORMAL);
    }
    /**
     * Passing null to both setters clears those sections, as when no session is open.
     */
    public void clearRecentsAndFavorites() {
        mAddressesRecyclerAdapter.setRecents(null);
        mAddressesRecyclerAdapter.setFavorites(null);
    }
    /**
     * Sizes the search panel for at most five rows of 58 dp each: 8 rows give 290 dp, 2 rows give
     * 116 dp and none give 0.
     */
    public int getCurrentHeight() {
        return (int) (Math.min(mAddressesRecyclerAdapter.getItemCount(),5) *
                ToPixelsConverter.convertDip(mActivityContext, 58));
    }
    /**
     * Swaps back to the search/normal row at once, then collapses the edit panel from its current
     * height to 0 over 300 ms.
     */
    public void hideEdit() {
        mEditEditText.clearFocus();
        mEditStateLinearLayout.setVisibility(View.GONE);
        mSearchAndNormalStateLinearLayout.setVisibility(View.VISIBLE);
        mAddressEditLinearLayout.setVisibility(View.INVISIBLE);
        final View myView = mAddressEditLinearLayout;
        int targetHeight = myView.getHeight();
        ValueAnimator anim = ViewAnimators.getHeightAnimator(mAddressEditLinearLayout, targetHeight, 0);
        anim.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation)  {
                // The panel is removed from layout only if EDIT was not re-entered during the
                // animation, so reopening quickly does not hide it.
                if(mCurrentState != SearchBarState.EDIT) myView.setVisibility(View.GONE);
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(300);
        anim.start();
    }
    /**
     * Hides the keyboard using the edit field's window token.
     */
    public void hideEditKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditEditText.getWindowToken(), 0);
    }
    /**
     * Shows the normal row, swaps the search button label back to its normal glyph, and collapses
     * the result panel over 300 ms.
     */
    public void hideSearch() {
        mSearchEditText.clearFocus();
        mNormalStateLinearLayout.setVisibility(View.VISIBLE);
        mSearchStateLinearLayout.setVisibility(View.INVISIBLE);
        mAddressSearchButton.setText(String.valueOf((char) Integer.parseInt("F1C3",16)));
        final View myView = mAddressSearchLinearLayout;
        int targetHeight = myView.getHeight();
        ValueAnimator anim = ViewAnimators.getHeightAnimator(mAddressSearchLinearLayout, targetHeight, 0);
        anim.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation)  {
                // Skips GONE if SEARCH was reopened during the 300 ms collapse, which would
                // otherwise hide the panel that just opened.
                if(mCurrentState != SearchBarState.SEARCH) {
                    myView.setVisibility(View.GONE);
                }
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(300);
        anim.start();
    }
    public void hideSearchKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }
    /**
     * Same flow as typing, but it needs only 3 non-digit characters and waits 100 ms. For example,
     * "Rd 5" becomes "Rd", which has length 2, so it is ignored.
     */
    void onManualSearchTrigger() {
        String query = mSearchEditText.getText().toString().trim();
        int lengthNoNums = query.replaceAll("\\d","").trim().length();
        if (lengthNoNums < 3) return;
        if (mCurrentSearchRunnable != null && mCurrentSearchRunnable.query != null &&
                (mCurrentSearchRunnable.query.compareTo(query) == 0)) return;
        mSearchHandler.removeCallbacks(mCurrentSearchRunnable);
        final SearchRunnable newCurrentSearchRunnable = new SearchRunnable(query);
        mCurrentSearchRunnable = newCurrentSearchRunnable;
        mSearchHandler.postDelayed(newCurrentSearchRunnable, 100);
    }
    /**
     * Shows the stringified location or Unknown. When the coordinates are valid, it also centers
     * the local search box on them, so later searches are biased there.
     */
    public void refresh() {
        mNameTextView.setText(R.string.Unknown);

        if(mLocation != null) {
            String name = mLocation.stringify();
            if (name != null) {
                mNameTextView.setText(name);
            } else {
                mNameTextView.setText(R.string.Unknown);
            }
            Coords coords = mLocation.getCoords();
            if (coords != null && coords.isValid()) {
                setBoundsCenter(coords.lat, coords.lon);
            }
        }

    }
    /**
     * The restore button is shown when the text differs from a non-null name, or when the location
     * has no name and text was typed. It is hidden when the text equals the name, or when the name
     * is null and the field is empty. With no location it is always shown.
     */
    public void refreshEditControls() {
        if((mLocation == null || mLocation.getName() == null ||
                !mEditEditText.getText().toString().equals(mLocation.getName()))
                && (mLocation == null || mLocation.getName() != null ||
                mEditEditText.length() != 0)) {
            mRestoreEditButtonMaterial.setVisibility(View.VISIBLE);
        } else {
            mRestoreEditButtonMaterial.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Fills both sections from the managers only while a session is open; otherwise both are
     * cleared.
     */
    public void refreshRecentsAndFavorites() {

        if(mApp.getClientSessionManager().isSessionOpen()) {

            // recents
            ArrayList<AddressSearchRecyclerAdapter.AddressRecent> addressRecents =
                    new ArrayList<>();
            // Stored names may span several lines; joining them with ", " keeps each row on one
            // line.
            for (Location location : mApp.getRecentManager().getRecent().mLocations) {
                addressRecents.add(new AddressSearchRecyclerAdapter.AddressRecent(
                        location.mName.replaceAll("\n",", "), location));
            }
            mAddressesRecyclerAdapter.setRecents(addressRecents);

            // favorites
            ArrayList<AddressSearchRecyclerAdapter.AddressFavorite> addressFavorites =
                    new ArrayList<>();
            for (Location location : mApp.getFavoritesManager().getFavorites().mLocations) {
                addressFavorites.add(new AddressSearchRecyclerAdapter.AddressFavorite(
                        location.mName.replaceAll("\n",", "), location));
            }
            mAddressesRecyclerAdapter.setFavorites(addressFavorites);

        } else clearRecentsAndFavorites();
    }
    /**
     * Builds a 0.25-degree square around the point with no clamping. For example, (48.0, 11.0)
     * gives corners (47.875, 10.875) and (48.125, 11.125).
     */
    public void setBoundsCenter(double lat, double lng) {
        mLocalBounds = new LatLngBounds(new LatLng(lat - 0.125, lng - 0.125),
                new LatLng(lat + 0.125, lng + 0.125));
    }

    /**
     * Holds the merged autocomplete results for the newest query and also serves as the lock
     * shared by SearchRunnable and the results callback.
     */
    ArrayList<PlaceAutoCompleteAdapter.PlaceAutocomplete> mSearchResults = new ArrayList<>();

    /**
     * Replaces the shown location and refreshes the name and local bounds at once.
     */
    public void setLocation(CustomLocation location) {
        mLocation = location;
        refresh();
    }
    /**
     * Exactly one of the pickup and destination labels is visible.
     */
    public void setPickupStyle(boolean pickup) {
        mPickupTextView.setVisibility(pickup ? View.VISIBLE : View.GONE);
        mDestinationTextView.setVisibility(pickup ? View.GONE : View.VISIBLE);
    }
    /**
     * Acts only when the state is EDIT. It measures the panel with unspecified specs to get its
     * natural height, then grows it from 0 to that height over 300 ms.
     */
    public void showEdit() {
        if(mCurrentState == SearchBarState.EDIT) {
            mEditStateLinearLayout.setVisibility(View.VISIBLE);
            mSearchAndNormalStateLinearLayout.setVisibility(View.GONE);
            mAddressEditLinearLayout.setVisibility(View.VISIBLE);
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mAddressEditLinearLayout.measure(widthSpec, heightSpec);
            ValueAnimator anim = ViewAnimators.getHeightAnimator(mAddressEditLinearLayout, 0, mAddressEditLinearLayout.getMeasuredHeight());
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(300);
            anim.start();
        }
    }
    /**
     * Acts only in SEARCH. It animates from the current height to getCurrentHeight, so calling it
     * again after rows change resizes the open panel, and it also swaps the search button to its
     * close glyph.
     */
    public void showSearch() {
        if(mCurrentState == SearchBarState.SEARCH) {
            mSearchStateLinearLayout.setVisibility(View.VISIBLE);
            mNormalStateLinearLayout.setVisibility(View.INVISIBLE);
            mAddressSearchButton.setText(String.valueOf((char) Integer.parseInt("F2EA",16)));
            mAddressSearchLinearLayout.setVisibility(View.VISIBLE);
            int height = mAddressSearchLinearLayout.getHeight();
            ValueAnimator anim = ViewAnimators.getHeightAnimator(mAddressSearchLinearLayout,
                    height, getCurrentHeight());
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(300);
            anim.start();
        }
    }
    /**
     * Starts the infinite rotation once; later calls do nothing until stopSearchAnimation resets
     * the flag.
     */
    public void startSearchAnimation() {
        if (!mAnimatingSearch) {
            mAnimatingSearch = true;
            Animation rotate = AnimationUtils.loadAnimation(mActivityContext,
                    R.anim.infinite_clockwise_rotation);
            mSearchingTextMaterial.startAnimation(rotate);

        }
    }
    /**
     * Resets the flag, hides the indicator and stops its rotation, so the next search can start it
     * again.
     */
    public void stopSearchAnimation() {
        mAnimatingSearch = false;
        mSearchingTextMaterial.setVisibility(View.INVISIBLE);
        mSearchingTextMaterial.clearAnimation();
    }

}
