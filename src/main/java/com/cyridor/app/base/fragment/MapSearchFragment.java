/*
 * Lets the user pick a pickup or destination point by panning a map under a fixed centre pin, then
 * saves that point into the booking manager's ride points. Map touch and camera events feed a
 * movement tracker. When the camera settles it reverse-geocodes the centre into an editable
 * working copy of a location, and refresh() shows or hides the action buttons, bubbles and GPS
 * button. A second strand shows live vehicles: markers are redrawn about fifteen times a second
 * while resumed, a tapped vehicle opens a selection dialog, and the selected vehicle appears in a
 * side bubble. onCreateView must build the views, map objects and animators before any refresh()
 * runs, and onResume/onPause start and stop the live feed and render timer as a pair.
 */
package com.cyridor.app.base.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.GoogleAPIActionBarActivity;
import com.cyridor.app.base.fragment.components.AddressSearchBarController;
import com.cyridor.app.base.fragment.util.PositionAnimator;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;
import com.cyridor.app.geo.JwtSuppliedMapsProxyGeocoder;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.FavoritesManager;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.app.util.ToPixelsConverter;
import com.cyridor.app.util.ViewAnimators;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.PubDriverInfo;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.geo.Location;
import com.cyridor.geo.LocationTracker;
import com.cyridor.geo.MapsProxyGeocoder;
import com.cyridor.geo.data.MapsProxyGeocodeResponse;
import com.cyridor.geo.data.MapsProxyGeocodeResult;
import com.cyridor.live.LiveImageSource;
import com.cyridor.passenger.app.map.GoogleMap;
import com.cyridor.passenger.app.map.MapController;
import com.cyridor.passenger.app.map.StandardMarkers;
import com.cyridor.passenger.app.map.fragment.TouchableSupportMapFragment;
import com.cyridor.passenger.app.map.live.LiveMarkers;
import com.cyridor.passenger.app.map.live.LiveSource;
import com.cyridor.passenger.app.map.live.VehicleItem;
import com.cyridor.passenger.app.map.live.VehicleItemMap;
import com.cyridor.passenger.app.map.marker.MarkerRenderer;
import com.cyridor.passenger.app.map.marker.VehicleItemImageLoader;
import com.cyridor.passenger.core.map.marker.SmoothMarkerUpdater;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MapSearchFragment extends GoogleAPIFragment implements ClientSessionManager.ClientSessionListener, OnBackstackChangeInterface, LocationTracker.Listener {
    private static final String ARG_MAP_LOCATION_TYPE = "map_location";
    /**
     * Static, so it is shared by every instance; each reverse-geocode request takes the next
     * value, and only the reply whose id still equals it is applied. For example, requests 3 and 4
     * are sent, the reply for 3 arrives last, 3 != 4 and it is dropped.
     */
    private static int sReverseGeocodeId = 0;
    private GoogleMap googleMap;
    private MapController mapController;
    private VehicleItemMap vehicleItemMap;
    private MarkerRenderer markerRenderer;
    private StandardMarkers standardMarkers;
    private LiveMarkers liveMarkers;
    /**
     * Reverse-geocodes the settled camera centre in onMovementStopped; taken from the application
     * in onCreateView.
     */
    JwtSuppliedMapsProxyGeocoder geocoder;
    private LiveSource liveSource;
    /**
     * Working copy being edited on the map; refreshLocationToSet replaces it with a copy of the
     * booking's ride point, and setLocation hands it to the booking manager.
     */
    private CustomLocation mLocation;
    /**
     * The booking manager's own ride-point object (or a fresh empty one); compared with mLocation
     * to decide whether the camera must jump to it.
     */
    private CustomLocation mOriginalLocation;
    private MapLocationType mLocationType;
    /**
     * Created with the fragment, so posted runnables (movement polling, the 300 ms settle check)
     * run on the thread that built the fragment.
     */
    private Handler mMapHandler = new Handler();
    /**
     * Set true at the end of onResume; Google API state changes are ignored until then.
     */
    private boolean initialized = false;
    /**
     * Kept so onPause can dispose the live-source subscription made in onResume.
     */
    private DisposableObserver<LiveSource.LiveSourceEvent> disposableObserver;
    private CyriDorAppBase mApp;

    /**
     * Set only through newInstance/setResult and held in a field, not in the arguments bundle; the
     * confirm buttons call it once the last location is set.
     */
    private MapSearchFragmentResultCallback mResultCallback;

    @Override
    public void onBackstackPause() {

    }

    @Override
    public void onBackstackResume() {
        // Hides both bubbles at once so the returning screen starts from the hidden state;
        // refresh() then slides back in whichever apply.
        hideVehicleBubbleInstant();
        mPickupBubbleAnimator.hideBubbleInstant();

        // The arguments hold the mode the fragment was created with, so a screen that switched
        // itself from FIRST_PICKUP_THEN_DESTINATION to DESTINATION returns to the original mode
        // here.
        setLocationType(false, (MapLocationType) getArguments().getSerializable(ARG_MAP_LOCATION_TYPE));
        refreshLocationToSet();
    }

    @Override
    public void onClientSessionEvent(int e, Object data) {
        refresh();
    }

    @Override
    public void onGoogleAPIEvent(GoogleAPIActionBarActivity.GoogleAPIEvent e) {
        switch (e) {
            case GOOGLE_API_STATE_CHANGED:
                // refresh() is skipped until onResume has set initialized.
                if (initialized) refresh();
                break;
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        refresh();
    }

    @Override
    public void onProviderChanged() {
        refresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions for its callbacks, then lets the map redraw its
        // my-location layer in case location permission was just granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (googleMap != null) {
            googleMap.refreshMyLocationState();
        }
    }

    /**
     * Decides when the camera has stopped: each poll 100 ms apart compares the camera centre with
     * the previous poll, and movement counts as stopped only when the finger is up and the centre
     * did not move at all. Only one poll is ever pending, guarded by the timer flag.
     */
    public class MovementTracker {

        /**
         * Camera centre at the previous poll; null until the first poll, so the first poll always
         * counts as moving.
         */
        private Coords prevPos = null;
        private boolean moving = false;
        private boolean touching = false;
        /**
         * True while a movementCheck is queued on mMapHandler; holds the value returned by
         * postDelayed.
         */
        private boolean timer = false;
        private Runnable movementCheck = new Runnable() {
            @Override
            public void run() {

                // The fragment may have been removed while the poll was queued; the views and map
                // it touches may be gone.
                if (!isAdded()) return;

                // Cleared first so the re-post below, or a later registerCameraMovement, can queue
                // the next poll.
                timer = false;

                Coords pos = mapController.getCameraCoords();

                // Zero distance is required, so the smallest drift keeps polling. Example: polls
                // at 0 m and then 0 m with the finger up stop it; while touching it stays moving
                // even if the map is still.
                if ((!touching) && (prevPos != null) && (distanceBetween(prevPos, pos) <= 0.f)) {
                    moving = false;
                    onMovementStopped();
                } else {
                    moving = true;
                }

                // The current centre becomes the baseline for the next poll in both branches.
                prevPos = pos;

                // Keeps polling every 100 ms until a still poll ends the loop.
                if (moving && (!timer)) {
                    timer = mMapHandler.postDelayed(movementCheck, 100);
                }

                // Runs on every poll so the buttons and bubbles follow the moving/stopped state.
                refresh();
            }
        };

        boolean isMoving() {
            return moving;
        }

        public boolean isTouching() {
            return this.touching;
        }

        /**
         * Called on every camera change, touch move and programmatic move; starts the polling loop
         * only if no poll is already queued.
         */
        public void registerCameraMovement() {
            if (!timer) {
                timer = mMapHandler.postDelayed(movementCheck, 100);
            }
        }

        /**
         * Touch start begins polling, since a still poll cannot end movement while touching stays
         * true.
         */
        public void setIsTouching(boolean touching) {
            this.touching = touching;

            if (touching) {
                registerCameraMovement();
            }
        }


    }

    /**
     * Package-visible single instance shared by refresh(), refreshGPSButtonState and the map event
     * handler.
     */
    MovementTracker movementTracker = new MovementTracker();

    private FrameLayout mSetLocationButtonsFrameLayout;
    private View mFadeView;
    private Button mPickMeUpButton;
    private Button mDropMeOffButton;

    private AddressSearchBarController mAddressSearchController;

    private FrameLayout mMarkersFrameLayout;
    private ImageView mPickupMarkerImageView;
    private ImageView mDropoffMarkerImageView;
    private ImageView mMarkerShadowImageView;

    private FrameLayout mPickupBubbleFrameLayout;
    private ImageButton mPickupBubbleButton;

    private FrameLayout mFavoriteBubbleFrameLayout;
    private ButtonMaterial mFavoriteBubbleButton;

    private PositionAnimator mSetLocationsAnimator;
    private PositionAnimator mFavoriteBubbleAnimator;
    private PositionAnimator mPickupBubbleAnimator;

    /**
     * Set by moveToLocation; true when the camera is heading to a chosen or stored location, false
     * when heading to the device position.
     */
    private boolean mMovingTowardKnownLocation;

    /**
     * Looks up the layout's views and wires every click and touch handler; called once from
     * onCreateView after mApp is set, because the handlers use it.
     */
    private void getViews(View view) {
        mSetLocationButtonsFrameLayout = (FrameLayout) view.findViewById(R.id.fragment_map_search_card_view_set_location_buttons);
        mFadeView = view.findViewById(R.id.fragment_map_search_view_fade);
        mPickMeUpButton = (Button) view.findViewById(R.id.fragment_map_search_button_pick_me_up_here);
        mDropMeOffButton = (Button) view.findViewById(R.id.fragment_map_search_button_drop_me_off_here);
        // The search bar reports focus, typed text and picked places back here; the handlers write
        // into mLocation and move the camera.
        mAddressSearchController = new AddressSearchBarController(getActivity(), getGoogleAPIActionBarActivity().getGoogleApiClient(), view.findViewById(R.id.fragment_map_search_view_address_search), new AddressSearchBarController.AddressSearchCallback() {
            @Override
            public void onAddressBarFocusChange(boolean hasFocus) {
                // Gaining focus fades a shade over the map; losing it removes the shade and
                // refreshes, since editing may have changed the name.
                if (hasFocus) {
                    lockView();
                } else {
                    unlockView();
                    refresh();
                }
            }

            @Override
            public void onAddressEdited(String address) {
                // Typed text is stored as the edited name alongside the geocoded one.
                setEditedAddress(address);
            }

            @Override
            public void onLocationSelected(Location location) {
                // A picked place replaces both name and coords (clearing any edited name), is
                // added to recent places, and the camera moves there as a known location.
                setNameAndCoords(location.mName, location.mCoords.toCoords());
                mApp.getRecentManager().addRecent(location);
                moveToLocation(true, location.mCoords.toCoords());
            }
        });

        // Returning true consumes every touch on the shade, so the map underneath gets none while
        // searching; any tap cancels the search action.
        mFadeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mAddressSearchController.cancelAction();

                return true;
            }
        });

        // One handler for both confirm buttons. In FIRST_PICKUP_THEN_DESTINATION mode, saving the
        // pickup switches the screen to destination choice; in every other mode it reports
        // completion through mResultCallback. Validation errors show a dialog and leave the mode
        // unchanged.
        View.OnClickListener pickup_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setLocation();
                    if (mLocationType == MapLocationType.FIRST_PICKUP_THEN_DESTINATION) {
                        setLocationType(false, MapLocationType.DESTINATION);
                    } else {
                        mResultCallback.onFinished();
                    }
                } catch (InvalidCoordsException e) {
                    showAlertDialog(getString(R.string._map_search_invalid_coords));
                } catch (InvalidNameException e) {
                    showAlertDialog(getString(R.string._map_search_invalid_name));
                }
            }
        };

        mPickMeUpButton.setOnClickListener(pickup_listener);
        mDropMeOffButton.setOnClickListener(pickup_listener);

        mMarkersFrameLayout = (FrameLayout) view.findViewById(R.id.fragment_map_search_frame_layout_marker);
        mPickupMarkerImageView = (ImageView) view.findViewById(R.id.fragment_map_search_image_view_pickup_marker);
        mDropoffMarkerImageView = (ImageView) view.findViewById(R.id.fragment_map_search_image_view_dropoff_marker);
        mMarkerShadowImageView = (ImageView) view.findViewById(R.id.fragment_map_search_image_view_marker_shadow);

        mPickupBubbleFrameLayout = (FrameLayout) view.findViewById(R.id.fragment_map_search_card_view_pick_me_up_here_round);
        mPickupBubbleButton = (ImageButton) view.findViewById(R.id.fragment_map_search_button_pick_me_up_here_round);
        // The round pickup bubble appears only while choosing the destination in the two-step mode
        // (see shouldShowPickupBubble); tapping it saves the current destination if it is valid
        // and returns to pickup choice.
        mPickupBubbleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setLocation();
                } catch (InvalidCoordsException e) {
                    // don't care
                } catch (InvalidNameException e) {
                    // don't care
                }
                // Runs whether or not setLocation threw, so the mode changes back even for an
                // invalid or unnamed destination.
                setLocationType(false, MapLocationType.FIRST_PICKUP_THEN_DESTINATION);
            }
        });

        mFavoriteBubbleFrameLayout = (FrameLayout) view.findViewById(R.id.fragment_map_search_card_view_favorite_round);
        mFavoriteBubbleButton = (ButtonMaterial) view.findViewById(R.id.fragment_map_search_button_favorite_round);
        mFavoriteBubbleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers to save the current working location as a favorite.
                addFavorite(mLocation);
            }
        });

        mMyLocationBubbleButton = (ButtonMaterial) view.findViewById(R.id.fragment_map_search_button_my_location_round);
        mMyLocationBubbleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Read before the GPS check, but used only in the enabled branch.
                android.location.Location myLocation = mApp.getLocationTracker().getLastKnownLocation();

                // With GPS off, a dialog offers to open the system location settings; Cancel does
                // nothing.
                if (!mApp.getLocationTracker().isGPSEnabled()) {

                    //ask user to turn on gps

                    new AlertDialog.Builder(getActivity()).setTitle(null).setMessage(R.string._please_enable_gps)

                            .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();


                } else {

                    // Needs both a last known position and a fix quality other than
                    // FIX_QUALITY_NONE. Coords takes longitude first, then latitude.
                    if ((myLocation != null) && (mApp.getLocationTracker().getFixQuality() != LocationTracker.FIX_QUALITY_NONE)) {
                        moveToLocation(false, new Coords(myLocation.getLongitude(), myLocation.getLatitude()));
                    } else {
                        showAlertDialog(getString(R.string._unable_to_find_your_location));
                    }
                }
            }
        });
        mVehicleFrameLayout = (FrameLayout) view.findViewById(R.id.fragment_map_search_frame_layout_vehicle);
        mDriverCardView = (FrameLayout) view.findViewById(R.id.fragment_map_search_card_view_driver_round);
        mDriverImageView = (ImageView) view.findViewById(R.id.fragment_map_search_image_view_driver_round);
        mVehicleLargeImageView = (ImageView) view.findViewById(R.id.fragment_map_search_image_view_vehicle_large_round);
        mVehicleCardView = (FrameLayout) view.findViewById(R.id.fragment_map_search_card_view_vehicle_round);
        mVehicleImageView = (ImageView) view.findViewById(R.id.fragment_map_search_image_view_vehicle_round);

        // Tapping the vehicle bubble opens the selection dialog for the vehicle it is showing,
        // where it can be deselected.
        mDriverCardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mShowingVehicle != null) {
                    showVehicleSelectionAlert(mShowingVehicle);
                }

            }
        });
    }

    private ButtonMaterial mMyLocationBubbleButton;

    /**
     * Draws the device position marker and picks the button state. OTHER_LOCATION if the camera is
     * moving, there is no fix, or the pin is more than 10 m from the device; CURRENT_LOCATION
     * otherwise; DISABLED with the marker removed when GPS is off.
     */
    private void refreshGPSButtonState() {
        if (mApp.getLocationTracker().isGPSEnabled()) {
            android.location.Location gpsLocation = mApp.getLocationTracker().getLastKnownLocation();
            Coords currentPosition = null;
            if (gpsLocation != null) {
                currentPosition = new Coords(gpsLocation.getLongitude(), gpsLocation.getLatitude());
            }

            // Example: device at a point and pin 12 m away gives 12 > 10, so OTHER_LOCATION; 8 m
            // while still gives CURRENT_LOCATION. A null mLocation skips the distance test.
            if (movementTracker.isMoving() ||
                    (currentPosition == null) ||
                    ((mLocation != null) && (distanceBetween(currentPosition, mLocation.getCoords()) > 10))) {

                if (currentPosition != null) {
                    standardMarkers.setMarker(StandardMarkers.MarkerType.MY_LOCATION, currentPosition);
                }
                setGPSButtonState(GPSButtonState.OTHER_LOCATION);

            } else {

                if (currentPosition != null) {
                    standardMarkers.setMarker(StandardMarkers.MarkerType.MY_LOCATION, currentPosition);
                }

                setGPSButtonState(GPSButtonState.CURRENT_LOCATION);
            }
        } else {
            standardMarkers.removeMarker(StandardMarkers.MarkerType.MY_LOCATION);
            setGPSButtonState(GPSButtonState.DISABLED);
        }
    }

    /**
     * Changes the button text colour only when the state actually changes; OTHER_LOCATION,
     * CURRENT_LOCATION and BAD_FIX share one colour, DISABLED uses another.
     */
    private void setGPSButtonState(GPSButtonState last_state) {
        if (mCurrentGPSButtonState != last_state) {
            mCurrentGPSButtonState = last_state;

            switch (mCurrentGPSButtonState) {
                case OTHER_LOCATION:
                case CURRENT_LOCATION:
                    mMyLocationBubbleButton.setTextColor(Color.parseColor("#f8f8f8"));
                    break;
                case BAD_FIX:
                    mMyLocationBubbleButton.setTextColor(Color.parseColor("#f8f8f8"));
                    break;
                case DISABLED:
                    mMyLocationBubbleButton.setTextColor(Color.parseColor("#e4e4e4"));
                    break;
            }
        }
    }

    public class InvalidCoordsException extends Exception {
    }

    public class InvalidNameException extends Exception {
    }

    /**
     * Checks the working location and stores it as the booking's start point in pickup modes, or
     * its end point otherwise. Coordinates are checked before the name, so a location with neither
     * throws InvalidCoordsException. A geocoded name or a user-edited name is enough; both empty
     * throws InvalidNameException.
     */
    private void setLocation() throws InvalidCoordsException, InvalidNameException {
        boolean hasName = (mLocation.getName() != null) && (mLocation.getName().length() > 0);
        boolean hasEditedName = (mLocation.getEditedName() != null) && (mLocation.getEditedName().length() > 0);

        if (!mLocation.getCoords().isValid()) {
            throw new InvalidCoordsException();
        }

        if (!hasName && !hasEditedName) {
            throw new InvalidNameException();
        }

        if (isPickupLocationType()) {
            mApp.getBookingManager().setRidePointFrom(mLocation);
        } else {
            mApp.getBookingManager().setRidePointTo(mLocation);
        }
    }

    /**
     * Used for geocoder results, picked places and the loading placeholder; clearing the edited
     * name makes the new name the one shown. A null name is stored as is.
     */
    private void setNameAndCoords(String name, Coords coords) {
        mLocation.setName(name);
        mLocation.setEditedName("");
        mLocation.setCoords(coords);
        refresh();
    }

    /**
     * If the typed text equals the geocoded name, no separate edited name is kept; otherwise the
     * text becomes the edited name.
     */
    private void setEditedAddress(String name) {
        if (name.equals(mLocation.getName())) {
            mLocation.setEditedName("");
        } else {
            mLocation.setEditedName(name);
        }
        refresh();
    }

    /**
     * Treats points within 10 m, from distanceBetween, as the same.
     */
    private boolean sameCoords(Coords a, Coords b) {
        return (distanceBetween(a, b) <= 10.f);
    }

    private void showAlertDialog(String message) {
        new AlertDialog.Builder(getActivity()).setTitle(null).setMessage(message)

                .setIcon(null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Asks for confirmation before saving; nothing is shown for a null or invalid location. A
     * duplicate favorite raises an exception that is handled by refreshing, like a successful add,
     * after which refresh() hides the favorite bubble because the location is now known.
     */
    public void addFavorite(CustomLocation location) {

        final CustomLocation addLocation = location;

        if ((addLocation != null) && addLocation.isValid()) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.add_to_favorites_q).setMessage(mLocation.stringify())

                    .setIcon(null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if ((addLocation != null) && (addLocation.isValid())) {
                        try {
                            // Refreshes only when the manager reports the add succeeded.
                            if (mApp.getFavoritesManager().addFavorite(getActivity(), location.stringify(), location.getCoords())) {
                                refresh();
                            }
                        } catch (FavoritesManager.DuplicateFavoriteException e) {
                            refresh();
                        }
                    }
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();
        }

    }

    /**
     * Applies the shared gate "location in sync, camera still, pin not lifted" to every bubble and
     * confirm button. The favorite bubble also needs a valid location not already saved; the
     * pickup bubble also needs shouldShowPickupBubble. Calls mSetLocationsAnimator and other
     * views, so it must not run before onCreateView has built them.
     */
    protected void refresh() {
        boolean moving = movementTracker.isMoving();

        // locationInSync is false from the moment the camera stops until the geocode reply or the
        // settle check, so the buttons stay hidden while the name is still loading.
        if (locationInSync && (!moving) && (!isMarkerLevitating())) {
            mSetLocationsAnimator.showBubble();
        } else {
            mSetLocationsAnimator.hideBubble();
        }

        if (locationInSync && (!moving) && (!isMarkerLevitating()) && (mLocation != null) && mLocation.isValid() &&
                (!mApp.getFavoritesManager().hasFavorite(mLocation.stringify(), mLocation.getCoords()))) {
            mFavoriteBubbleAnimator.showBubble();
        } else {
            mFavoriteBubbleAnimator.hideBubble();
        }

        if (locationInSync && (!moving) && (!isMarkerLevitating()) && shouldShowPickupBubble()) {
            mPickupBubbleAnimator.showBubble();
        } else {
            mPickupBubbleAnimator.hideBubble();
        }

        refreshGPSButtonState();

        // Clickability follows the same gate, so a confirm tap cannot land while the bubble is
        // animating out.
        mPickMeUpButton.setClickable(locationInSync && (!moving) && (!isMarkerLevitating()));
        mDropMeOffButton.setClickable(locationInSync && (!moving) && (!isMarkerLevitating()));

        mAddressSearchController.refresh();


        // Also follows the booking's selected vehicle on every refresh.
        switchVehicleBubble();
    }

    /**
     * Great-circle distance in metres from Android's Location.distanceBetween, which writes it
     * into the first slot of the array.
     */
    public float distanceBetween(Coords a, Coords b) {
        float[] result = {0};
        android.location.Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, result);

        return result[0];
    }

    /**
     * Fades the shade in over 200 ms; it becomes visible first so the fade can be seen.
     */
    private void lockView() {
        mFadeView.setVisibility(View.VISIBLE);

        ValueAnimator alpha_animator = ViewAnimators.getAlphaAnimator(mFadeView, 0.f, 1.f);
        alpha_animator.setInterpolator(new DecelerateInterpolator());
        alpha_animator.setDuration(200);
        alpha_animator.start();
    }

    /**
     * Fades out over 150 ms and sets GONE only when the animation ends, so the shade keeps
     * catching touches until then.
     */
    private void unlockView() {
        ValueAnimator alpha_animator = ViewAnimators.getAlphaAnimator(mFadeView, 1.f, 0.f);
        alpha_animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mFadeView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alpha_animator.setInterpolator(new AccelerateInterpolator());
        alpha_animator.setDuration(150);
        alpha_animator.start();
    }

    /**
     * True while the finger drags the map and the pin is raised; refresh() hides all buttons while
     * it holds.
     */
    private boolean isMarkerLevitating() {
        return mMarkerLevitating;
    }

    private boolean mMarkerLevitating = false;
    /**
     * Resting Y of the pin, captured on the first lift and reused for every landing so repeated
     * lifts do not drift.
     */
    private Float mMarkerOriginalY = null;
    private ValueAnimator mMarkerPositionAnimator = null;
    private ValueAnimator mMarkerShadowAlphaAnimator = null;

    /**
     * Drops the pin back to its resting Y with an 800 ms bounce and fades the shadow to zero.
     * setMarkerLevitating returns true only when the pin was lifted, and lifting always records
     * mMarkerOriginalY first, so it is set when used here.
     */
    public void landMarker() {
        if (setMarkerLevitating(false)) {
            cancelMarkerAnimation();
            mMarkerPositionAnimator = ViewAnimators.getPositionYAnimator(mMarkersFrameLayout, mMarkersFrameLayout.getY(), mMarkerOriginalY.floatValue());
            mMarkerPositionAnimator.setInterpolator(new BounceInterpolator());
            mMarkerPositionAnimator.setDuration(800);
            mMarkerPositionAnimator.start();

            mMarkerShadowAlphaAnimator = ViewAnimators.getAlphaAndScaleAnimator(mMarkerShadowImageView, mMarkerShadowImageView.getAlpha(), 0.f);
            mMarkerShadowAlphaAnimator.setInterpolator(new BounceInterpolator());
            mMarkerShadowAlphaAnimator.setDuration(800);
            mMarkerShadowAlphaAnimator.start();
        }
    }

    /**
     * Raises the pin 20 dp above its resting Y over 300 ms with overshoot, and brings the shadow
     * to 0.2 alpha and scale. Does nothing if already lifted, so the stream of MOVE touch events
     * starts only one animation.
     */
    private void levitateMarker() {
        if (setMarkerLevitating(true)) {
            if (mMarkerOriginalY == null) {
                mMarkerOriginalY = mMarkersFrameLayout.getY();
            }

            cancelMarkerAnimation();
            // Starts from the current Y, not the resting one, so a lift that interrupts a landing
            // continues from where the pin is.
            mMarkerPositionAnimator = ViewAnimators.getPositionYAnimator(mMarkersFrameLayout, mMarkersFrameLayout.getY(), mMarkerOriginalY - ToPixelsConverter.convertDip(getActivity(), 20));
            mMarkerPositionAnimator.setInterpolator(new OvershootInterpolator());
            mMarkerPositionAnimator.setDuration(300);
            mMarkerPositionAnimator.start();

            mMarkerShadowAlphaAnimator = ViewAnimators.getAlphaAndScaleAnimator(mMarkerShadowImageView, mMarkerShadowImageView.getAlpha(), 0.2f);
            mMarkerShadowAlphaAnimator.setInterpolator(new OvershootInterpolator());
            mMarkerShadowAlphaAnimator.setDuration(300);

            mMarkerShadowAlphaAnimator.start();
        }
    }

    /**
     * Stops any running pin and shadow animation so two animators never drive the same view.
     */
    private void cancelMarkerAnimation() {
        if (mMarkerPositionAnimator != null) {
            mMarkerPositionAnimator.cancel();
        }

        if (mMarkerShadowAlphaAnimator != null) {
            mMarkerShadowAlphaAnimator.cancel();
        }
    }

    /**
     * Returns true only when the state changes, and refreshes so the buttons hide or reappear at
     * once.
     */
    public boolean setMarkerLevitating(boolean levitate) {
        if (mMarkerLevitating != levitate) {
            mMarkerLevitating = levitate;
            refresh();
            return true;
        }

        return false;
    }

    /**
     * Drops the pin immediately: end() jumps any running pin and shadow animation to its final
     * value. Used when the mode changes.
     */
    public void abortMarkerLevitation() {
        setMarkerLevitating(false);
        if (mMarkerPositionAnimator != null) {
            mMarkerPositionAnimator.end();
        }

        if (mMarkerShadowAlphaAnimator != null) {
            mMarkerShadowAlphaAnimator.end();

        }
    }


    private FrameLayout mVehicleFrameLayout;

    private FrameLayout mDriverCardView;
    private ImageView mDriverImageView;

    private ImageView mVehicleLargeImageView;

    private FrameLayout mVehicleCardView;
    private ImageView mVehicleImageView;

    private ValueAnimator mVehicleBubblePositionAnimator = null;
    /**
     * Resting X of the vehicle bubble, captured on its first hide; showVehicleBubble slides back
     * to it.
     */
    private Float mVehicleBubbleLocationX = null;
    /**
     * Until hideVehicleBubbleInstant sets this, hideVehicleBubble does not animate and calls any
     * listener directly.
     */
    private boolean mVehicleBubbleInitialHide = false;


    /**
     * Starts true because the bubble is laid out on screen; the first hide must actually move it
     * off.
     */
    private boolean mVehicleBubbleShowing = true;

    /**
     * Returns true only when the state changes, so callers animate only on real transitions.
     */
    public boolean setVehicleBubbleShowing(boolean showing) {
        if (mVehicleBubbleShowing != showing) {
            mVehicleBubbleShowing = showing;
            return true;
        }

        return false;
    }

    private boolean isVehicleBubbleShowing() {
        return mVehicleBubbleShowing;
    }


    private void cancelVehicleBubbleAnimation() {
        if (mVehicleBubblePositionAnimator != null) {
            mVehicleBubblePositionAnimator.cancel();
        }
    }

    /**
     * Parks the bubble off screen without visible motion: runs the hide animation, ends it at
     * once, and makes the frame visible in its off-screen position.
     */
    private void hideVehicleBubbleInstant() {
        mVehicleBubbleInitialHide = true;
        hideVehicleBubble(null);
        mVehicleBubblePositionAnimator.end();
        mVehicleFrameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the bubble left until it is fully off screen, to its resting X minus its width minus
     * 20 dp, over 300 ms. When no hide happens (already hidden, or before the first instant hide)
     * the listener is still told the animation ended, so a chained show still runs.
     */
    private void hideVehicleBubble(Animator.AnimatorListener listener) {
        if ((mVehicleBubbleInitialHide) && (setVehicleBubbleShowing(false))) {

            mDriverCardView.setClickable(false);

            // Recorded only on the first hide, while the bubble is still at its laid-out place.
            if (mVehicleBubbleLocationX == null) {
                mVehicleBubbleLocationX = mVehicleFrameLayout.getX();
            }

            cancelVehicleBubbleAnimation();

            mVehicleBubblePositionAnimator = ViewAnimators.getPositionXAnimator(mVehicleFrameLayout, mVehicleFrameLayout.getX(), mVehicleBubbleLocationX - mVehicleFrameLayout.getWidth() - ToPixelsConverter.convertDip(getActivity(), 20));
            mVehicleBubblePositionAnimator.setInterpolator(new DecelerateInterpolator());
            if (listener != null)
                mVehicleBubblePositionAnimator.addListener(listener);
            mVehicleBubblePositionAnimator.setDuration(300);
            mVehicleBubblePositionAnimator.start();
        } else {
            // Passes the last animator, which may be null; the listener used in this class ignores
            // its argument.
            if (listener != null) {
                listener.onAnimationEnd(mVehicleBubblePositionAnimator);
            }
        }
    }

    /**
     * Makes the bubble follow the booking's selected vehicle, matched by uid. No selection hides
     * it; the same vehicle with the bubble hidden slides it back in; a different vehicle first
     * slides the old one out and then shows the new one when the hide ends.
     */
    private void switchVehicleBubble() {
        // "Changed" also holds when nothing was shown or nothing is selected, so a first selection
        // takes the hide-then-show path.
        boolean changed = ((mShowingVehicle == null) || (mApp.getBookingManager().getSelectedVehicle() == null) ||
                (mShowingVehicle.vehicleInfo.mUid != mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mUid));

        if (changed) {
            mShowingVehicle = mApp.getBookingManager().getSelectedVehicle();
        }

        if (mApp.getBookingManager().getSelectedVehicle() == null) {
            hideVehicleBubble(null);
        } else if (!changed && !isVehicleBubbleShowing()) {
            showUpdatedVehicleBubble();
        } else if (changed) {
            hideVehicleBubble(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showUpdatedVehicleBubble();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {

                }
            });
        }
    }

    /**
     * Shows the pickup confirm button and pin in both pickup modes and the drop-off button and pin
     * only in DESTINATION; the pins use INVISIBLE rather than GONE so the pin frame keeps its
     * size.
     */
    private void refreshLocationTypeUI() {
        mPickMeUpButton.setVisibility(isPickupLocationType() ? View.VISIBLE : View.GONE);

        mDropMeOffButton.setVisibility(((mLocationType == MapLocationType.DESTINATION) ? View.VISIBLE : View.GONE));

        mPickupMarkerImageView.setVisibility(isPickupLocationType() ? View.VISIBLE : View.INVISIBLE);
        mDropoffMarkerImageView.setVisibility(((mLocationType == MapLocationType.DESTINATION) ? View.VISIBLE : View.INVISIBLE));

        mAddressSearchController.setPickupStyle((isPickupLocationType()) ? true : false);
    }

    private VehicleItem mShowingVehicle;
    private boolean mShowingVehicleSelectionAlert = false;
    private GPSButtonState mCurrentGPSButtonState = null;

    /**
     * Fills the bubble from the selected vehicle: vehicle image from its type and colour tags,
     * and, if driver pictures are enabled, the driver's avatar. The vehicle image is shown until
     * an avatar path arrives; then the small vehicle card is shown and the driver image fades in
     * over 300 ms once loaded.
     */
    private void showUpdatedVehicleBubble() {

        JSONObject tags = mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mTags;
        String vehicle_type = tags.optString("type");
        String vehicle_color = tags.optString("color");
        if ((vehicle_type != null) && (vehicle_color != null)) {
            LiveImageSource.BitmapPack vehicleBitmaps = mApp.getLiveManager().getImageSource().getBitmapPack(vehicle_type, vehicle_color);
            mVehicleLargeImageView.setImageBitmap(vehicleBitmaps.mFull);
            mVehicleImageView.setImageBitmap(vehicleBitmaps.mFull);
        }

        mDriverImageView.setVisibility(View.GONE);
        mVehicleLargeImageView.setVisibility(View.VISIBLE);
        mVehicleCardView.setVisibility(View.GONE);

        // An empty or failed avatar lookup leaves the large vehicle image in place.
        if (CyriDorAppSettings.driverPicturesEnabled) {

            mApp.getBookerManager().getDriverAvatar(mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mUid, new BookerManager.DriverResponseHandler() {
                @Override
                public void onGetDriverSuccess(PubDriverInfo driverInfo) {
                }

                @Override
                public void onGetDriverFail(int code) {
                }

                @Override
                public void onGetDriverAvatarSuccess(String path) {
                    if ((path != null) && (path.length() > 0)) {
                        mDriverImageView.setVisibility(View.INVISIBLE);
                        mVehicleLargeImageView.setVisibility(View.GONE);
                        mVehicleCardView.setVisibility(View.VISIBLE);
                        // The avatar path returned by the booker manager is appended to the
                        // configured base URL.
                        String url = CyriDorAppSettings.driverAvatarBaseURL + path;

                        ImageLoader.getInstance().displayImage(url, mDriverImageView, mApp.getInterfaceManager().getDisplayImageOptions(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                ValueAnimator animator = ViewAnimators.getAlphaAnimator(mDriverImageView, 0.0f, 1.0f);
                                animator.setInterpolator(new DecelerateInterpolator());
                                animator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        mDriverImageView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                animator.setDuration(300);
                                animator.start();
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    }
                }

                @Override
                public void onGetDriverAvatarFail(int code) {
                }
            });
        }

        showVehicleBubble();
    }

    /**
     * Slides the bubble back to its recorded resting X over 300 ms and makes the driver card
     * clickable again; does nothing if already showing.
     */
    private void showVehicleBubble() {

        if (setVehicleBubbleShowing(true)) {

            mDriverCardView.setClickable(true);
            cancelVehicleBubbleAnimation();
            mVehicleBubblePositionAnimator = ViewAnimators.getPositionXAnimator(mVehicleFrameLayout, mVehicleFrameLayout.getX(), mVehicleBubbleLocationX);
            mVehicleBubblePositionAnimator.setInterpolator(new DecelerateInterpolator());
            mVehicleBubblePositionAnimator.setDuration(300);
            mVehicleBubblePositionAnimator.start();

        }
    }


    /**
     * FIRST_PICKUP_THEN_DESTINATION counts as a pickup mode while its first step runs.
     */
    private boolean isPickupLocationType() {
        return (mLocationType == MapLocationType.PICKUP) || (mLocationType == MapLocationType.FIRST_PICKUP_THEN_DESTINATION);
    }

    /**
     * True only in the second step of the two-step mode: created as FIRST_PICKUP_THEN_DESTINATION,
     * now choosing the destination, and a pickup point already set.
     */
    private boolean shouldShowPickupBubble() {

        com.cyridor.datatypes.ridepoint.Location pickupRidePoint = mApp.getBookingManager().getRidePointFrom().getLocation();

        boolean shouldShow = ((MapLocationType) getArguments().getSerializable(ARG_MAP_LOCATION_TYPE) == MapLocationType.FIRST_PICKUP_THEN_DESTINATION) && (!isPickupLocationType()) && (pickupRidePoint != null);

        return shouldShow;
    }

    /**
     * Runs when the tracker sees the camera stop. It marks the location out of sync, then after
     * 300 ms, if the camera is still still, compares the centre with mLocation. More than 10 m
     * away: the name shows a loading text and a reverse geocode runs; otherwise the location is
     * back in sync unchanged. The delay lets a small follow-up drag restart movement before any
     * request is sent.
     */
    private void onMovementStopped() {

        locationInSync = false;

        mMapHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isAdded()) return;

                if (!movementTracker.isMoving()) {
                    final Coords coords = mapController.getCameraCoords();

                    // Example: a programmatic move to a known location ends on its own coords, 0 m
                    // away, so no geocode runs and the stored name is kept.
                    if (distanceBetween(coords, mLocation.getCoords()) > 10) {
                        setNameAndCoords(getString(R.string.Loading_ppp), coords);
                        // Increments the shared counter so any reply still pending for an older
                        // request is ignored.
                        final int requestId = ++sReverseGeocodeId;

                        geocoder.fromLocation(coords.lat, coords.lon, geocoder.buildMapsProxyMeta("map-moved"), new MapsProxyGeocoder.MapsProxyGeocoderCallback() {
                            @Override
                            public void handleSuccess(MapsProxyGeocodeResponse response) {
                                if (requestId == sReverseGeocodeId) {
                                    locationInSync = true;
                                    // Takes the first result's short address; no results or a
                                    // failure leaves the coords with a null name, which
                                    // setLocation rejects.
                                    if (response.results.isEmpty()) {
                                        setNameAndCoords(null, coords);
                                    } else {
                                        MapsProxyGeocodeResult result = response.results.get(0);
                                        setNameAndCoords(result.short_formatted_address, coords);
                                    }
                                }
                            }

                            @Override
                            public void handleFailure(int reason, int status, String msg) {
                                if (requestId == sReverseGeocodeId) {
                                    locationInSync = true;
                                    setNameAndCoords(null, coords);
                                }
                            }
                        });
                    } else {
                        locationInSync = true;
                        refresh();
                    }
                }
                // Refreshes even if the camera moved again, so the hidden state stays shown.
                refresh();
            }
        }, 300);

        refresh();
    }

    /**
     * False from camera stop until the name for the new centre is known; gates every button in
     * refresh().
     */
    private boolean locationInSync = false;

    /**
     * Builds the map stack: the map wrapper and controller, the event subscription, the fixed
     * markers, the vehicle item map, the renderer and the live marker updater. Needs mApp and
     * liveSource already set.
     */
    private void setupGoogleMapMarkers() {
        TouchableSupportMapFragment googleMapFragment = (TouchableSupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_map_search_fragment_map);

        googleMap = new GoogleMap(this.getContext(), googleMapFragment, this);
        mapController = new MapController(googleMap);

        mapController.getSubject().subscribe(new DisposableObserver<MapController.Event>() {

            @Override
            public void onNext(@NonNull MapController.Event event) {
                // Vehicle taps open the dialog only when the settings allow hailing, personal
                // booking is not disabled, the brand enables hail, and the tapped marker maps to a
                // known vehicle item.
                if (event instanceof MapController.MarkerTapEvent) {
                    if (CyriDorAppSettings.areVehiclesHailable && (!CyriDorAppSettings.accountBookingDisablePersonal)) {
                        String id = ((MapController.MarkerTapEvent) event).getMarkerId();
                        // Renderer marker ids are translated to vehicle item ids before the
                        // lookup; other markers give no item and are ignored.
                        String itemId = markerRenderer.getMarkerId(id);
                        VehicleItem vehicleItem = vehicleItemMap.getVehicleItem(itemId);
                        if ((vehicleItem != null) && (mApp.getBrandingManager().settings.hail_enabled)) {
                            showVehicleSelectionAlert(vehicleItem);
                        }
                    }
                } else if (event instanceof MapController.InitializedEvent) {
                    // Once the map is ready, the camera can be placed on the location to set.
                    refreshLocationToSet();
                } else if (event instanceof MapController.CameraChangeEvent) {
                    movementTracker.registerCameraMovement();
                } else if (event instanceof MapController.CameraMoveEvent) {

                } else if (event instanceof MapController.TouchEvent) {
                    MapController.TouchEvent te = (MapController.TouchEvent) event;

                    // A drag lifts the pin; lifting the finger lands it, and the tracker then
                    // decides when the camera has settled.
                    switch (te.getType()) {
                        case START:
                            movementTracker.setIsTouching(true);
                            break;
                        case MOVE:
                            movementTracker.registerCameraMovement();
                            levitateMarker();
                            break;
                        case STOP:
                            movementTracker.setIsTouching(false);
                            landMarker();
                            break;

                    }


                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

        standardMarkers = new StandardMarkers(getContext(), mapController);

        // Reads the liveSource field on every call, so a source installed later through
        // setLiveSource is used here too.
        vehicleItemMap = new VehicleItemMap(new VehicleItemMap.VehicleInfoSupplier() {
            @Override
            public VehicleInfo getVehicleInfo(VehicleLocation vehicleLocation) {
                return liveSource.getVehicleInfo(vehicleLocation.mCompanyId, vehicleLocation.mVehicleId);
            }
        });

        markerRenderer = new MarkerRenderer(mapController, new VehicleItemImageLoader(getContext(), mApp.getBrandingManager(), mApp.getInterfaceManager(), vehicleItemMap));

        liveMarkers = new LiveMarkers(vehicleItemMap, mapController, liveSource, new SmoothMarkerUpdater(markerRenderer, 15));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mApp, liveSource and geocoder must be set before getViews and setupGoogleMapMarkers,
        // which use them.
        mApp = (CyriDorAppBase) getActivity().getApplication();
        liveSource = mApp.getLiveManager();
        geocoder = mApp.getGeocoder();


        View v = inflater.inflate(R.layout.fragment_map_search, container, false);
        getViews(v);

        setupGoogleMapMarkers();

        // Animators are created after the views exist and before anything can call refresh(),
        // which uses them.
        mSetLocationsAnimator = new PositionAnimator(getActivity(), mSetLocationButtonsFrameLayout);

        // The favorite and pickup bubbles turn their button's click handling off while hidden and
        // on when shown.
        mFavoriteBubbleAnimator = new PositionAnimator(getActivity(), mFavoriteBubbleFrameLayout, new PositionAnimator.a_PositionAnimatorCallback() {
            @Override
            public void onHide() {
                mFavoriteBubbleButton.setClickable(false);
            }

            @Override
            public void onShow() {
                mFavoriteBubbleButton.setClickable(true);
            }
        });

        mPickupBubbleAnimator = new PositionAnimator(getActivity(), mPickupBubbleFrameLayout, new PositionAnimator.a_PositionAnimatorCallback() {
            @Override
            public void onHide() {
                mPickupBubbleButton.setClickable(false);
            }

            @Override
            public void onShow() {
                mPickupBubbleButton.setClickable(true);
            }
        });

        // Subscribed last, once everything refresh() needs exists; onDestroy removes both
        // listeners.
        mApp.getClientSessionManager().subscribe(this);
        mApp.getLocationTracker().addListener(this);
        return v;
    }

    private Handler handler = new Handler();
    /**
     * Created in each onResume and cancelled in onPause.
     */
    private Timer timer;
    @Override
    public void onResume() {
        super.onResume();

        // Whenever vehicle positions update, the current map bounds are sent again so the live
        // source keeps covering the visible area.
        mApp.getLiveManager().getLiveSourceEventManager().getSubject().subscribe(disposableObserver = new DisposableObserver<LiveSource.LiveSourceEvent>() {
            @Override
            public void onNext(@NonNull LiveSource.LiveSourceEvent liveSourceEvent) {
                if (liveSourceEvent == LiveSource.LiveSourceEvent.VEHICLES_LOCATIONS_UPDATE) {
                    mApp.getLiveManager().setBounds(mapController.getFixBounds());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        // Bounds are set before activate() so the first fetch already uses the visible area.
        mApp.getLiveManager().setBounds(mapController.getFixBounds());
        mApp.getLiveManager().activate();

        refreshLocationToSet();

        // From here on Google API events may trigger refresh().
        initialized = true;


        timer = new Timer();
        // Fires every 1000 / 15 = 66 ms by integer division, about 15 frames a second. The timer
        // thread only posts to handler, so render() runs on the thread that created the fragment.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        markerRenderer.render();
                    }
                });
            }
        }, 0, 1000 / 15);
        liveMarkers.startUpdating();
    }

    /**
     * Builds and shows the vehicle details dialog, hiding any row whose value is missing, and lets
     * the user select or deselect the vehicle in the booking. The flag allows only one dialog at a
     * time; it is cleared on dismiss or cancel.
     */
    private void showVehicleSelectionAlert(final VehicleItem v) {

        if (!mShowingVehicleSelectionAlert) {
            mShowingVehicleSelectionAlert = true;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialog_view = inflater.inflate(R.layout.alert_dialog_vehicle_selection, null);

            final AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(true).setView(dialog_view).create();

            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShowingVehicleSelectionAlert = false;
                }
            });

            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mShowingVehicleSelectionAlert = false;
                }
            });


            JSONObject tags = v.vehicleInfo.mTags;
            // optInt gives 0 for a missing capacity, which leaves capacityString null and hides
            // that row.
            int capacity = tags.optInt("capacity");
            String vehicle_type = tags.optString("type");
            String vehicle_color = tags.optString("color");
            // Any exception reading the driver name leaves it null, so the name row is hidden.
            String driverName = null;
            try {
                if (CyriDorAppSettings.driverFullLastName) {
                    driverName = v.vehicleInfo.mDriver.getFullDriverName();
                } else {
                    driverName = v.vehicleInfo.mDriver.getShortDriverName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String companyName = VehicleInfoMap.getCompanyName(v.vehicleInfo, null, mApp.getLiveManager().getCompanyInfo(v.vehicleInfo.mCompanyId));
            String vehicleNum = "#" + v.vehicleInfo.mNum;
            String vehicleCallsign = v.vehicleInfo.mCallsign;
            // These optString calls pass null as the fallback, so missing tags give null and their
            // rows are hidden.
            String vehicleMake = v.vehicleInfo.mTags.optString("make", null);
            String vehiclePlate = v.vehicleInfo.mTags.optString("plate", null);
            String vehicleRegNum = v.vehicleInfo.mTags.optString("reg_num", null);
            String capacityString = null;
            if (capacity > 0) {
                capacityString = Integer.toString(capacity);
            }

            if ((driverName == null) || (driverName.length() <= 0)) {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_driver_name)).setVisibility(View.GONE);
            } else {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_driver_name)).setText(driverName);
            }

            if (capacityString != null) {
                String capacity_title = getString(R.string.Has_seats_for) + " " + capacityString + " " + getString(R.string.people);
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_capacity)).setText(capacity_title);
            } else {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_capacity)).setVisibility(View.GONE);
            }


            if ((vehicle_type != null) && (vehicle_color != null)) {
                LiveImageSource.BitmapPack vehicleBitmaps = mApp.getLiveManager().getImageSource().getBitmapPack(vehicle_type, vehicle_color);
                ((ImageView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_image_view_vehicle)).setImageBitmap(vehicleBitmaps.mFull);
            }

            if (companyName != null) {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_company)).setText(companyName);
            } else {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_company)).setVisibility(View.GONE);
            }

            ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_vehicleid)).setText(vehicleNum);


            if ((vehicleMake == null) || (vehicleMake.length() <= 0)) {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_make)).setVisibility(View.GONE);
            } else {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_make)).setText(vehicleMake);
            }

            if ((vehiclePlate == null) || (vehiclePlate.length() <= 0)) {
                dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_plate_container).setVisibility(View.GONE);
            } else {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_plate)).setText(vehiclePlate);
            }


            if ((vehicleRegNum == null) || (vehicleRegNum.length() <= 0)) {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_reg_num)).setVisibility(View.GONE);
            } else {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_reg_num)).setText(vehicleRegNum);
            }


            // The callsign row is hidden only for null; an empty callsign still shows.
            if ((vehicleCallsign == null)) {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_callsign)).setVisibility(View.GONE);
            } else {
                ((TextView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_text_view_callsign)).setText(vehicleCallsign);
            }

            ((Button) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_button_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.cancel();
                }
            });

            ((Button) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_button_select)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    mApp.getBookingManager().setSelectedVehicle(v);
                    refresh();
                }
            });

            ((Button) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    mApp.getBookingManager().setSelectedVehicle(null);
                    refresh();
                }
            });

            // Compared by uid: the selected vehicle gets only the Deselect button, any other
            // vehicle only Select.
            if ((mApp.getBookingManager().getSelectedVehicle() != null) && (mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mUid == v.vehicleInfo.mUid)) {
                ((Button) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_button_select)).setVisibility(View.GONE);
                ((Button) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect)).setVisibility(View.VISIBLE);
            } else {
                ((Button) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_button_select)).setVisibility(View.VISIBLE);
                ((Button) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect)).setVisibility(View.GONE);
            }

            final ImageView driverImageView = (ImageView) dialog_view.findViewById(R.id.alert_dialog_vehicle_selection_image_view_driver);
            // The card is looked up inside the dialog's own view, which owns the driver picture.
            final FrameLayout driverCardView = (FrameLayout) dialog_view.findViewById(R.id.fragment_map_search_card_view_vehicle_round);

            // With driver pictures disabled the card is hidden; otherwise it becomes visible only
            // when the avatar has loaded.
            if (CyriDorAppSettings.driverPicturesEnabled) {
                mApp.getBookerManager().getDriverAvatar(v.vehicleInfo.mUid, new BookerManager.DriverResponseHandler() {
                    @Override
                    public void onGetDriverSuccess(PubDriverInfo driverInfo) {
                    }

                    @Override
                    public void onGetDriverFail(int code) {
                    }

                    @Override
                    public void onGetDriverAvatarSuccess(String path) {
                        if ((path != null) && (path.length() > 0)) {
                            String url = CyriDorAppSettings.driverAvatarBaseURL + path;

                            ImageLoader.getInstance().displayImage(url, driverImageView, mApp.getInterfaceManager().getDisplayImageOptions(), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    ValueAnimator animator = ViewAnimators.getDriverPictureAnimator(driverCardView, 0.9f, 1.0f);
                                    animator.setInterpolator(new DecelerateInterpolator());
                                    animator.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            driverCardView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    animator.setDuration(500);
                                    // The picture animates over 500 ms after a 100 ms delay,
                                    // starting from 0.9.
                                    animator.setStartDelay(100);
                                    animator.start();
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onGetDriverAvatarFail(int code) {
                    }
                });
            } else {
                driverCardView.setVisibility(View.GONE);
            }

            alert.show();
        }
    }

    @Override
    public void onPause() {
        // Stops what onResume started: marker updates, the render timer, the live-event
        // subscription, then the live source itself.
        liveMarkers.stopUpdating();
        timer.cancel();
        disposableObserver.dispose();
        mApp.getLiveManager().deactivate();
        super.onPause();
    }

    /**
     * Notified when the user has finished choosing a location.
     */
    public interface MapSearchFragmentResultCallback {
        void onFinished();
    }

    /**
     * The mode goes into the arguments bundle, which onBackstackResume and shouldShowPickupBubble
     * read back; the callback is only stored in a field.
     */
    public static MapSearchFragment newInstance(MapLocationType pickup_or_dropoff, MapSearchFragmentResultCallback fragmentResult) {
        MapSearchFragment fragment = new MapSearchFragment();
        fragment.setResult(fragmentResult);
        Bundle args = new Bundle();
        args.putSerializable(ARG_MAP_LOCATION_TYPE, pickup_or_dropoff);
        fragment.setArguments(args);

        return fragment;
    }

    public MapSearchFragment() {
        // Required empty public constructor
    }

    /**
     * Loads the booking's ride point for the current mode into a fresh working copy and places the
     * camera. In DESTINATION mode with no destination yet it falls back to the pickup point. The
     * camera jumps only when the stored point differs from the current working copy; with no valid
     * coords it goes to the last known device position.
     */
    public void refreshLocationToSet() {
        // On the first call this sets the mode from the arguments; setLocationType itself calls
        // back into this method with the mode now set, so the nesting stops after one level.
        if (mLocationType == null) {
            setLocationType(true, (MapLocationType) getArguments().getSerializable(ARG_MAP_LOCATION_TYPE));
        }

        com.cyridor.datatypes.ridepoint.Location ridePoint;

        if (isPickupLocationType()) {
            ridePoint = mApp.getBookingManager().getRidePointFrom().getLocation();
        } else {
            ridePoint = mApp.getBookingManager().getRidePointTo().getLocation();
        }

        if ((ridePoint == null) && (mLocationType == MapLocationType.DESTINATION)) {
            ridePoint = mApp.getBookingManager().getRidePointFrom().getLocation();
        }

        boolean newOriginalCopy;

        // A ride point that is not a CustomLocation, including null, is replaced by a new empty
        // location.
        if (ridePoint instanceof CustomLocation) {
            mOriginalLocation = (CustomLocation) ridePoint;
            // Compared before mLocation is overwritten, so a repeat call with the same stored
            // point does not move the camera again.
            newOriginalCopy = !mOriginalLocation.equals(mLocation);
            mLocation = mOriginalLocation.copy();
        } else {
            mOriginalLocation = new CustomLocation();
            mLocation = mOriginalLocation.copy();
            newOriginalCopy = true;
        }

        if ((mLocation.getCoords() != null) && (mLocation.getCoords().isValid())) {
            if (newOriginalCopy) {
                moveToLocation(true, mLocation.getCoords());
            }
        } else {
            android.location.Location lastKnownLocation = mApp.getLocationTracker().getLastKnownLocation();
            // no position fix yet: leave the camera where it is
            if (lastKnownLocation != null) {
                moveToLocation(false, new Coords(lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude()));
            }
        }

        // The search bar is pointed at the new working copy so later edits change this object.
        mAddressSearchController.setLocation(mLocation);
        refresh();
    }

    /**
     * Starts movement polling before the camera moves, so the stop of this move also triggers the
     * settle check and geocode.
     */
    public void moveToLocation(boolean known, Coords coords) {
        mMovingTowardKnownLocation = known;
        movementTracker.registerCameraMovement();
        mapController.moveToCoords(coords);
    }

    public void setResult(MapSearchFragmentResultCallback result) {
        mResultCallback = result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Removes the listeners added in onCreateView.
     */
    @Override
    public void onDestroy() {
        mApp.getClientSessionManager().unsubscribe(this);
        mApp.getLocationTracker().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * FIRST_PICKUP_THEN_DESTINATION asks for a pickup and then switches to DESTINATION on the same
     * screen.
     */
    public enum MapLocationType {
        FIRST_PICKUP_THEN_DESTINATION,
        PICKUP,
        DESTINATION,
    }

    public enum GPSButtonState {
        DISABLED,
        BAD_FIX,
        OTHER_LOCATION,
        CURRENT_LOCATION;
    }

    /**
     * Replaces the source used by the vehicle info lookup and passes it on to the live marker
     * updater.
     */
    public void setLiveSource(LiveSource liveSource) {
        this.liveSource = liveSource;
        liveMarkers.setLiveSource(liveSource);
    }

    /**
     * Switches the screen to another mode, doing nothing if it is unchanged. It puts the other end
     * of the trip as a fixed marker, drops any lifted pin, reloads the location to set, and
     * updates bubbles and buttons. With initialPosition true, bubble placement waits for the first
     * layout, because the off-screen offsets depend on measured sizes.
     */
    public void setLocationType(boolean initialPosition, MapLocationType locationType) {
        if (mLocationType != locationType) {
            mLocationType = locationType;

            if (mLocationType == MapLocationType.DESTINATION) {
                com.cyridor.datatypes.ridepoint.Location from = mApp.getBookingManager().getRidePointFrom().getLocation();
                // Assumes a pickup is set; the pickup marker shows where the trip starts while the
                // destination is chosen.
                standardMarkers.setMarker(StandardMarkers.MarkerType.PICKUP, from.getGeoPoint().getCoords());
                standardMarkers.removeMarker(StandardMarkers.MarkerType.DROP_OFF);
            } else {
                // With no destination, getLocation gives null, the lookup throws, and the
                // exception is caught so no drop-off marker is added.
                try {
                    com.cyridor.datatypes.ridepoint.Location to = mApp.getBookingManager().getRidePointTo().getLocation();
                    standardMarkers.setMarker(StandardMarkers.MarkerType.DROP_OFF, to.getGeoPoint().getCoords());
                } catch (Exception e) {

                }
                standardMarkers.removeMarker(StandardMarkers.MarkerType.PICKUP);
            }
            abortMarkerLevitation();

            // Exceptions from reloading are swallowed so the UI updates below still run.
            try {
                refreshLocationToSet();
            } catch (Exception e) {

            }

            if (initialPosition) {
                //initial placement of UI
                mPickupBubbleFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on its first call so the placement below runs only once.
                        mPickupBubbleFrameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        //place off screen
                        hideVehicleBubbleInstant();
                        // Offsets move each element fully out of view: the pickup bubble left by
                        // its width plus 20 dp, the confirm buttons down by their height, the
                        // favorite bubble right by its width plus 20 dp.
                        mPickupBubbleAnimator.setDeltas(-mPickupBubbleFrameLayout.getWidth() - ToPixelsConverter.convertDip(getActivity(), 20), 0);
                        mPickupBubbleAnimator.hideBubbleInstant();
                        mSetLocationsAnimator.setDeltas(0, mSetLocationButtonsFrameLayout.getHeight());
                        mSetLocationsAnimator.hideBubbleInstant();
                        mFavoriteBubbleAnimator.setDeltas(mFavoriteBubbleFrameLayout.getWidth() + ToPixelsConverter.convertDip(getActivity(), 20), 0);
                        mFavoriteBubbleAnimator.hideBubbleInstant();

                        if (shouldShowPickupBubble())
                            mPickupBubbleAnimator.showBubble();
                        switchVehicleBubble();
                        refreshLocationTypeUI();
                    }
                });
            } else {

                // Outside the first layout the sizes and offsets are already set, so the bubble
                // can be animated directly.
                if (shouldShowPickupBubble()) {
                    mPickupBubbleAnimator.showBubble();
                } else {
                    mPickupBubbleAnimator.hideBubble();
                }

                switchVehicleBubble();
                refreshLocationTypeUI();
            }
        }
    }


}
