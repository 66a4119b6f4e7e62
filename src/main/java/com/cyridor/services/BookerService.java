/*
 * Builds the JSON request bodies for booking operations: adding, offering and cancelling jobs, and
 * reading open, pending and closed jobs, drivers, vehicles, ratings and receipts. Each method
 * makes a fresh JSONObject from its arguments. It passes that object to the inherited doGet or
 * doPost, together with a JSONBookerInterface.Method name, the response listener and the caller's
 * userData, and no state is kept between calls. Results reach the caller only through the
 * listener. In most methods a JSONException while building is only printed, so the listener is
 * never called.
 */
package com.cyridor.services;

import android.util.Log;

import com.cyridor.app.util.CustomExceptionHandler;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.JobRating;
import com.cyridor.devicetracker.protocol.json.JSONBookerInterface;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.JSONTCService;
import com.cyridor.web.NetErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookerService extends JSONTCService implements JSONBookerInterface {
    public BookerService(NetErrorHandler errorHandler) {
        super(errorHandler);
    }
    /**
     * Sends {"co":[{"cid":companyId,"vids":[vehicleIds...]}, ...]} with one entry per map key, in
     * the map's iteration order. An empty map gives "co":[]. userData is always null here, so the
     * listener cannot tell these calls apart by it.
     */
    public void getAssignedVehicleInfos(HashMap<Integer, ArrayList<Integer>> companyVids, JSONResponseListener js) {
        try {
            JSONArray jsonCid = new JSONArray();
            for (Map.Entry<Integer, ArrayList<Integer>> entry : companyVids.entrySet()) {
                JSONObject jsonCidReq = new JSONObject();
                JSONArray jsonVids = new JSONArray();
                jsonCidReq.put("cid", entry.getKey());
                jsonCidReq.put("vids", jsonVids);
                for (Integer vid : entry.getValue()) {
                    jsonVids.put(vid);
                }
                jsonCid.put(jsonCidReq);
            }
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("co", jsonCid);
            doGet(JSONBookerInterface.Method.GET_ASSIGNEDVEHICLEINFOS.name, jsonRoot, js, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The payload is an empty object, so only the method name and userData mark this call.
     */
    public void getClosedJobs(final JSONResponseListener js, Object userData) {
        JSONObject jsonRoot = new JSONObject();
        doGet(JSONBookerInterface.Method.GET_CLOSEDJOBS.name, jsonRoot, js, userData);
    }

    /**
     * The job id goes under "job_id", while getJob uses "id" and getJobVehicle uses "jobid". Keep
     * each key exactly as written, because every method has its own spelling.
     */
    public void getDriver(long jobId, final JSONResponseListener js, Object userData) {
        try{
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("job_id", jobId);
            doGet(JSONBookerInterface.Method.GET_JOB_DRIVER.name, jsonRoot, js, userData);
        } catch (JSONException e){
            e.printStackTrace();
            // Besides printing, the exception is stored through CustomExceptionHandler, but the
            // listener is still not called.
            CustomExceptionHandler.saveException(e);
        }

    }

    public void getDriverAvatar(int driverId, final JSONResponseListener js, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("driver_id", driverId);
            doGet(JSONBookerInterface.Method.GET_DRIVER_AVATAR.name, jsonRoot, js, userData);
        } catch (JSONException e) {
            e.printStackTrace();
            CustomExceptionHandler.saveException(e);
        }
    }
    public void getFareReceipt(long job_id, long order_id, final JSONResponseListener js, Object userData) {
        try{
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("job_id", job_id);
            jsonRoot.put("order_id", order_id);
            // "ts" is always sent as 0, never as a caller-supplied value.
            jsonRoot.put("ts", 0);
            // Logs the whole payload at debug level under the tag "BookerService" before the call.
            Log.d("BookerService", "getFareReceipt jsonData " + jsonRoot.toString());
            doGet(JSONBookerInterface.Method.GET_FARE_RECEIPT.name, jsonRoot, js, userData);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void getJob(long jobId, final JSONResponseListener js, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("id", jobId);
            doGet(JSONBookerInterface.Method.GET_JOB.name, jsonRoot, js, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getJobRating(long job_id, final JSONResponseListener js, Object userData) {
        try{
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("job_id", job_id);
            doGet(JSONBookerInterface.Method.GET_JOBRATING.name, jsonRoot, js, userData);
        }catch (JSONException e){
            e.printStackTrace();
            CustomExceptionHandler.saveException(e);
        }
    }

    public void getJobTrackerToken(long job_id, JSONResponseListener jsonResponseListener, Object userData){
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("job_id", job_id);
            doGet(JSONBookerInterface.Method.GET_JOB_TRACKER_TOKEN.name, jsonRoot, jsonResponseListener, userData);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike most methods here, a build failure reaches the listener. It is reported as a
            // GET_JOB_TRACKER_TOKEN failure with error code 0 and the caller's userData, so a
            // waiting caller still gets an answer.
            jsonResponseListener.handleFailure(Method.GET_JOB_TRACKER_TOKEN.name, userData, 0);
        }
    }
    public void getJobVehicle(long jobId, final JSONResponseListener js, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("jobid", jobId);
            doGet(JSONBookerInterface.Method.GET_JOBVEHICLE.name, jsonRoot, js, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void getOpenJobTimes(final JSONResponseListener js, Object userData) {
        JSONObject jsonRoot = new JSONObject();
        doGet(JSONBookerInterface.Method.GET_OPENJOBTIMES.name, jsonRoot, js, userData);
    }

    public void getOpenJobs(long ts, final JSONResponseListener js, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("ts", ts);
            doGet(JSONBookerInterface.Method.GET_OPENJOBS.name, jsonRoot, js, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * "ts" is always sent, "ajib" is left out when it is 0, and "ajts" is left out when it equals
     * ts. For example, ajib=0, ajts=5, ts=5 sends {"ts":5}, and ajib=12, ajts=3, ts=5 sends
     * {"ajib":12,"ajts":3,"ts":5}.
     */
    public void getPendingJob(long ajib, long ajts, long ts, final JSONResponseListener js, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            if (ajib != 0) jsonRoot.put("ajib", ajib);
            if (ajts != ts) jsonRoot.put("ajts", ajts);
            jsonRoot.put("ts", ts);
            doGet(JSONBookerInterface.Method.GET_PENDINGJOB.name, jsonRoot, js, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    protected String getServiceURL() {
        return ServiceSetup.getURL("/TaxiServer/booker");
    }

    /**
     * Unlike the other methods, a JSONException from building the body is thrown to the caller.
     * The method name is the literal "validate_pay_instruction" rather than a
     * JSONBookerInterface.Method constant, and paymentInfo is converted with JSONMapper.toJSON.
     */
    public void getValidatePayInstruction(ClientPaymentInfo paymentInfo, long companyId, JSONResponseListener callback, Object userData) throws JSONException {
        JSONObject req = new JSONObject();
        req.put("pay_info", JSONMapper.toJSON(paymentInfo));
        req.put("company_id", companyId);
        doGet("validate_pay_instruction", req, callback, userData);
    }

    /**
     * Posts a new job under POST_ADDJOB. The seven-argument overload below sends this same body
     * plus two fields.
     */
    public void postAddJob(JSONObject job, JSONObject payment, JSONObject stats, final JSONResponseListener callback, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            // "job" and "sts" take the given objects as they are. putOpt leaves "payment" out when
            // payment is null.
            jsonRoot.put("job",job);
            jsonRoot.put("sts",stats);
            jsonRoot.putOpt("payment", payment);
            doPost(JSONBookerInterface.Method.POST_ADDJOB.name, jsonRoot, callback, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void postCancelJob(long jid, final JSONResponseListener js, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("jid", jid);
            doPost(JSONBookerInterface.Method.POST_CANCELJOB.name, jsonRoot, js, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void postCancelOffer(int offerid, final JSONResponseListener js, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("offerid", offerid);
            doPost(JSONBookerInterface.Method.POST_CANCELOFFER.name, jsonRoot, js, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * "offerid" is left out when it is 0, and "job" is left out when job is null and otherwise
     * sent as job.toJSON(). "cid", "vid" and "sts" are always set. For example, offerid=0 with a
     * non-null job sends {"job":{...},"cid":cid,"vid":vid,"sts":stats}.
     */
    public void postOfferJob(int offerid, ClientJob job, int cid, int vid, JSONObject stats, final JSONResponseListener js, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            if (offerid != 0) jsonRoot.put("offerid",offerid);
            if (job != null) jsonRoot.put("job", job.toJSON());
            jsonRoot.put("cid", cid);
            jsonRoot.put("vid", vid);
            jsonRoot.put("sts",stats);
            doPost(JSONBookerInterface.Method.POST_OFFERJOB.name, jsonRoot, js, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void postRequestEmailReceipt(long jobId, long orderId, JSONResponseListener callback, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("job_id", jobId);
            jsonRoot.put("order_id", orderId);
            doPost(JSONBookerInterface.Method.POST_EMAIL_RECEIPT.name, jsonRoot, callback, userData);
        } catch (JSONException e) {
            e.printStackTrace();
            CustomExceptionHandler.saveException(e);
            // After printing and saving the exception, the build failure is passed to the callback
            // as a POST_EMAIL_RECEIPT failure with error code 0.
            callback.handleFailure(Method.POST_EMAIL_RECEIPT.name, null, 0);
        }
    }

    /**
     * rating and comment become the rating and comment of a JobRating, which is sent under
     * "job_rating".
     */
    public void postSetJobRating(long job_id,int rating, String comment, final JSONResponseListener callback, Object userData) {
        JobRating jobRating = new JobRating();

        // The JobRating is filled before the try block, so only the JSON conversion and the post
        // can raise JSONException.
        jobRating.job_id = job_id;
        jobRating.rating = rating;
        jobRating.comment = comment;
        try {

            JSONObject object = new JSONObject();
            // JSONMapper.toJSON turns the JobRating into the nested object.
            object.put("job_rating", JSONMapper.toJSON(jobRating));
            doPost(JSONBookerInterface.Method.POST_SETJOBRATING.name, object, callback, userData);
        } catch (JSONException e) {
            e.printStackTrace();
            CustomExceptionHandler.saveException(e);
        }
    }
    /**
     * This builds the same payload as the five-argument postAddJob, plus "share_criteria" from
     * shareCriteria and "notify" from notify. "payment" is filled from payment, not from
     * shareCriteria.
     */
    public void postAddJob(JSONObject job, JSONObject shareCriteria, JSONObject payment, JSONObject notify, JSONObject stats, final JSONResponseListener callback, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("job", job);
            jsonRoot.put("sts",stats);
            jsonRoot.putOpt("payment", payment);
            jsonRoot.put("share_criteria",shareCriteria);
            jsonRoot.put("notify",notify);
            doPost(JSONBookerInterface.Method.POST_ADDJOB.name, jsonRoot, callback, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
