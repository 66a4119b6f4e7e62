/*
 * Carries a JobOfferDetails as a TYPE_JOBOFFER JSONMessage; the offer's JSON is the envelope's
 * data, and the JSON constructor used by JSONMessage.fromMessage rebuilds it.
 */
package com.cyridor.devicetracker.message;

import com.cyridor.common.job.JobOfferDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class JobOfferMessage extends JSONMessage {

    JobOfferDetails jobOffer;

    // constructor
    public JobOfferMessage( JobOfferDetails offer ) {
        super(TYPE_JOBOFFER);
        jobOffer = offer;
    }

    JobOfferMessage(JSONObject src)  throws JSONException {
        super(TYPE_JOBOFFER);
        
        jobOffer = new JobOfferDetails(src);
    }

    public JobOfferDetails getOffer() {
        return jobOffer;
    }

    JSONObject toJSON() throws JSONException {
        return jobOffer.toJSON();
    }
}
