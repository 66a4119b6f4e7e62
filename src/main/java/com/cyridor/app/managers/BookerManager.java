/*
 * Sends a client's booking, offer, cancel, rating, driver, avatar and fare-receipt requests
 * through a BookerService, and turns the JSON replies into calls on caller-supplied handler
 * interfaces. Most request methods pass this manager as the response listener and the caller's
 * handler as the callback object. handleSuccess and handleFailure then dispatch on the method
 * name, update the job trackers where needed, and forward the result to the handler. Two
 * request-state flags allow only one booking and one offer in flight at a time. Each flag is set
 * after posting and reset when that method's reply arrives. Several requests are dropped silently,
 * with no handler call, when the session is not open.
 */
package com.cyridor.app.managers;

import android.location.Location;
import android.util.Log;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.client.ClientAvatarResponse;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.common.data.rideback.RidebackJob;
import com.cyridor.common.data.rideshare.RideShareJoinRequest;
import com.cyridor.datatypes.ExistingJobsQuery;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.devicetracker.datatypes.JobRating;
import com.cyridor.devicetracker.datatypes.PubDriverInfo;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.devicetracker.protocol.json.JSONBookerInterface;
import com.cyridor.geo.LocationTracker;
import com.cyridor.services.BookerService;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.NetErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookerManager implements JSONResponseListener {

    /**
     * Callbacks for job requests. The int that onBookingFail returns becomes handleFailure's
     * return value for a failed booking.
     */
    public interface BookerResponseHandler {
        void onBookingSuccess(long job_id);
        int onBookingFail(int error_code);
        void onCancelSuccess(long job_id);
        void onCancelFail(int error_code);
        void onRouteUpdateSuccess(long job_id);
        void onRouteUpdateFail(int error_code);
        void onJoinJobSuccess(RideShareTicket ticket, ClientJob job);
    }

    private CyriDorAppBase mApp;
    BookerService mBookerService;
    ClientSessionManager mSessionManager;
    public List<ClientJob> mJobUpdates = new ArrayList<>();
    public HashMap<Long, ClientJob> mJobVerifys = new HashMap<>();
    MyJobsTracker mMyJobsTracker;
    PendingTracker mPendingJobTracker;
    LocationTracker mLocationTracker;

    /**
     * One flag for booking and one for offers. Each is set to SUBMITTING after a post and reset to
     * NONE only by that method's reply, in either handleSuccess or handleFailure.
     */
    int mBookingRequestState = REQUEST_STATE_NONE;
    int mOfferRequestState = REQUEST_STATE_NONE;

    public static int REQUEST_STATE_NONE = 0;
    public static int REQUEST_STATE_SUBMITTING = 1;

    ExistingJobsQuery mLastQuery;

    public List<RidebackJob> mRidebackJobs = new ArrayList<>();

    /**
     * The one BookerService built here is shared with both trackers. MyJobsTracker must exist
     * first because PendingTracker is given it.
     */
    public BookerManager(CyriDorAppBase app, ClientSessionManager sessionManager, NetErrorHandler neterrorhandler, LiveManager liveManager, LocationTracker locationTracker) {
        this.mApp = app;
        this.mSessionManager = sessionManager;

        mBookerService = new BookerService(neterrorhandler);
        mMyJobsTracker = new MyJobsTracker(mSessionManager, mBookerService, neterrorhandler);
        mPendingJobTracker = new PendingTracker(mSessionManager, mBookerService, mMyJobsTracker, liveManager);
        mLocationTracker = locationTracker;
    }

    private List<Listener> mExistingJobsListeners = new ArrayList<>();

    public void addExistingJobListener(Listener l) {
        // The contains check keeps a listener from being registered twice, so it is notified once.
        if(!mExistingJobsListeners.contains(l))
            mExistingJobsListeners.add(l);
    }

    public void removeExistingJobListener(Listener l) {
        mExistingJobsListeners.remove(l);
    }

    public interface Listener {
        void onStoredProviderUpdate();

        void onListStatusUpdate(int error_code);
    }


    public interface OfferResponseHandler {
        void onOfferSuccess(int offerid);
        int onOfferFailed(int error_code);
    }

    /**
     * Posts only when the session is open and no offer is already submitting. Otherwise the call
     * does nothing and the handler is never invoked.
     */
    public void offerJob(int companyId, int vehicleId, int offerId, ClientJob job, OfferResponseHandler offerResponseHandler) {
        if(mSessionManager.isSessionOpen() && mOfferRequestState == REQUEST_STATE_NONE) {
            mBookerService.postOfferJob(offerId, job, companyId, vehicleId, getJSONStats(), this, offerResponseHandler);
            mOfferRequestState = REQUEST_STATE_SUBMITTING;
        }
    }

    public void cancelOffer(int id, OfferResponseHandler offerResponseHandler) {
        if(mSessionManager.isSessionOpen()) {
            mBookerService.postCancelOffer(id, this, offerResponseHandler);
        }
    }

    public void cancelJob(long jobid, BookerResponseHandler bookerResponseHandler) {
        if(mSessionManager.isSessionOpen()) {
            mBookerService.postCancelJob(jobid, this, bookerResponseHandler);
        }
    }

    public void book(JSONObject job, JSONObject payment, BookerResponseHandler responseHandler) {
        // Both book overloads share one flag, so only one booking of either form can be pending. A
        // second call made before the reply is ignored.
        if(mSessionManager.isSessionOpen() && mBookingRequestState == REQUEST_STATE_NONE) {
            mBookerService.postAddJob(job, payment, getJSONStats(), this, responseHandler);
            mBookingRequestState = REQUEST_STATE_SUBMITTING;
        }
    }

    public void book(JSONObject job, JSONObject shareCriteria, JSONObject payment, JSONObject notify, BookerResponseHandler responseHandler) {
        if(mSessionManager.isSessionOpen() && mBookingRequestState == REQUEST_STATE_NONE) {
            mBookerService.postAddJob(job, shareCriteria, payment, notify, getJSONStats(), this, responseHandler);
            mBookingRequestState = REQUEST_STATE_SUBMITTING;
        }
    }

    /**
     * Reflects only the offer flag; the booking flag is not consulted.
     */
    public boolean isSubmitting() {
        return (mOfferRequestState == REQUEST_STATE_SUBMITTING);
    }

    @Override
    public void handleSuccess(String method, Object callback, JSONObject result) {
        // The callback here is the handler object given when the request was posted. Each case
        // checks its type before casting.
        switch(JSONBookerInterface.Method.getFromName(method)) {
            case POST_OFFERJOB:
               try {
                    // The flag is reset before parsing, so a reply without "offerid" still allows
                    // a new offer to be submitted.
                    mOfferRequestState =  REQUEST_STATE_NONE;
                    int offerId = result.getInt("offerid");

                    // The offer id is stored in the pending tracker's offer tracker before the
                    // handler hears of it.
                    mPendingJobTracker.getOfferTracker().setOfferId(offerId);
                    if(callback != null && callback instanceof OfferResponseHandler)
                        ((OfferResponseHandler) callback).onOfferSuccess(offerId);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                break;

            case POST_ADDJOB: {
                ClientJob job = null;
                try {
                    // The flag is cleared before parsing, so a malformed reply cannot block later
                    // bookings.
                    mBookingRequestState = REQUEST_STATE_NONE;
                    JSONObject rideJson = result.getJSONObject("job");
                    job = new ClientJob(rideJson);
                    // optInt returns 0 when "tzo" is absent, so tzSet records whether a zero
                    // offset is real. For example, {"tzo":0} gives true and 0, while no key gives
                    // false and 0.
                    boolean tzSet = rideJson.has("tzo");
                    int tzOffsetMinutes = rideJson.optInt("tzo");
                    // A missing "ts" becomes 0.
                    long ts = result.optLong("ts", 0);
                    mMyJobsTracker.updateJob(job, tzSet, tzOffsetMinutes, ts,true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the job JSON fails to parse, job stays null and the handler gets neither a
                // success nor a failure call.
                if (job != null && callback != null && callback instanceof BookerResponseHandler)
                    ((BookerResponseHandler) callback).onBookingSuccess(job.mId);
            }
                    break;
            case POST_CANCELJOB:
                try {
                    ClientJob job = new ClientJob(result.getJSONObject("job"));
                    long ts = result.optLong("ts", 0);
                    // Cancel replies carry no timezone, so the job is updated with tzSet false and
                    // offset 0.
                    mMyJobsTracker.updateJob(job, false, 0, ts, true);

                    // Success is reported only after the tracker has been updated. A parse error
                    // skips both steps.
                    if(callback != null && callback instanceof BookerResponseHandler)
                        ((BookerResponseHandler) callback).onCancelSuccess(job.mId);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                break;

            case POST_SETJOBRATING:
                if(callback != null && callback instanceof RatingResponseHandler) {
                    ((RatingResponseHandler) callback).onSetRatingSuccess(result.optLong("job_id", 0));
                }
                break;

            case GET_JOBRATING:
                // If "job_rating" is missing, jobRating stays null and onGetRatingSuccess is still
                // called with null.
                JobRating jobRating = null;
                try {
                    jobRating = JSONMapper.fromJSON(result.getJSONObject("job_rating"), JobRating.class);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                if(callback != null && callback instanceof RatingResponseHandler) {
                    ((RatingResponseHandler) callback).onGetRatingSuccess(jobRating);
                }
                break;

            case GET_JOB_DRIVER:
                Log.d("TEST", "Got driver info "+result);
                try {
                    // A reply without a "driver" object calls neither the success nor the failure
                    // callback.
                    JSONObject driverObj = result.getJSONObject("driver");
                    if(callback != null && callback instanceof DriverResponseHandler) {
                        ((DriverResponseHandler) callback).onGetDriverSuccess(new PubDriverInfo(driverObj));
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                break;

            case GET_DRIVER_AVATAR:
                Log.d("TEST", "Got driver avatar "+result);
                // A missing "avatar" key leaves the URL null, and it is still passed to
                // onGetDriverAvatarSuccess.
                String driverAvatarUrl = null;
                try {
                    driverAvatarUrl = result.getString("avatar");
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                if(callback != null && callback instanceof DriverResponseHandler) {
                    ((DriverResponseHandler) callback).onGetDriverAvatarSuccess(driverAvatarUrl);
                }
                break;


            case GET_FARE_RECEIPT:
                try {
                    // A missing or unparsable "receipt" is reported through onFareReceiptFail with
                    // code 0 instead of a server error code.
                    FareReceipt fareReceipt = JSONMapper.fromJSON(result.getJSONObject("receipt"), FareReceipt.class);
                    ((FareReceiptResponseHandler) callback).onFareReceiptSuccess(fareReceipt);
                } catch(JSONException e) {
                    ((FareReceiptResponseHandler) callback).onFareReceiptFail(0);
                }
                break;
        }

    }

    @Override
    public int handleFailure(String method, Object callback, int error_code) {
        // The offer and booking flags are reset here even when no handler was supplied. For those
        // two methods the handler's returned int replaces error_code. Every other case returns
        // error_code unchanged.
        switch(JSONBookerInterface.Method.getFromName(method)) {
            case POST_OFFERJOB:
                mOfferRequestState =  REQUEST_STATE_NONE;
                if(callback != null && callback instanceof OfferResponseHandler)
                    return ((OfferResponseHandler) callback).onOfferFailed(error_code);
                break;

            case POST_ADDJOB:
                mBookingRequestState =  REQUEST_STATE_NONE;
                if(callback != null && callback instanceof BookerResponseHandler) {
                    return ((BookerResponseHandler) callback).onBookingFail(error_code);
                }
                break;

            case POST_SETJOBRATING:
                if(callback != null && callback instanceof RatingResponseHandler) {
                    ((RatingResponseHandler) callback).onSetRatingFail(error_code);
                }
                break;

            case GET_JOBRATING:
                if(callback != null && callback instanceof RatingResponseHandler) {
                    ((RatingResponseHandler) callback).onGetRatingFail(error_code);
                }
                break;

            case GET_JOB_DRIVER:
                if(callback != null && callback instanceof DriverResponseHandler) {
                    Log.d("TEST", "Failed to get driver data "+error_code);
                    ((DriverResponseHandler) callback).onGetDriverFail(error_code);
                }
                break;
            case GET_DRIVER_AVATAR:
                if(callback != null && callback instanceof DriverResponseHandler) {
                    Log.d("TEST", "Failed to get driver avatar "+error_code);
                    ((DriverResponseHandler) callback).onGetDriverAvatarFail(error_code);
                }
                break;
            case GET_FARE_RECEIPT:
                if(callback != null && callback instanceof FareReceiptResponseHandler) {
                    ((FareReceiptResponseHandler) callback).onFareReceiptFail(error_code);
                }
                break;
        }

        return error_code;
    }

    public MyJobsTracker getMyJobsTracker() {
        return mMyJobsTracker;
    }

    public PendingTracker getPendingTracker() {
        return mPendingJobTracker;
    }

    /**
     * Builds the stats object sent with offers and bookings. It is empty when there is no last
     * known location; otherwise it is {"loc": coords}.
     */
    JSONObject getJSONStats() {
        JSONObject statsJson = new JSONObject();
        Location location = mLocationTracker.getLastKnownLocation();

        if(location != null) {
            try {
                // FixCoords is given longitude first, then latitude.
                FixCoords coords = new FixCoords(location.getLongitude(), location.getLatitude());
                statsJson.put("loc", coords.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return statsJson;
    }

    public void setRating(long jobId, int rating, String text, RatingResponseHandler handler) {
        // Like cancelJob and getRating, this is dropped without a callback when the session is
        // closed.
        if(mSessionManager.isSessionOpen()) {
            mBookerService.postSetJobRating(jobId, rating, text, this, handler);
        }
    }

    // Builds the verification parameters only; no request is sent.
    public void verifyJob(long verifyentry,long jobId, boolean verified, boolean blacklist, BookerVerifySharedJobResponseHandler handler) {
        try {
            JSONObject params = new JSONObject();
            params.put("verified", verified);
            // verify_entry is included only when nonzero, so 0 stands for no entry.
            if(verifyentry != 0)
                params.put("verify_entry", verifyentry);

            params.put("blacklist", blacklist);
            params.put("job_id", jobId);
        } catch(JSONException e) {
            Log.d("Error","BookerManager verifyjob exception "+e);
            e.printStackTrace();
        }
    }

    public void getRating(long jobId, RatingResponseHandler handler) {
        if(mSessionManager.isSessionOpen()) {
            mBookerService.getJobRating(jobId, this, handler);
        }
    }

    /**
     * Rating callbacks. Set and get both go through this one handler, and handleSuccess and
     * handleFailure pick the method by the reply's method name.
     */
    public interface RatingResponseHandler {
        void onGetRatingSuccess(JobRating jobRating);
        void onGetRatingFail(int error_code);
        void onSetRatingSuccess(long jobid);
        void onSetRatingFail(int error_code);
    }

    public interface BookerAvatarResponseHandler {
        void onAvatarsSuccess(ClientAvatarResponse[] avatars);
        void onAvatarsFail(int error_code);

    }

    /**
     * Unlike the rating and receipt requests, driver and avatar lookups are posted without
     * checking the session.
     */
    public void getDriver(long jobId, DriverResponseHandler driverResponseHandler) {
        mBookerService.getDriver(jobId, this, driverResponseHandler);
    }

    public void getDriverAvatar(int driverId, DriverResponseHandler driverResponseHandler) {
        mBookerService.getDriverAvatar(driverId, this, driverResponseHandler);
    }

    /**
     * The caller's listener receives the reply directly, with a null callback object, so this
     * manager's dispatch is bypassed.
     */
    public void postRequestEmailReceipt(long jobid, long receiptid, JSONResponseListener responseHandler) {
        mBookerService.postRequestEmailReceipt(jobid, receiptid, responseHandler, null);
    }

    public void getFareReceipt(long jobid, long receiptid, FareReceiptResponseHandler fareReceiptResponseHandler) {
        // Session-gated. The reply is handled in the GET_FARE_RECEIPT cases of handleSuccess and
        // handleFailure.
        if(mSessionManager.isSessionOpen()) {
            mBookerService.getFareReceipt(jobid, receiptid, this, fareReceiptResponseHandler);
        }
    }

    public interface FareReceiptResponseHandler {
        void onFareReceiptSuccess(FareReceipt fareReceipt);
        void onFareReceiptFail(int error_code);
    }

    /**
     * One handler receives both driver-info and avatar results. Which method fires depends on
     * which request replied.
     */
    public static interface DriverResponseHandler {
        void onGetDriverSuccess(PubDriverInfo driver);
        void onGetDriverFail(int error_code);
        void onGetDriverAvatarSuccess(String url);
        void onGetDriverAvatarFail(int error_code);
    }

    public void getJobTrackerToken(long jobId, final GetJobTrackerTokenCallback callback) {
        // An anonymous listener is used instead of this manager, so token replies never enter the
        // shared switch.
        mBookerService.getJobTrackerToken(jobId, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object userData, JSONObject result) {
                // A reply without "track_url" passes null to onGetToken instead of failing.
                callback.onGetToken(result.optString("track_url", null));
            }

            @Override
            public int handleFailure(String method, Object userData, int code) {
                // The failure code is not given to the callback, and 0 is returned to the service
                // rather than the code.
                callback.onGetTokenFailed();
                return 0;
            }
        }, null);
    }

    public interface GetJobTrackerTokenCallback {
        void onGetToken(String token);
        void onGetTokenFailed();
    }

    public interface BookerVerifySharedJobResponseHandler {
        void onGetVerifyJobSuccess(RideShareJoinRequest request);
        void onGetVerifyJobFail(int error);
        void onVerifyJobSuccess();
        void onVerifyJobFail(int error);
    }
}
