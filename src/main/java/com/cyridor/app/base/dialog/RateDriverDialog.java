/*
 * Shows a dialog where a passenger rates the driver of one job with one to five stars and a
 * comment. When the fragment is created it asks the booker manager for any existing rating and for
 * the driver's details. The driver reply then triggers a second request for the avatar hash, and
 * each reply stores its data and redraws through refresh when the dialog is visible. Star clicks
 * update selectedStar and redraw, and the OK button posts selectedStar times 20 as the rating.
 * Replies can arrive before or after the view exists, so the handlers check isVisible or isAdded
 * before touching views.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.NavigationDrawerFragment;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.devicetracker.datatypes.JobRating;
import com.cyridor.devicetracker.datatypes.PubDriverInfo;
import com.cyridor.passenger.app.map.live.LiveSource;

public class RateDriverDialog extends DialogFragment {
    private CyriDorAppBase mApp;
    /**
     * Stays zero when no arguments are given; then no stamped job is looked up, but the rating and
     * driver requests are still sent with zero.
     */
    private long mJobId;
    private LiveSource mLiveSource;
    private EditText mCommentEditText;
    private ImageView mDriverImageView;
    private TextView mDriverName;
    private TextView mDriverIntroTextView;
    private LinearLayout mInputLinearLayout;
    private String mAvatarHash;
    private PubDriverInfo mPubDriverInfo;
    private MyJobsTracker.StampedJob mStampedJob;
    private ProgressDialog mProgressDialog;

    private ImageView mStarButton0;
    private ImageView mStarButton1;
    private ImageView mStarButton2;
    private ImageView mStarButton3;
    private ImageView mStarButton4;

    private Button mCloseButton;
    private Button mOkButton;

    /**
     * Read from the arguments; the single-argument newInstance never stores it, so getBoolean
     * falls back to false.
     */
    private boolean mIsNewBooking = false;

    /**
     * putLong unboxes jobId, so it must not be null.
     */
    public static RateDriverDialog newInstance(Long jobId, boolean isNewBooking) {
        RateDriverDialog f = new RateDriverDialog();
        Bundle args = new Bundle();
        args.putLong("jobid", jobId);
        args.putBoolean("isNewBooking", isNewBooking);
        f.setArguments(args);
        return f;
    }

    public static RateDriverDialog newInstance(Long jobId) {
        RateDriverDialog f = new RateDriverDialog();
        Bundle args = new Bundle();
        args.putLong("jobid", jobId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void dismiss() {
        // The progress dialog is hidden before the fragment goes away, so a pending submit or
        // fetch spinner is not left on screen.
        if(mProgressDialog!=null && mProgressDialog.isShowing()) {
                mProgressDialog.hide();
                mProgressDialog = null;
        }

        super.dismiss();

        // A dialog opened for a new booking also clears the whole back stack, including its root
        // entry, and switches the drawer to item 1. This needs the host activity to be a
        // CyriDorBase.
        if(mIsNewBooking) {
            ((CyriDorBase)getActivity()).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ((CyriDorBase)getActivity()).resetCurrentFragment();
            ((CyriDorBase)getActivity()).selectDrawerItem(NavigationDrawerFragment.DRAWER_ITEM_NEW_BOOKING);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the application object and the active job tracker come through the host activity,
        // so this needs the fragment to be attached.
        mApp = (CyriDorAppBase) getActivity().getApplicationContext();
        mLiveSource = mApp.getBookerManager().getPendingTracker().getActiveJobTracker();

        if (getArguments()!=null) {
            mJobId = getArguments().getLong("jobid");
            mIsNewBooking = getArguments().getBoolean("isNewBooking");
        }

        if(mJobId != 0) {
            mStampedJob = mApp.getBookerManager().getMyJobsTracker().getStampedJob(mJobId);
        }

        // Both requests start here, before onCreateView, so their handlers may run before the
        // views exist; that is why they check isVisible or isAdded.
        mApp.getBookerManager().getRating(mJobId, mRatingResponseHandler);
        mApp.getBookerManager().getDriver(mJobId, mDriverResponseHandler);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog's content is set, which
        // DialogFragment does after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.BookingFlowDialogAnimation;
        return dialog;
    }

    /**
     * Star count from 0 to 5, starting at 3. It becomes a rating as count times 20, so 3 gives 60
     * and 5 gives 100. Clicks only set 1 to 5, so 0 comes only from a fetched rating below 20, and
     * it disables OK.
     */
    private int selectedStar = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent because the dialog window hosts the view.
        View view =  inflater.inflate(R.layout.dialog_rate_driver, null);

        mDriverIntroTextView = (TextView) view.findViewById(R.id.driver_introduction);
        mDriverImageView = (ImageView)view.findViewById(R.id.vinfo_driver_image);
        mDriverName = (TextView)view.findViewById(R.id.vinfo_driver_name);
        mCommentEditText = (EditText)view.findViewById(R.id.rating_comment_field);
        mInputLinearLayout = (LinearLayout)view.findViewById(R.id.input_linear_layout);

        mStarButton0 = (ImageView)view.findViewById(R.id.starButton0);
        mStarButton1 = (ImageView)view.findViewById(R.id.starButton1);
        mStarButton2 = (ImageView)view.findViewById(R.id.starButton2);
        mStarButton3 = (ImageView)view.findViewById(R.id.starButton3);
        mStarButton4 = (ImageView)view.findViewById(R.id.starButton4);
        mStarButton0.setOnClickListener(starClickListener);
        mStarButton1.setOnClickListener(starClickListener);
        mStarButton2.setOnClickListener(starClickListener);
        mStarButton3.setOnClickListener(starClickListener);
        mStarButton4.setOnClickListener(starClickListener);

        // The close button only calls dismiss, which also runs the new-booking navigation reset
        // there.
        mCloseButton = (ButtonMaterial)view.findViewById(R.id.dialog_forgot_password_close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mOkButton = (Button)view.findViewById(R.id.dialog_forgot_password_ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays up until a rating handler hides it.
                mProgressDialog = ProgressDialog.show(getActivity(),null,getString(R.string.rating_submitting_rating));
                mApp.getBookerManager().setRating(
                        mJobId,
                        selectedStar*20,
                        mCommentEditText.getText().toString(),
                        mRatingResponseHandler
                );

            }
        });

        return view;
    }

    /**
     * Redraws the driver section and the stars from the stored fields. It touches the views, so it
     * may run only after onCreateView, which is why the async callers check isVisible first.
     */
    public void refresh() {

        if(mPubDriverInfo != null) {

            // The last name is appended with a space only when it is non-empty, so first "Anna"
            // with last "" gives "Anna".
            String driverName = mPubDriverInfo.mFirstName + ((mPubDriverInfo.mLastName != null && mPubDriverInfo.mLastName.length() > 0) ? " " + mPubDriverInfo.mLastName : "");

            // An empty combined name hides the intro, image and name together.
            if(driverName.length() == 0) {
                mDriverIntroTextView.setVisibility(View.GONE);
                mDriverImageView.setVisibility(View.GONE);
                mDriverName.setVisibility(View.GONE);
            } else {
                mDriverIntroTextView.setVisibility(View.VISIBLE);
                mDriverImageView.setVisibility(View.VISIBLE);
                mDriverName.setVisibility(View.VISIBLE);

                mDriverName.setText(driverName);
            }

            // The avatar loads only when a hash has arrived and driver pictures are enabled in
            // settings; the URL is the base URL followed by the hash.
            if (mAvatarHash != null && mAvatarHash.length() > 0 && CyriDorAppSettings.driverPicturesEnabled) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .delayBeforeLoading(0)
                        .cacheInMemory(true)
                        .build();

                String imgUrl = CyriDorAppSettings.driverAvatarBaseURL + mAvatarHash;
                ImageLoader.getInstance().displayImage(imgUrl, mDriverImageView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failed load hides the image and drops its click handler, so tapping
                        // the empty space opens nothing.
                        mDriverImageView.setVisibility(View.GONE);
                        mDriverImageView.setOnClickListener(null);

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Show the image and make it enlargeable after a short delay
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The Handler is bound to the thread that ran the load callback,
                                // so this runs there 500 ms after loading finished.
                                mDriverImageView.setVisibility(View.VISIBLE);
                                mDriverImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The enlarge dialog gets only the avatar hash, not the
                                        // loaded bitmap.
                                        DriverEnlargeDialog driverEnlargeDialog = DriverEnlargeDialog.newInstance(mAvatarHash);
                                        driverEnlargeDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");
                                    }
                                });
                            }
                        }, 500);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                // Without an avatar the click handler is cleared, but the image keeps the
                // visibility set by the name check above.
                mDriverImageView.setOnClickListener(null);
            }
        } else {
            mDriverIntroTextView.setVisibility(View.GONE);
            mDriverImageView.setVisibility(View.GONE);
            mDriverName.setVisibility(View.GONE);
        }


        // All five stars are reset first, so lowering the selection, say from 5 to 2, clears the
        // higher ones.
        mStarButton0.setImageDrawable(getResources().getDrawable(R.drawable.star_unselected));
        mStarButton1.setImageDrawable(getResources().getDrawable(R.drawable.star_unselected));
        mStarButton2.setImageDrawable(getResources().getDrawable(R.drawable.star_unselected));
        mStarButton3.setImageDrawable(getResources().getDrawable(R.drawable.star_unselected));
        mStarButton4.setImageDrawable(getResources().getDrawable(R.drawable.star_unselected));

        // Fall through so every star up to the selected one is highlighted
        switch (selectedStar) {
            // For example, selectedStar 3 enters at case 3 and lights stars 2, 1 and 0. A value
            // above 5 matches no case and lights none.
            case 5: mStarButton4.setImageDrawable(getResources().getDrawable(R.drawable.star_selected));
            case 4: mStarButton3.setImageDrawable(getResources().getDrawable(R.drawable.star_selected));
            case 3: mStarButton2.setImageDrawable(getResources().getDrawable(R.drawable.star_selected));
            case 2: mStarButton1.setImageDrawable(getResources().getDrawable(R.drawable.star_selected));
            case 1: mStarButton0.setImageDrawable(getResources().getDrawable(R.drawable.star_selected));
        }

        // OK is enabled for any nonzero value, including one above 5 from a fetched rating.
        if(selectedStar == 0) {
            mOkButton.setEnabled(false);
        } else {
            mOkButton.setEnabled(true);
        }
    }

    @Override
    public void show (FragmentManager manager, String tag) {
        // A fragment already registered under this tag means the dialog is showing or pending, so
        // a second show call does nothing instead of stacking a duplicate.
        if(manager.findFragmentByTag(tag) == null)
            super.show(manager, tag);
    }

    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Button index n maps to a count of n plus one, and the view is redrawn at once.
            if(view == mStarButton0) {
                selectedStar = 1;
                refresh();
            } else if (view == mStarButton1) { selectedStar = 2; refresh(); }
            else if (view == mStarButton2) { selectedStar = 3; refresh(); }
            else if (view == mStarButton3) { selectedStar = 4; refresh(); }
            else if (view == mStarButton4) { selectedStar = 5; refresh(); }
        }
    };

    public BookerManager.RatingResponseHandler mRatingResponseHandler = new BookerManager.RatingResponseHandler() {
        @Override
        public void onSetRatingSuccess(long jobId) {
            // Success only hides the spinner; the dialog stays open until the user closes it.
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.hide();
                mProgressDialog = null;
            }
        }

        @Override
        public void onSetRatingFail(int errorCode) {
            // On a failed submit the dialog stays open with the chosen stars and comment, so the
            // user can press OK again.
            Toast.makeText(getActivity(), getString(R.string.rating_post_rating_fail), Toast.LENGTH_SHORT).show();
            if(mProgressDialog!=null && mProgressDialog.isShowing()) {
                mProgressDialog.hide();
                mProgressDialog = null;
            }
        }

        @Override
        public void onGetRatingSuccess(JobRating jobRating) {
           // A reply that arrives while the dialog is not visible is dropped, leaving the default
           // three stars, an empty comment and the input layout untouched.
           if(isVisible()) {
               if(jobRating != null) {
                   mCommentEditText.setText(jobRating.comment);
                   // Integer division rounds down, so a stored 70 shows as 3 stars and 100 as 5.
                   selectedStar = jobRating.rating/20;
                   refresh();
               }

                // The input area is shown only here, once the fetch has answered, even when no
                // earlier rating exists.
                mInputLinearLayout.setVisibility(View.VISIBLE);

                if(mProgressDialog!=null && mProgressDialog.isShowing()) {
                    mProgressDialog.hide();
                    mProgressDialog = null;
                }
           }
        }

        @Override
        public void onGetRatingFail(int errorCode) {
            // The dialog may have been closed while the fetch was pending.
            if (!isAdded()) {
                return;
            }
            Toast.makeText(getActivity(), getString(R.string.rating_get_rating_fail), Toast.LENGTH_SHORT).show();
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.hide();
                mProgressDialog = null;
            }
            // A failed fetch closes the dialog; with isNewBooking set, dismiss also resets the
            // navigation.
            dismiss();
       }
    };

    public BookerManager.DriverResponseHandler mDriverResponseHandler = new BookerManager.DriverResponseHandler() {
        @Override
        public void onGetDriverSuccess(PubDriverInfo pubDriverInfo) {
            // Stored even when the dialog is not visible, so the next refresh, such as after a
            // star click, draws it.
            mPubDriverInfo = pubDriverInfo;

            if(mPubDriverInfo != null) {
                // The avatar request reuses this handler, so its hash arrives in
                // onGetDriverAvatarSuccess; the driver id is cast to int for the call.
                mApp.getBookerManager().getDriverAvatar((int) mPubDriverInfo.mId, mDriverResponseHandler);

                if(isVisible()) {
                    refresh();
                }
            }
        }

        @Override
        public void onGetDriverFail(int errorCode) {

        }

        @Override
        public void onGetDriverAvatarSuccess(String avatarHash) {
            mAvatarHash = avatarHash;

            // A null hash leaves the view unchanged; a non-null one redraws and starts the image
            // load.
            if (mAvatarHash != null && isVisible()) {
                refresh();
            }
        }

        @Override
        public void onGetDriverAvatarFail(int errorCode) {

        }
    };
}
