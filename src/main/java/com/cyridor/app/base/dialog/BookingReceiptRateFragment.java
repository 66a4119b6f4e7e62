/*
 * Shows the receipt and rating screen for one finished job, identified by the id given to
 * newInstance(). onCreateView() finds the views and runs init(), which looks the job up in the
 * jobs tracker, wires the buttons and starts loading the rating, the driver (which then asks for
 * the avatar), the fare receipt and the map. The rating, driver, picture and receipt results are
 * recorded as LOADING/FAIL/SUCCESS statuses through setters that call refresh() whenever a status
 * changes. refresh() rebuilds the whole screen from the current fields and fades out the loading
 * cover once hasLoadingCompleted() is true. refreshRoute() needs both the map and the receipt, so
 * it is called from both of their callbacks.
 */
package com.cyridor.app.base.dialog;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyridor.app.R;
import com.cyridor.app.adapter.ReceiptRecyclerAdapter;
import com.cyridor.app.adapter.WrappingLinearLayoutManager;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.app.util.MapUtils;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.core.track.RouteSegmentUtils;
import com.cyridor.datatypes.RideFare;
import com.cyridor.devicetracker.datatypes.BaseJob;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.JobRating;
import com.cyridor.devicetracker.datatypes.PubDriverInfo;
import com.cyridor.geo.DistanceFormatter;
import com.cyridor.passenger.app.map.marker.GoogleMapMarker;
import com.cyridor.passenger.app.map.marker.MapMarker;
import com.cyridor.util.PriceFormatter;
import com.cyridor.util.TimeFormatter;
import com.cyridor.web.JSONResponseListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BookingReceiptRateFragment extends Fragment {

    /**
     * Sent as the order id when asking for an emailed receipt; its value is 0.
     */
    private static final long UNUSED_ORDER_ID = 0;

    /**
     * Each of the four status enums tracks one asynchronous load; all start at LOADING, and
     * hasLoadingCompleted() reads them to decide when to hide the loading cover.
     */
    public enum RatingStatus {
        LOADING, FAIL, SUCCESS;
    }

    public enum DriverStatus {
        LOADING, FAIL, SUCCESS;
    }

    public enum DriverImageStatus {
        LOADING, FAIL, SUCCESS;
    }

    public enum ReceiptDataStatus {
        LOADING, FAIL, SUCCESS;
    }

    private RatingStatus mRatingStatus = RatingStatus.LOADING;
    private DriverStatus mDriverStatus = DriverStatus.LOADING;
    private DriverImageStatus mDriverImageStatus = DriverImageStatus.LOADING;
    private ReceiptDataStatus mReceiptDataStatus = ReceiptDataStatus.LOADING;

    // Models
    private ClientJob mJob;
    private PubDriverInfo mPubDriverInfo;
    private JobRating mJobRating;
    /**
     * Receipt from getFareReceipt(); it is null both before it arrives and after a failed request,
     * and refreshRoute() and refresh() check for that.
     */
    private FareReceipt mFareReceipt;
    /**
     * Hash appended to the avatar base URL in refresh(); null or empty means no picture is
     * requested.
     */
    private String mAvatarHash;
    private CyriDorAppBase mApp;

    private View mLoadingView;
    private ProgressBar mLoadingProgressBar;
    // Views
    private ParallaxScrollView mScrollView;
    private TextView mLoadRatingFailedTextView;
    private LinearLayout mRatingLinearLayout;
    private TextView mYouRatedTextView;
    private TextView mPleaseRateTextView;
    private TextView mDateTextView;
    private View mDriverView;
    private ImageView mDriverPictureImageView;
    private TextView mDriverNameTextView;
    private View mTotalPriceView;
    private TextView mTotalPriceTextView;
    private TextView mTotalPriceCurrencyTextView;
    private View mReceiptView;
    private RecyclerView mReceiptRecyclerView;
    private WrappingLinearLayoutManager mLinearLayoutManager;
    private ReceiptRecyclerAdapter mReceiptRecyclerAdapter;
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * Star views in order; star n is shown selected when the chosen count is n+1 or more.
     */
    private ImageView mStarButton0;
    private ImageView mStarButton1;
    private ImageView mStarButton2;
    private ImageView mStarButton3;
    private ImageView mStarButton4;
    private EditText mCommentEditText;
    private Button mEmailReceiptButton;
    private Button mOKButton;
    private CardView mCommentCardView;
    private View mUneditableCommentView;
    private TextView mUneditableCommentTextView;

    /**
     * Set in onMapReady(); while it is null, refreshRoute() hides the route section.
     */
    private GoogleMap googleMap;

    private View routeLayout;
    private View destinationLayout;
    private FrameLayout frameLayout;
    private TextView pickUpText;
    private TextView destinationText;

    private TextView durationText;
    private TextView distanceText;
    private View durationLayout;
    private View distanceLayout;
    // Misc
    private boolean mRatingSet;
    /**
     * Set before the image request starts, so later refresh() calls do not request the picture
     * again.
     */
    private boolean mLoadedDriverPicture;
    /**
     * Set by the first touch on the scroll view; it stops the automatic scroll-back after loading
     * from starting.
     */
    private boolean mHasTouched;
    /**
     * Scroll-back animation started while the loading cover fades; a touch cancels it.
     */
    private ObjectAnimator mScrollAnimator;
    /**
     * Makes sure the loading-cover fade starts at most once, although refresh() runs many times.
     */
    private boolean mHidingLoadingScreen;

    /**
     * Created in onCreate() on the thread that runs the fragment's lifecycle; setFareReceipt()
     * posts through it so receipt updates run on that thread.
     */
    private Handler mHandler;

    /**
     * Id of the job shown, read from the arguments in onCreate() and used by init() to find the
     * job.
     */
    private long jobId;


    /**
     * Adds a marker at latLng and then, through the GoogleMapMarker wrapper, replaces its icon
     * with the same drawable scaled to 30%; for example, a 100 x 120 pixel pin becomes 30 x 36.
     * The anchor (0.5, 1.0) puts the bottom centre of the icon on the point, so a pin's tip marks
     * the location. googleMap must be non-null, which refreshRoute() checks before calling this.
     */
    private void addMarker(LatLng latLng, @DrawableRes int resource) {
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(resource)));

        MapMarker mapMarker = new GoogleMapMarker(marker);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), resource);
        Matrix matrix = new Matrix();

        matrix.postScale(0.3f, 0.3f);

        mapMarker.setIcon(Bitmap.createBitmap(icon, 0, 0,
                icon.getWidth(), icon.getHeight(), matrix, true));

        mapMarker.setVisible(true);
        mapMarker.setAnchor(0.5f, 1.0f);

        // Coords is built here with longitude first, then latitude.
        mapMarker.setPosition(new Coords(latLng.longitude, latLng.latitude));
    }

    /**
     * Passes the job id in the arguments bundle under the key "jobId", which onCreate() reads
     * back, so the id is still there when the fragment is recreated from its arguments.
     */
    public static BookingReceiptRateFragment newInstance(
            long jobId) {
        BookingReceiptRateFragment fragment = new BookingReceiptRateFragment();

        Bundle args = new Bundle();
        args.putLong("jobId", jobId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Thrown only inside refreshRoute(), to jump to the single branch that hides the route
     * section.
     */
    private static class RouteRenderingException extends Exception {
    }
    /**
     * Draws the receipt's route line and the pickup and drop-off markers, then fits the camera to
     * the route; any missing input leaves the route section hidden. It needs the job, the map from
     * onMapReady() and a receipt with a route, and these arrive in any order, so it is called from
     * both onMapReady() and setFareReceipt(), and whichever of them comes second draws.
     */
    private void refreshRoute() {

        try {
            if (mJob == null || googleMap == null || mFareReceipt == null || mFareReceipt.meta == null
                    || mFareReceipt.meta.route == null) {

                throw new RouteRenderingException();
            }

            List<RouteSegmentUtils.RouteSegmentPart> parts;
            try {
                // Decodes the encoded route string into points; an encoding failure is treated
                // like a missing route.
                parts = RouteSegmentUtils.getParts(mFareReceipt.meta.route);
            } catch (UnsupportedEncodingException e) {

                throw new RouteRenderingException();
            }

            // Zero or one point cannot form a line, so such a route hides the section.
            if (parts.size() <= 1) {

                throw new RouteRenderingException();
            }

            List<LatLng> latLngs = new ArrayList<>();
            for (RouteSegmentUtils.RouteSegmentPart part : parts) {
                Coords coords = part.coords.toCoords();
                latLngs.add(new LatLng(coords.lat, coords.lon));
            }

            // The polyline width of 10 is in screen pixels, as the Google Maps polyline options
            // define it.
            googleMap.addPolyline(new PolylineOptions()
                    .addAll(latLngs)
                    .width(10)
                    .color(MapUtils.DEFAULT_ROUTE_COLOR)
            );

            MapUtils.MapBounds mapBounds = new MapUtils.MapBounds();

            // The markers use the job's own pickup and drop-off coordinates, not the ends of the
            // route; each is added only when it is present and valid.
            Coords origin = mJob.mRoute.mFrom;
            if (origin != null && origin.isValid()) {
                addMarker(new LatLng(origin.lat, origin.lon), R.drawable.marker_pickup);
                pickUpText.setText(mJob.mRoute.mFromText);
            }

            // Hidden first, so a job without a valid destination shows only the pickup row.
            destinationLayout.setVisibility(View.GONE);
            Coords destination = mJob.mRoute.mTo;
            if (destination != null && destination.isValid()) {
                addMarker(new LatLng(destination.lat, destination.lon), R.drawable.marker_dropoff);
                destinationText.setText(mJob.mRoute.mToText);
                destinationLayout.setVisibility(View.VISIBLE);
            }

            // The bounds cover only the route points; the marker positions are not added to them.
            for (LatLng latLng : latLngs) {
                mapBounds.expandToFit(latLng.latitude, latLng.longitude);
            }

            // The padding of 150 pixels keeps the route away from the map edges.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    new LatLngBounds(
                            new LatLng(mapBounds.southWestLat, mapBounds.southWestLon),
                            new LatLng(mapBounds.northEastLat, mapBounds.northEastLon)
                    ),
                    150
            ));

            routeLayout.setVisibility(View.VISIBLE);
        } catch (RouteRenderingException e) {
            routeLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Looks up every view by id in the inflated layout; it must run before init() and refresh(),
     * which use these fields directly.
     */
    protected void fetchViews(View view) {
        mLoadingView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_view_loading);
        mLoadingProgressBar = view.findViewById(R.id.alert_dialog_booking_receipt_rate_progress_bar_loading);
        mScrollView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_parallax_scroll_view);
        mLoadRatingFailedTextView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_load_rate_failed);
        mRatingLinearLayout = view.findViewById(R.id.alert_dialog_booking_receipt_rate_linear_layout_rating);
        mYouRatedTextView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_you_rated);
        mPleaseRateTextView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_please_rate);
        mDateTextView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_date);
        mDriverView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_view_driver);
        mDriverPictureImageView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_image_view_driver_picture);
        mDriverNameTextView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_driver_name);
        mTotalPriceTextView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_total_price);
        mTotalPriceCurrencyTextView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_total_price_currency);
        mStarButton0 = view.findViewById(R.id.starButton0);
        mStarButton1 = view.findViewById(R.id.starButton1);
        mStarButton2 = view.findViewById(R.id.starButton2);
        mStarButton3 = view.findViewById(R.id.starButton3);
        mStarButton4 = view.findViewById(R.id.starButton4);
        mCommentEditText = view.findViewById(R.id.alert_dialog_booking_receipt_rate_edittext_comment);
        mEmailReceiptButton = view.findViewById(R.id.alert_dialog_booking_receipt_rate_button_email_receipt);
        mOKButton = view.findViewById(R.id.alert_dialog_booking_receipt_rate_button_back);
        mCommentCardView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_cardview_comment);
        mUneditableCommentView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_view_uneditable_comment);
        mUneditableCommentTextView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_textview_uneditable_comment);
        mTotalPriceView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_view_total_price);
        mReceiptView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_view_receipt);
        mReceiptRecyclerView = view.findViewById(R.id.alert_dialog_booking_receipt_rate_recycler_view_receipt);

        routeLayout = view.findViewById(R.id.routeLayout);
        frameLayout = view.findViewById(R.id.map_fragment_container);
        pickUpText = view.findViewById(R.id.pickUpText);
        destinationText = view.findViewById(R.id.destinationText);

        durationText = view.findViewById(R.id.durationText);
        distanceText = view.findViewById(R.id.distanceText);
        durationLayout = view.findViewById(R.id.durationLayout);
        distanceLayout = view.findViewById(R.id.distanceLayout);
        destinationLayout = view.findViewById(R.id.destinationLayout);
    }

    /**
     * Returns true once the receipt and the rating have each ended in SUCCESS or FAIL and the
     * driver request has ended; the driver picture must also have ended unless the driver request
     * failed. For example, receipt SUCCESS, rating FAIL, driver SUCCESS and picture LOADING gives
     * false; the same with picture FAIL gives true.
     */
    public boolean hasLoadingCompleted() {
        if (mReceiptDataStatus == ReceiptDataStatus.LOADING || mRatingStatus == RatingStatus.LOADING) {
            return false;
        }

        if (mDriverStatus == DriverStatus.LOADING || (mDriverStatus != DriverStatus.FAIL && mDriverImageStatus == DriverImageStatus.LOADING)) {
            return false;
        }

        return true;
    }

    /**
     * Finds the job, wires the buttons and starts the loads, then draws once with refresh(). If
     * the tracker has no job for jobId, the fragment backs out through the activity and nothing
     * else is set up.
     */
    protected void init() {
        if (mJob == null) {
            MyJobsTracker.StampedJob stampedJob = mApp.getBookerManager().getMyJobsTracker().getStampedJob(jobId);
            mJob = stampedJob != null ? stampedJob.mJob : null;
        }

        if (mJob == null) {

            getActivity().onBackPressed();

            return;
        }

        mScrollView.setSmoothScrollingEnabled(true);

        // Posted so it runs after layout; it starts the content scrolled down 200 pixels, so the
        // scroll-back animation started when loading ends has distance to cover.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, 200);
            }
        });

        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch stops the automatic scroll-back; returning false lets the scroll view
                // still handle the event.
                mHasTouched = true;
                if (mScrollAnimator != null) {
                    mScrollAnimator.cancel();
                }
                mScrollView.postInvalidate();
                return false;
            }
        });

        mEmailReceiptButton.setOnClickListener(new View.OnClickListener() {

            // Held by the listener so both callbacks can dismiss it; dismissDialog() sets it to
            // null, so it is dismissed at most once.
            ProgressDialog progressDialog;

            @Override
            public void onClick(View v) {
                // The dialog is indeterminate and not cancelable, so the user waits for the
                // request to finish.
                progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.Sending_email), true, false);

                mApp.getBookerManager().postRequestEmailReceipt(mJob.mId, UNUSED_ORDER_ID, new JSONResponseListener() {
                    @Override
                    public void handleSuccess(String url, Object tag, JSONObject json) {
                        Toast.makeText(getActivity(), R.string.Email_sent, Toast.LENGTH_SHORT).show();
                        dismissDialog();

                        Answers.getInstance().logCustom(new CustomEvent("EmailReceipt")
                                .putCustomAttribute("Success", Boolean.toString(true)));
                    }

                    @Override
                    public int handleFailure(String url, Object tag, int error_type) {
                        Toast.makeText(getActivity(), R.string.Could_not_send_email, Toast.LENGTH_SHORT).show();
                        dismissDialog();

                        Answers.getInstance().logCustom(new CustomEvent("EmailReceipt")
                                .putCustomAttribute("Success", Boolean.toString(false)));

                        return 0;
                    }

                    private void dismissDialog() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
            }
        });

        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating is sent only when a star is chosen and the server had none; stars map
                // to a 0 to 100 scale by multiplying by 20, so 4 stars send 80. The screen closes
                // at once without waiting for the reply, whose callbacks only log an analytics
                // event.
                if (mSelectedStar != 0 && !mRatingSet) {
                    mApp.getBookerManager().setRating(mJob.mId, mSelectedStar * 20, mCommentEditText.getText().toString(), new BookerManager.RatingResponseHandler() {
                        @Override
                        public void onSetRatingSuccess(long id) {
                            Answers.getInstance().logCustom(new CustomEvent("SubmittedDriverReview")
                                    .putCustomAttribute("Success", Boolean.toString(true)));
                        }

                        @Override
                        public void onSetRatingFail(int reason) {
                            Answers.getInstance().logCustom(new CustomEvent("SubmittedDriverReview")
                                    .putCustomAttribute("Success", Boolean.toString(false)));
                        }

                        @Override
                        public void onGetRatingSuccess(JobRating jobRating) {
                        }

                        @Override
                        public void onGetRatingFail(int code) {
                        }
                    });
                    getActivity().onBackPressed();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        mApp.getBookerManager().getRating(mJob.mId, new BookerManager.RatingResponseHandler() {
            @Override
            public void onSetRatingSuccess(long id) {
            }

            @Override
            public void onSetRatingFail(int reason) {
            }

            @Override
            public void onGetRatingSuccess(JobRating jobRating) {
                if (jobRating != null) {
                    mJobRating = jobRating;
                    // Server ratings are on a 0 to 100 scale; integer division by 20 gives stars,
                    // so 80 becomes 4 and 50 becomes 2. A rating above zero marks it as set and
                    // leaves the stars without listeners so it can't be changed, while zero makes
                    // them clickable.
                    mSelectedStar = mJobRating.rating / 20;
                    if (mSelectedStar > 0) {
                        mRatingSet = true;
                    } else {
                        mStarButton0.setOnClickListener(mStarClickListener);
                        mStarButton1.setOnClickListener(mStarClickListener);
                        mStarButton2.setOnClickListener(mStarClickListener);
                        mStarButton3.setOnClickListener(mStarClickListener);
                        mStarButton4.setOnClickListener(mStarClickListener);
                    }
                }
                // Recorded after the fields above are set, so the refresh() it triggers sees the
                // new rating.
                setRatingStatus(RatingStatus.SUCCESS);
            }

            @Override
            public void onGetRatingFail(int code) {
                setRatingStatus(RatingStatus.FAIL);
            }
        });

        mApp.getBookerManager().getDriver(mJob.mId, new BookerManager.DriverResponseHandler() {
            @Override
            public void onGetDriverFail(int code) {
                setDriverStatus(DriverStatus.FAIL);
            }

            @Override
            public void onGetDriverSuccess(PubDriverInfo pubDriverInfo) {
                mPubDriverInfo = pubDriverInfo;
                if (mPubDriverInfo != null) {
                    // The same handler is passed on, so the avatar callbacks below arrive here;
                    // the driver id is narrowed to int for this call.
                    mApp.getBookerManager().getDriverAvatar((int) mPubDriverInfo.mId, this);
                }
                // SUCCESS is set even when the info is null; refresh() then hides the driver view.
                setDriverStatus(DriverStatus.SUCCESS);
            }

            @Override
            public void onGetDriverAvatarSuccess(String avatarHash) {
                mAvatarHash = avatarHash;
                // An empty or null hash, or driver pictures turned off, marks the picture as
                // failed, so loading can complete. A usable hash is loaded by refresh(), which sets
                // SUCCESS only once the image arrives.
                if (mAvatarHash == null || mAvatarHash.length() == 0 || !CyriDorAppSettings.driverPicturesEnabled) {
                    setDriverImageStatus(DriverImageStatus.FAIL);
                }
                refresh();
            }

            @Override
            public void onGetDriverAvatarFail(int code) {
                setDriverImageStatus(DriverImageStatus.FAIL);
            }
        });


        // Started before the adapter below is created; setFareReceipt() posts its work to
        // mHandler, so the result is applied only after init() has returned and the adapter
        // exists.
        loadReceiptData(mJob.mId, 0);
        mReceiptRecyclerAdapter = new ReceiptRecyclerAdapter(getActivity(), false);
        mLinearLayoutManager = new WrappingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mReceiptRecyclerView.setAdapter(mReceiptRecyclerAdapter);
        mReceiptRecyclerView.setLayoutManager(mLinearLayoutManager);
        // refresh() formats the date with this, so it must be set before the refresh() at the end
        // of init(); the pattern gives the full month name, the day without padding and a
        // four-digit year.
        mSimpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");

        // The map is hosted as a child fragment in the map container, and getMapAsync() delivers
        // it later through onMapReady().
        SupportMapFragment supportMapFragment = new SupportMapFragment();
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(frameLayout.getId(), supportMapFragment);
        fragmentTransaction.commit();

        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;

                // The map is a fixed preview: all gestures are off, and returning true from the
                // marker listener consumes taps, so no info window or camera move follows.
                googleMap.getUiSettings().setAllGesturesEnabled(false);

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return true;
                    }
                });

                // Draws the route if the receipt arrived before the map.
                refreshRoute();
            }
        });

        refresh();
    }

    /**
     * Requests the receipt for the job and order; both outcomes go to setFareReceipt(), with null
     * standing for failure.
     */
    public void loadReceiptData(long jobId, long orderId) {
        mApp.getBookerManager().getFareReceipt(jobId, orderId, new BookerManager.FareReceiptResponseHandler() {
            @Override
            public void onFareReceiptSuccess(FareReceipt fareReceipt) {
                setFareReceipt(fareReceipt);
            }

            @Override
            public void onFareReceiptFail(int code) {
                setFareReceipt(null);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // The id must be read here, before onCreateView() runs init(), which looks the job up by
        // it.
        jobId = getArguments().getLong("jobId");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The application object gives access to the booker manager, and init() and refresh() use
        // it through mApp.
        mApp = (CyriDorAppBase) getActivity().getApplication();
        View view = inflater.inflate(R.layout.fragment_booking_receipt_rate, null);

        fetchViews(view);

        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws when the screen comes back, so the views show any status that changed in the
        // meantime.
        refresh();
    }

    /**
     * Rebuilds every section from the current fields: date, price, loading cover, rating texts,
     * driver, stars, comment, distance and duration. Every status setter calls it, so it runs
     * several times during loading and has to give the same result when repeated;
     * mHidingLoadingScreen and mLoadedDriverPicture keep its one-time actions from running twice.
     */
    public void refresh() {
        // Offset taken from the tracker's stamped job, or 0 when the tracker no longer has it;
        // TimeFormatter applies it to the date shown.
        int timeZone = 0;
        ClientJob clientJob = mJob;
        MyJobsTracker.StampedJob stampedJob = mApp.getBookerManager().getMyJobsTracker().getStampedJob(mJob.mId);
        if (stampedJob != null) {
            timeZone = stampedJob.mTimeZoneOffset;
        }
        long date = 0;
        BaseJob.StateTimes stateTimes = clientJob.mStateTimes;
        // Picks the first non-zero value of pick-up time, scheduled time, start time and closing
        // time, and 0 in all of them hides the date row; for example, a job that was never picked
        // up but was scheduled shows its scheduled time.
        date = stateTimes.mTimePickedUp;
        if (date == 0) {
            date = clientJob.mScheduledWhen;
            if (date == 0) {
                date = stateTimes.mTimeStarted;
                if (date == 0) {
                    date = stateTimes.mClosed;
                    if (date == 0) {
                        date = 0;
                    }
                }
            }
        }

        if (date != 0) {
            mDateTextView.setVisibility(View.VISIBLE);
            mDateTextView.setText(mSimpleDateFormat.format(new Date(TimeFormatter.getActualDate(date, timeZone))) + " " + TimeFormatter.jobWhenStringTime(date, timeZone));
        } else {
            mDateTextView.setVisibility(View.GONE);
        }


        String priceString;
        RideFare fare = null;
        boolean isEstimate = false;
        long priceThousandths = 0;
        String currencySymbol = "";

        // Jobs whose account source is SOURCE_RECEPTION skip the fare and paid-price passes below,
        // so only a receipt total can give them a price.
        boolean isModeled = clientJob.mAccount.mSource != BaseJob.SOURCE_RECEPTION;
        try {
            // The job's JSON fare is read again into RideFare; a parse error just leaves fare
            // null.
            if (clientJob.getExtra().getJsonFare() != null) {
                String farerStr = clientJob.getExtra().getJsonFare().toString();

                fare = CommonJSONMapper.get().readValue(farerStr, RideFare.class);
            }
        } catch (IOException e) {
            Log.i(BookingReceiptRateFragment.class.getName(), "Failed to get fare for job with ID " + clientJob.mId);
            fare = null;
        }

        // The price is settled in three passes, and each later pass overrides the earlier one: the
        // JSON fare estimate, then the paid price when it is positive, then the receipt total when
        // it is positive. Only the estimate can set isEstimate, which adds the "~ " prefix.
        if (fare != null && isModeled) {
            // Fare type 0 marks an estimate; the float price is scaled to thousandths, so 12.5
            // becomes 12500.
            isEstimate = fare.mType == 0;
            priceThousandths = (long) (fare.mPrice * 1000.0f);
            currencySymbol = fare.mCurrency;
        }

        if (clientJob.mAccount.mPricePaid > 0 && isModeled) {
            // The paid price is used as it is, so it is already in thousandths; the currency still
            // comes from the fare when there is one.
            priceThousandths = (long) clientJob.mAccount.mPricePaid;

            if (fare != null) {
                currencySymbol = fare.mCurrency;
            }

            isEstimate = false;
        }

        if (mReceiptDataStatus == ReceiptDataStatus.SUCCESS && mFareReceipt != null &&
                mFareReceipt.fare != null && mFareReceipt.fare.comps != null) {
            // The receipt total is also in thousandths and wins when it is positive; its currency
            // replaces the earlier one only when it is non-empty.
            long sumTotal = Fare.getSum(mFareReceipt.fare).tot;
            if (sumTotal > 0) {
                priceThousandths = sumTotal;
                if (mFareReceipt.fare.currency != null &&
                        mFareReceipt.fare.currency.length() > 0) {
                    currencySymbol = mFareReceipt.fare.currency;
                }
            }
        }

        // Chooses the formatter by the part below one unit: 12340 leaves 340, which is above 9,
        // and goes to formatAmount; 15000 or 15005 leave 0 or 5 and go to formatAmountToDecimal.
        if (priceThousandths % 1000 > 9) {
            priceString = PriceFormatter.formatAmount(priceThousandths);
        } else {
            priceString = PriceFormatter.formatAmountToDecimal(priceThousandths);
        }

        // A zero or negative price hides the whole price view.
        boolean hasPrice = priceThousandths > 0;

        // Each row holds a code, display text and placement. A matching code replaces
        // currencySymbol with the display text; the empty code matches a job with no currency and
        // puts the price string resource in the separate currency view.
        String[][] knownCurrencySymbolInfo =
                {
                        new String[]{"USD", "$", "prefix"},
                        new String[]{"SEK", " kr", "suffix"},
                        new String[]{"", mApp.getString(R.string.price), "below"}
                };

        // Stays false for codes not in the table, so those codes are shown as they are in the
        // separate currency view.
        boolean putCurrencySymbolInPrice = false;

        if (currencySymbol != null) {
            for (String[] aKnownCurrencySymbolInfo : knownCurrencySymbolInfo) {
                if (currencySymbol.equalsIgnoreCase(aKnownCurrencySymbolInfo[0])) {
                    currencySymbol = aKnownCurrencySymbolInfo[1];
                    String placement = aKnownCurrencySymbolInfo[2];
                    if (placement.equalsIgnoreCase("prefix")) {
                        priceString = currencySymbol + priceString;
                        putCurrencySymbolInPrice = true;
                    } else if (placement.equalsIgnoreCase("suffix")) {
                        priceString = priceString + currencySymbol;
                        putCurrencySymbolInPrice = true;
                    } else if (placement.equalsIgnoreCase("below")) {
                        putCurrencySymbolInPrice = false;
                    }
                    break;
                }
            }
        }

        // Added after the currency, so an estimate in dollars reads "~ $" followed by the amount.
        if (isEstimate) {
            priceString = "~ " + priceString;
        }

        mTotalPriceTextView.setText(priceString);
        mTotalPriceCurrencyTextView.setText(currencySymbol);
        mTotalPriceView.setVisibility(hasPrice ? View.VISIBLE : View.GONE);
        mTotalPriceTextView.setVisibility(hasPrice && priceString != null && priceString.length() > 0 ? View.VISIBLE : View.GONE);
        // The separate currency view appears only when the symbol was not merged into the price
        // string.
        mTotalPriceCurrencyTextView.setVisibility(hasPrice && !putCurrencySymbolInPrice && priceString != null && priceString.length() > 0 ? View.VISIBLE : View.GONE);

        // Fades the loading cover out over 800 ms once all loads have ended. When the fade starts,
        // the content is put back at 200 pixels and, 100 ms later, scrolled to the top over 1000
        // ms unless the user has touched it; when the fade ends, the cover is removed from the
        // layout.
        if (hasLoadingCompleted() && !mHidingLoadingScreen) {
            mHidingLoadingScreen = true;

            mLoadingView.post(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.animate(mLoadingView)
                            .translationY(0)
                            .alpha(0)
                            .setDuration(800)
                            .setInterpolator(new DecelerateInterpolator())
                            .setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {
                                    mScrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mScrollView.scrollTo(0, 200);
                                            mScrollView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!mHasTouched) {
                                                        mScrollAnimator = ObjectAnimator.ofInt(mScrollView, "scrollY", new int[]{mScrollView.getScrollY(), 0}).setDuration(1000);
                                                        mScrollAnimator.start();
                                                    }
                                                }
                                            }, 100);
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationEnd(View view) {
                                    mLoadingView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLoadingView.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationCancel(View view) {

                                }
                            }).start();
                }
            });
        }

        // A rating of 0 counts as no rating: "you rated" shows only for a non-zero rating, and
        // "please rate" shows otherwise.
        mYouRatedTextView.setVisibility(mJobRating == null || mJobRating.rating == 0 ? View.GONE : View.VISIBLE);
        mPleaseRateTextView.setVisibility(mJobRating == null || (mJobRating != null && mJobRating.rating == 0) ? View.VISIBLE : View.GONE);
        if (mJobRating != null) {
            mUneditableCommentTextView.setText(mJobRating.comment);
        }

        // Both are reset on every call so that only the one matching mRatingStatus shows; while it
        // is LOADING neither shows, but both keep their space.
        mRatingLinearLayout.setVisibility(View.INVISIBLE);
        mLoadRatingFailedTextView.setVisibility(View.INVISIBLE);

        switch (mRatingStatus) {
            case FAIL:
                mLoadRatingFailedTextView.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                mRatingLinearLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        if (mPubDriverInfo != null) {
            // The last name is added with a space only when present; an empty result hides the
            // driver view.
            String driverName = mPubDriverInfo.mFirstName + (mPubDriverInfo.mLastName != null && mPubDriverInfo.mLastName.length() > 0 ? " " + mPubDriverInfo.mLastName : "");
            mDriverView.setVisibility(driverName.length() == 0 ? View.GONE : View.VISIBLE);
            if (driverName.length() != 0) {
                mDriverNameTextView.setText(driverName);
            }
            // The picture is requested once, and only with a usable hash and pictures enabled; the
            // listener below turns the outcome into a driver picture status, which refreshes the
            // screen again.
            if (mAvatarHash != null && mAvatarHash.length() > 0 && CyriDorAppSettings.driverPicturesEnabled && !mLoadedDriverPicture) {
                mLoadedDriverPicture = true;
                DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().delayBeforeLoading(0).cacheInMemory(true).build();
                String url = CyriDorAppSettings.driverAvatarBaseURL + mAvatarHash;
                ImageLoader.getInstance().displayImage(url, mDriverPictureImageView, displayImageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageURI, View view) {
                    }
                    @Override
                    public void onLoadingFailed(String imageURI, View view, FailReason failReason) {
                        // Without a picture there is nothing to enlarge, so the click is removed.
                        mDriverPictureImageView.setOnClickListener(null);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                setDriverImageStatus(DriverImageStatus.FAIL);
                            }
                        });
                    }
                    @Override
                    public void onLoadingComplete(String imageURI, View view, Bitmap bitmap) {
                        // Posted, so the status change and the refresh() it triggers run after the
                        // image loader's callback returns.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // A tap on the loaded picture opens the enlarged view for the same
                                // hash.
                                mDriverPictureImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DriverEnlargeDialog.newInstance(mAvatarHash).show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");
                                    }
                                });
                                setDriverImageStatus(DriverImageStatus.SUCCESS);
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String imageURI, View view) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                setDriverImageStatus(DriverImageStatus.FAIL);
                            }
                        });
                    }
                });
            }
        } else {
            mDriverView.setVisibility(View.GONE);
        }

        // Fill stars
        mStarButton0.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));
        mStarButton1.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));
        mStarButton2.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));
        mStarButton3.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));
        mStarButton4.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));

        // All five stars were reset to unselected above; the switch then falls through downward
        // from the chosen count, so for 3, cases 3, 2 and 1 run and stars 2, 1 and 0 are selected.
        // Values outside 1 to 5 leave all of them unselected.
        switch (mSelectedStar) {
            case 5:
                mStarButton4.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
            case 4:
                mStarButton3.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
            case 3:
                mStarButton2.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
            case 2:
                mStarButton1.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
            case 1:
                mStarButton0.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
                break;
            default:
                break;
        }

        // Show comment
        if (mSelectedStar != 0) {

            // A new choice fades in the editable comment card; the visibility check means the fade
            // runs only the first time, even though refresh() repeats.
            if (!mRatingSet) {
                mCommentCardView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mCommentCardView.getVisibility() != View.VISIBLE) {
                            mCommentCardView.setVisibility(View.VISIBLE);
                            ViewCompat.setAlpha(mCommentCardView, 0);

                            ViewCompat.animate(mCommentCardView)
                                    .translationY(0)
                                    .alpha(1)
                                    .setDuration(500)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .start();
                        }
                    }
                });
            } else {
                // An existing rating shows the stored comment read-only in place of the card.
                mUneditableCommentView.setVisibility(View.VISIBLE);
                mCommentCardView.setVisibility(View.GONE);
            }
        }

        // Both rows start hidden and appear only for a positive distance or a positive pick-up to
        // drop-off interval.
        durationLayout.setVisibility(View.GONE);
        distanceLayout.setVisibility(View.GONE);

        if (mJob.mRoute != null && mJob.mRoute.mDistance > 0) {
            distanceLayout.setVisibility(View.VISIBLE);
            distanceText.setText(DistanceFormatter.distanceToString(mJob.mRoute.mDistance));
        }

        if (mJob.mStateTimes != null) {
            // The times are in milliseconds: a drop-off 900000 ms after pick-up gives 900 seconds
            // for the formatter. Both times must also be positive, so a missing time never
            // produces an interval.
            long duration = mJob.mStateTimes.mTimeDropOff - mJob.mStateTimes.mTimePickedUp;

            if (mJob.mStateTimes.mTimeDropOff > 0 && mJob.mStateTimes.mTimePickedUp > 0 && duration > 0) {
                durationLayout.setVisibility(View.VISIBLE);
                durationText.setText(TimeFormatter.digitalDurationToString((int) (duration / 1000)));
            }
        }
    }


    /**
     * Maps each star view to its 1-based count and redraws; it is installed only when the server
     * had no rating.
     */
    private View.OnClickListener mStarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mStarButton0) {
                mSelectedStar = 1;
            } else if (v == mStarButton1) {
                mSelectedStar = 2;
            } else if (v == mStarButton2) {
                mSelectedStar = 3;
            } else if (v == mStarButton3) {
                mSelectedStar = 4;
            } else if (v == mStarButton4) {
                mSelectedStar = 5;
            }
            refresh();
        }
    };

    /**
     * Chosen star count from 1 to 5, or 0 for none; it is set from the server rating or from a
     * star click and read by refresh() and the OK button.
     */
    private int mSelectedStar = 0;


    /**
     * Each status setter ignores a repeat of the current value and otherwise stores it and calls
     * refresh(), which is where hasLoadingCompleted() is checked again.
     */
    public void setDriverImageStatus(DriverImageStatus driverImageStatus) {
        if (mDriverImageStatus != driverImageStatus) {
            mDriverImageStatus = driverImageStatus;
            refresh();
        }
    }

    public void setDriverStatus(DriverStatus driverStatus) {
        if (mDriverStatus != driverStatus) {
            mDriverStatus = driverStatus;
            refresh();
        }
    }

    /**
     * Applies the receipt through mHandler, so a result that arrives during init() is handled only
     * after the adapter exists. A null receipt makes the adapter show a failure and marks the
     * receipt as FAIL; in either case refreshRoute() runs, because the route comes from the
     * receipt.
     */
    public void setFareReceipt(final FareReceipt fareReceipt) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFareReceipt = fareReceipt;
                if (mFareReceipt != null) {
                    mReceiptRecyclerAdapter.addFareReceiptData(fareReceipt);
                    setReceiptDataStatus(ReceiptDataStatus.SUCCESS);
                } else {
                    mReceiptRecyclerAdapter.showFailure();
                    setReceiptDataStatus(ReceiptDataStatus.FAIL);
                }
                refreshRoute();
            }
        });
    }

    public void setRatingStatus(RatingStatus ratingStatus) {
        if (mRatingStatus != ratingStatus) {
            mRatingStatus = ratingStatus;
            refresh();
        }
    }

    public void setReceiptDataStatus(ReceiptDataStatus receiptDataStatus) {
        if (mReceiptDataStatus != receiptDataStatus) {
            mReceiptDataStatus = receiptDataStatus;
            refresh();
        }
    }
}
