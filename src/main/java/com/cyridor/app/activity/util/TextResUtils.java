/*
 * Translates numeric offer replies, job states, job status flags and booking error codes into
 * Android string resource ids through three static lookup tables. init fills the tables and must
 * run before any lookup. Until then, and for any code init does not list, the getters return 0,
 * which is not a valid resource id.
 */
package com.cyridor.app.activity.util;

import com.cyridor.app.R;
import com.cyridor.devicetracker.datatypes.BaseJob;
import com.cyridor.devicetracker.datatypes.JobOfferDefs;
import com.cyridor.devicetracker.datatypes.Result;

import java.util.HashMap;

public class TextResUtils {
    static HashMap<Integer, Integer> sOfferReplyResIds = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> sJobStateResIds = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> sBookerErrorResIds = new HashMap<Integer, Integer>();

    /**
     * init maps code 0 to the unknown-error text, so getBookerErrorResId(0) yields
     * booker_error_unknown while an unlisted nonzero code yields 0.
     */
    public static int getBookerErrorResId(int error) {
        Integer key = sBookerErrorResIds.get(error);
        return key != null ? key.intValue() : 0;
    }

    /**
     * The open bit is tested first, so a status carrying both the open bit and a cancel bit is
     * reported by its state text, and a status with neither falls through to closed. Example: an
     * open status with state STATE_POB returns job_state_pob via getJobStateResId.
     */
    public static int getExtendedJobStateToResId(BaseJob.State s) {
        // Status bit 0x10000 marks an active job; bits 0xE0000 mark a canceled one
        if (0 != (s.mStatus & BaseJob.STATUS_OPEN)) {
            return getJobStateResId(s.mState);
        } else if (0 != (s.mStatus & (BaseJob.STATUS_NOSHOW | BaseJob.STATUS_CANCELED | BaseJob.STATUS_CLIENTCANCEL))) {
            return R.string.job_status_canceled;
        } else {
            return R.string.job_status_closed;
        }
    }

    public static int getJobStateResId(int state) {
        Integer key = sJobStateResIds.get(state);
        return key != null ? key.intValue() : 0;
    }

    public static int getOfferReplyResId(int rep) {
        Integer key = sOfferReplyResIds.get(rep);
        return key != null ? key.intValue() : 0;
    }

    /**
     * Calling init again overwrites each key with the same id, so repeat calls leave the tables
     * unchanged.
     */
    public static void init() {

        sOfferReplyResIds.put(JobOfferDefs.REPLY_TIMEOUT, R.string.offer_reply_timeout);
        sOfferReplyResIds.put(JobOfferDefs.REPLY_CLIENTCANCEL, R.string.offer_reply_clientcancel);
        sOfferReplyResIds.put(JobOfferDefs.REPLY_ASSIGNEDTOOTHER, R.string.offer_reply_assignedtoother);

        sOfferReplyResIds.put(JobOfferDefs.REPLY_DECLINED, R.string.offer_reply_declined);
        sOfferReplyResIds.put(JobOfferDefs.REPLY_NOTAVAILABLE, R.string.offer_reply_notavailable);
        sOfferReplyResIds.put(JobOfferDefs.REPLY_TOOFARAWAY, R.string.offer_reply_toofaraway);

        sJobStateResIds.put(BaseJob.STATE_INACTIVE, R.string.job_state_inactive);
        sJobStateResIds.put(BaseJob.STATE_CALLOUT, R.string.job_state_callout);
        sJobStateResIds.put(BaseJob.STATE_WAITING, R.string.job_state_waiting);
        sJobStateResIds.put(BaseJob.STATE_POB, R.string.job_state_pob);
        sJobStateResIds.put(BaseJob.STATE_DELIVERED, R.string.job_state_delivered);

        sBookerErrorResIds.put(Result._INCOMPLETE_JOB, R.string.booker_error_incomplete_job);
        sBookerErrorResIds.put(Result._MULTIPLE_ACTIVE_JOBS, R.string.booker_error_multiple_active_job);
        sBookerErrorResIds.put(Result._MULTIPLE_ASAP_JOBS, R.string.booker_error_multiple_asap_job);
        sBookerErrorResIds.put(Result._NO_AVAILABLE_VEHICLE, R.string.booker_error_no_available_vehicle);
        sBookerErrorResIds.put(Result._OUTSIDE_OPERATING_HOURS, R.string.booker_error_outside_operating_hours);
        sBookerErrorResIds.put(Result._ROUTE_TOO_LONG, R.string.booker_error_route_too_long);
        sBookerErrorResIds.put(Result._TOO_LONG_NOTICE, R.string.booker_error_too_long_notice);
        sBookerErrorResIds.put(Result._TOO_SHORT_NOTICE, R.string.booker_error_too_short_notice);
        sBookerErrorResIds.put(0, R.string.booker_error_unknown);

    }
}
