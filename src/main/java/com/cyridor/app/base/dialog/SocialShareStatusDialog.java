/*
 * Builds ready-made status posts about one booked ride for one social network, shows them in a
 * dialog themed with that network's colours, and reports how posting went. newInstance stores the
 * network identifier and job id as arguments. onCreate resolves the network and the live job
 * tracker, and onCreateView finds and tints the views and then calls refreshPosts. refreshPosts
 * looks up the job, composes posts according to the job's state and passes them to Social.
 * onSocialEvent then reacts to the posting lifecycle. refreshPosts relies on mApp and mLiveSource
 * from onCreate and on mNetworkListView from onCreateView, so it only works after both have run.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyridor.app.R;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.adapter.FacebookShareRecyclerAdapter;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.passenger.app.map.live.LiveSource;
import com.cyridor.social.Social;
import com.cyridor.social.SocialNetworkIdentifier;
import com.cyridor.social.a_SocialDialogFragment;
import com.cyridor.social.event.SocialEvent;
import com.cyridor.social.handler.SocialNetwork;
import com.cyridor.social.handler.facebook.FacebookPosting;
import com.cyridor.util.TimeFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialShareStatusDialog extends a_SocialDialogFragment {

    /**
     * Key under which each post's sentence, without its leading phrase, is stored in the JSON
     * object handed to FacebookPosting.createPost.
     */
    public static final String KEY_BOOKING_DESCRIPTION = "booking_description";

    private LinearLayout mBackgroundLinearLayout;
    private LinearLayout mSharingOptionsView;
    private TextView mSharingOptionsTitle;
    private ToggleButton mPickupToggle;
    private TextView mPickupTitle;
    private ToggleButton mPickupTimeToggle;
    private TextView mPickupTimeTitle;
    private ToggleButton mDropoffToggle;
    private TextView mDropoffTitle;
    private ToggleButton mDropoffTimeToggle;
    private TextView mDropoffTimeTitle;
    private RecyclerView mNetworkListView;
    private VehicleInfoMap.CompanyInfo mCompanyInfo;
    private Button mCloseButton;

    /**
     * Tags from the job's extra data; refreshPosts dismisses the dialog when they are empty and
     * reads "pname" from them for the company name.
     */
    private JSONObject mJobTags;

    /**
     * Created on BEGAN_POST and dismissed on SUCCESSFUL_POST or FAILED_POST, so those two cases
     * rely on a BEGAN_POST having come first.
     */
    private ProgressDialog mProgressDialog;
    private CyriDorAppBase mApp;
    private ClientJob mJob;

    /**
     * Active job tracker fetched once in onCreate; refreshPosts asks it for the vehicle and
     * company info of the job.
     */
    private LiveSource mLiveSource;
    private VehicleInfo mVehicleInfo;

    /**
     * Packs the network under "network" and the job id under "jobid", the keys that onCreate and
     * refreshPosts read back. Being fragment arguments, they survive recreation of the fragment. A
     * null pMyJobId is unboxed by putLong and throws NullPointerException.
     */
    public static SocialShareStatusDialog newInstance(SocialNetworkIdentifier pIdentifier, Long pMyJobId) {
        SocialShareStatusDialog dialog = new SocialShareStatusDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable("network", pIdentifier);
        bundle.putLong("jobid", pMyJobId);
        dialog.setArguments(bundle);

        return dialog;
    }

    private SocialNetworkIdentifier mIdentifier;

    private FacebookShareRecyclerAdapter mNetworkAdapter;

    /**
     * Returns the "as soon as possible" text for 0, which stands for no set time. Otherwise it
     * returns the time alone, with the date in front when the moment is more than 22 hours
     * (79,200,000 ms) ahead. For example, 23 hours ahead gives date and time, while 2 hours ahead
     * or any past moment gives the time only.
     */
    private String postArrivalToString(long pArrival) {
        if (pArrival == 0) {
            return getString(R.string.facebook_as_soon_as_possible);
        }
        boolean _includeDate = (pArrival - System.currentTimeMillis()) > (60 * 60 * 1000 * 22);
        String _date = TimeFormatter.jobWhenStringDate(pArrival);
        String _time = TimeFormatter.jobWhenStringTime(pArrival);
        if (_includeDate) {
            return _date + " " + _time;
        } else {
            return _time;
        }
    }

    /**
     * Same rules as postArrivalToString, used for the pickup moment: 0 gives the "as soon as
     * possible" text, and the date is added only beyond 22 hours ahead.
     */
    private String postPickupToString(long pPickup) {
        if (pPickup == 0) {
            return getString(R.string.facebook_as_soon_as_possible);
        }
        boolean _includeDate = (pPickup - System.currentTimeMillis()) > (60 * 60 * 1000 * 22);
        String _date = TimeFormatter.jobWhenStringDate(pPickup);
        String _time = TimeFormatter.jobWhenStringTime(pPickup);
        if (_includeDate) {
            return _date + " " + _time;
        } else {
            return _time;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the argument is missing, mIdentifier stays null and is still passed to
        // Social.getSocialNetwork later.
        Serializable _s = getArguments().getSerializable("network");
        if (_s != null) {
            mIdentifier = (SocialNetworkIdentifier) _s;
        }

        // Assumes the application object is a CyriDorAppBase.
        mApp = (CyriDorAppBase) getActivity().getApplicationContext();
        // Resolved once here, because refreshPosts, called from onCreateView, needs it before any
        // vehicle lookup.
        mLiveSource = mApp.getBookerManager().getPendingTracker().getActiveJobTracker();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so the title bar is removed
        // here, before the fragment's view is put into the dialog.
        dialog.getWindow().requestFeature(dialog.getWindow().FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.BookingFlowDialogAnimation;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_social_share_status, null);

        mBackgroundLinearLayout = (LinearLayout) view.findViewById(R.id.socialBackground);
        // Every colour in this view comes from the chosen network: the background and header
        // colours for the panels, and the header colour for titles.
        mBackgroundLinearLayout.setBackgroundColor(Social.getSocialNetwork(mIdentifier).getBackgroundColor());

        mSharingOptionsView = (LinearLayout) view.findViewById(R.id.sharingOptionsView);
        mSharingOptionsView.setBackgroundColor(Social.getSocialNetwork(mIdentifier).getHeaderBackgroundColor());

        mSharingOptionsTitle = (TextView) view.findViewById(R.id.sharingOptionsTitle);
        mPickupTitle = (TextView) view.findViewById(R.id.pickupTitle);
        mPickupTimeTitle = (TextView) view.findViewById(R.id.pickuptimeTitle);
        mDropoffTitle = (TextView) view.findViewById(R.id.dropoffTitle);
        mDropoffTimeTitle = (TextView) view.findViewById(R.id.dropofftimeTitle);


        mPickupToggle = (ToggleButton) view.findViewById(R.id.pickupToggle);
        mPickupTimeToggle = (ToggleButton) view.findViewById(R.id.pickupTimeToggle);
        mDropoffToggle = (ToggleButton) view.findViewById(R.id.dropoffToggle);
        mDropoffTimeToggle = (ToggleButton) view.findViewById(R.id.dropoffTimeToggle);

        mNetworkListView = (RecyclerView) view.findViewById(R.id.socialNetworksListView);

        mSharingOptionsTitle.setTextColor(Social.getSocialNetwork(mIdentifier).getHeaderColor());

        mPickupTitle.setTextColor(Social.getSocialNetwork(mIdentifier).getHeaderColor());
        mPickupTimeTitle.setTextColor(Social.getSocialNetwork(mIdentifier).getHeaderColor());
        mDropoffTitle.setTextColor(Social.getSocialNetwork(mIdentifier).getHeaderColor());
        mDropoffTimeTitle.setTextColor(Social.getSocialNetwork(mIdentifier).getHeaderColor());

        // Toggle text uses the header background colour, inverting the title scheme so the text
        // stands out on the tinted toggle.
        mPickupToggle.setTextColor(Social.getSocialNetwork(mIdentifier).getHeaderBackgroundColor());
        mPickupTimeToggle.setTextColor(Social.getSocialNetwork(mIdentifier).getHeaderBackgroundColor());
        mDropoffToggle.setTextColor(Social.getSocialNetwork(mIdentifier).getHeaderBackgroundColor());
        mDropoffTimeToggle.setTextColor(Social.getSocialNetwork(mIdentifier).getHeaderBackgroundColor());

        // MULTIPLY blends the header colour into the toggle's existing background drawable,
        // tinting it while keeping its shading.
        mPickupToggle.getBackground().setColorFilter(Social.getSocialNetwork(mIdentifier).getHeaderColor(), PorterDuff.Mode.MULTIPLY);
        mPickupTimeToggle.getBackground().setColorFilter(Social.getSocialNetwork(mIdentifier).getHeaderColor(), PorterDuff.Mode.MULTIPLY);
        mDropoffToggle.getBackground().setColorFilter(Social.getSocialNetwork(mIdentifier).getHeaderColor(), PorterDuff.Mode.MULTIPLY);
        mDropoffTimeToggle.getBackground().setColorFilter(Social.getSocialNetwork(mIdentifier).getHeaderColor(), PorterDuff.Mode.MULTIPLY);

        // Must come after mNetworkListView is found, since refreshPosts sets the adapter on it. It
        // may also dismiss the dialog at once if the job or its tags are missing.
        refreshPosts();

        // The view is a ButtonMaterial but only the Button API is used, so it is stored as Button.
        mCloseButton = (ButtonMaterial) view.findViewById(R.id.dialog_forgot_password_close_button);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;

    }

    @Override
    public void onSocialEvent(SocialNetworkIdentifier identifier, SocialEvent e) {
        Log.d("Log", "SOCIAL EVENT: " + e);
        // BEGAN_POST shows an indeterminate progress dialog that cannot be cancelled. Success
        // shows a toast and closes this dialog. Failure shows a toast but leaves the dialog open
        // so another post can be picked. Other events are only logged.
        switch (e) {
            case BEGAN_POST:
                mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.facebook_posting_ppp), true, false);
                break;
            case SUCCESSFUL_POST:
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), getResources().getString(R.string.facebook_post_successful), Toast.LENGTH_SHORT).show();
                dismiss();
                break;
            case FAILED_POST:
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), getResources().getString(R.string.facebook_post_failed), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Rebuilds the post list from scratch: it finds the job, sets up the single-network adapter,
     * derives the company name, addresses, times and plate, and then adds posts by job state. A
     * canceled job produces an empty list, a callout job gets a booking post and a waiting post,
     * and a job with the passenger on board gets a booking post, a boarding post and, when a plate
     * is known, a security post.
     */
    public void refreshPosts() {
        mJob = null;
        // getLong returns 0 when "jobid" is absent, so the lookup then uses id 0.
        MyJobsTracker.StampedJob _sj = mApp.getBookerManager().getMyJobsTracker().getStampedJob(getArguments().getLong("jobid"));

        mJob = (_sj != null) ? _sj.mJob : null;

        // Without a job there is nothing to describe, so the dialog closes, and the return stops
        // the steps that would dereference mJob.
        if (mJob == null) {
            dismiss();
            return;
        }

        mJobTags = mJob.getExtra().getJsonTags();

        // An empty tag object also closes the dialog, so jobs without extra tags never get posts.
        if (mJobTags.length() == 0) {
            dismiss();
            return;
        }


        mNetworkAdapter = new FacebookShareRecyclerAdapter(this, getActivity());

        List<SocialNetwork> networks = new ArrayList<SocialNetwork>();
        // The list only ever holds the one network chosen for this dialog, and that network is
        // what the adapter displays.
        networks.add(0, Social.getSocialNetwork(mIdentifier));
        mNetworkAdapter.setNetwork(networks.get(0));

        mNetworkListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mNetworkListView.setAdapter(mNetworkAdapter);

        mVehicleInfo = mLiveSource.getVehicleInfo(mJob.mCompanyId, mJob.mState.mAssignedVehicle);
        mCompanyInfo = mLiveSource.getCompanyInfo(mJob.mCompanyId);

        // Both branches call the same method and differ only in passing null when no vehicle info
        // is known, so the name then comes from the "pname" tag and the company info alone.
        String companyName = (mVehicleInfo == null) ? VehicleInfoMap.getCompanyName(null, mJobTags.optString("pname"), mCompanyInfo) : VehicleInfoMap.getCompanyName(mVehicleInfo, mJobTags.optString("pname"), mCompanyInfo);

        // FacebookPosting is configured before any createPost call below, because the posts are
        // built against this setup (the third value is an empty string).
        FacebookPosting.setup(getResources().getString(R.string.facebook_app_namespace), companyName, "", getResources().getString(R.string.facebook_app_website), getResources().getString(R.string.facebook_app_imagelink));

        String pickupAddress = mJob.getRoute().mFromText, dropoffAddress = null, pickupTime, dropoffTime;

        // Determine pickup time
        if (mJob.mAccount.mEstimatedWhen != 0) {
            pickupTime = postPickupToString(mJob.mAccount.mEstimatedWhen);
        } else {
            pickupTime = postPickupToString(mJob.mScheduledWhen);
        }


        // Determine dropoff address and time (if applicable)
        if (mJob.getRoute().mTo.isValid()) {
            dropoffAddress = mJob.getRoute().mToText;
            if (mJob.mScheduledWhen != 0) {
                dropoffTime = postArrivalToString(mJob.mScheduledWhen + (mJob.getRoute().mEstDuration * 1000L));
            } else {
                // An unscheduled (as soon as possible) job has no start time, so the arrival is
                // counted from now.
                dropoffTime = postArrivalToString(System.currentTimeMillis() + (mJob.getRoute().mEstDuration * 1000L));
            }
        } else {
            dropoffTime = null;
        }

        // The plate comes from the vehicle tags. An absent or empty plate becomes null, which
        // suppresses the security post later; otherwise it is upper-cased.
        String plate = (mVehicleInfo == null) ? null : mVehicleInfo.mTags.optString("plate", null);

        if ((plate == null) || (plate.isEmpty())) {
            plate = null;
        } else {
            plate = plate.toUpperCase();
        }

        // The resource id doubles as a state code, and every branch below compares it against
        // specific job state strings.
        int stringID = TextResUtils.getExtendedJobStateToResId(mJob.mState); // job state as string resource id



        // Raw list that holds whatever FacebookPosting.createPost returns, one entry per offered
        // post.
        ArrayList posts = new ArrayList<>();

        // A booking post is offered for every state except canceled. Its sentence always names the
        // company, adds the destination when one exists, and ends according to the state.
        if (stringID != R.string.job_status_canceled) {
            StringBuilder s = new StringBuilder();
            JSONObject Jobdescription;
            s.append(getString(R.string.facebook_app_ride));
            s.append(" ");
            s.append(getString(R.string.facebook_with_company));
            s.append(" ");
            s.append(companyName);
            if (dropoffAddress != null) {
                s.append(", ");
                s.append(getString(R.string.facebook_going_to));
                s.append(" ");
                s.append(dropoffAddress);
            }


            // For on-board and closed jobs the pickup is past, so the pickup time is never added.
            // On-board jobs add the expected arrival instead, while closed jobs add nothing.
            if (stringID == R.string.job_state_pob || stringID == R.string.job_status_closed) {
                if ((dropoffTime != null) && (stringID != R.string.job_status_closed)) {
                    s.append(", ");
                    s.append(getString(R.string.facebook_and));
                    s.append(" ");
                    s.append(getString(R.string.facebook_im_expected_to_arrive));
                    s.append(" ");
                    s.append(dropoffTime);
                }
            } else {
                s.append(", ");
                s.append(getString(R.string.facebook_and));
                s.append(" ");
                s.append(getString(R.string.facebook_im_expected_to_be_picked_up));
                s.append(" ");
                s.append(pickupTime);
            }
            Jobdescription = new JSONObject();


            try {
                Jobdescription.put(KEY_BOOKING_DESCRIPTION, s.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The shown text puts the booked-a-ride phrase in front, while the JSON keeps only the
            // sentence body. "book" and "ride" are passed as the post's two identifiers.
            posts.add(FacebookPosting.createPost(getString(R.string.facebook_i_booked_a_ride) + " " + s.toString(), "book", "ride", Jobdescription));
        }

        // A callout job also gets a waiting post with the same company, destination and pickup
        // time, phrased as waiting for the ride.
        if (stringID == R.string.job_state_callout) {
            StringBuilder s = new StringBuilder();
            JSONObject Jobdescription;
            s.append(getString(R.string.facebook_im_waiting_for_a_ride_beginning));
            s.append(" ");
            s.append(getString(R.string.facebook_app_ride));
            s.append(" ");
            s.append(getString(R.string.facebook_from_company));
            s.append(" ");
            s.append(companyName);
            if (dropoffAddress != null) {
                s.append(", ");
                s.append(getString(R.string.facebook_going_to));
                s.append(" ");
                s.append(dropoffAddress);
            }
            s.append(", ");
            s.append(getString(R.string.facebook_and));
            s.append(" ");
            s.append(getString(R.string.facebook_im_expected_to_be_picked_up));
            s.append(" ");
            s.append(pickupTime);



            Jobdescription = new JSONObject();


            try {
                Jobdescription.put(KEY_BOOKING_DESCRIPTION, s.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            posts.add(FacebookPosting.createPost(getString(R.string.facebook_im_waiting_for_a_ride) + " " + s.toString(), "wait", "ride", Jobdescription));
        } else if (stringID == R.string.job_state_pob) {
            StringBuilder s = new StringBuilder();
            JSONObject Jobdescription;
            s.append(getString(R.string.facebook_app_ride));
            s.append(" ");
            s.append(getString(R.string.facebook_from_company));
            s.append(" ");
            s.append(companyName);
            if (dropoffAddress != null) {
                s.append(", ");
                s.append(getString(R.string.facebook_going_to));
                s.append(" ");
                s.append(dropoffAddress);
            }
            if (dropoffTime != null) {
                s.append(", ");
                s.append(getString(R.string.facebook_and));
                s.append(" ");
                s.append(getString(R.string.facebook_im_expected_to_arrive));
                s.append(" ");
                s.append(dropoffTime);
            }

            Jobdescription = new JSONObject();
            try {
                Jobdescription.put(KEY_BOOKING_DESCRIPTION, s.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            posts.add(FacebookPosting.createPost(getString(R.string.facebook_ive_boarded_a_ride) + " " + s.toString(), "board", "ride", Jobdescription));
            // The security post is added only when a plate is known. It also states the pickup
            // address and ends with the vehicle's registration number.
            if (plate != null) {
                StringBuilder s2 = new StringBuilder();
                s2.append(getString(R.string.facebook_security_message_beginning));
                s2.append(" ");
                s2.append(getString(R.string.facebook_app_ride));
                s2.append(" ");
                s2.append(getString(R.string.facebook_with_company));
                s2.append(" ");
                s2.append(companyName);
                s2.append(" ");
                s2.append(getString(R.string.facebook_going_from));
                s2.append(" ");
                s2.append(pickupAddress);
                if (dropoffAddress != null) {
                    s2.append(", ");
                    s2.append(getString(R.string.facebook_going_to));
                    s2.append(" ");
                    s2.append(dropoffAddress);
                }
                if (dropoffTime != null) {
                    s2.append(", ");
                    s2.append(getString(R.string.facebook_and));
                    s2.append(" ");
                    s2.append(getString(R.string.facebook_im_expected_to_arrive));
                    s2.append(" ");
                    s2.append(dropoffTime);
                }
                s2.append(" - ");
                s2.append(getString(R.string.facebook_the_registration_number_of_the_vehicle_is));
                s2.append(" ");
                s2.append(plate);

                JSONObject Jobdescription2;

                Jobdescription2 = new JSONObject();
                try {
                    Jobdescription2.put(KEY_BOOKING_DESCRIPTION, s2.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                posts.add(FacebookPosting.createPost(getString(R.string.facebook_security_message) + " " + s2.toString(), "secure", "ride", Jobdescription2));
            }
        }


        // The list is handed over even when empty, for example for a canceled job, so Social
        // always gets a fresh list for this network.
        Social.setSocialPosts(mIdentifier, posts);

    }


    /**
     * The dialog is shown only if no fragment with this tag is already in the manager, so repeated
     * calls do not stack duplicate dialogs.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
}
