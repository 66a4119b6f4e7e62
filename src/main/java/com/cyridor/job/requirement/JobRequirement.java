/*
 * Adds a numeric type tag under key "t" to requirements in the job group and chooses the concrete
 * subclass from that tag when reading JSON.
 */
package com.cyridor.job.requirement;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JobRequirement extends Requirement {

    public static final int TYPE_JOBFIELD = 1;
    public final int mType;

    public JobRequirement(int type) {
        super( GROUP_JOB );
        mType = type;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = (JSONObject) super.toJSON();
        jsonObject.put( JS_TYPE, mType );
        return jsonObject;
    }

    public static JobRequirement createFromJSON(JSONObject jsonObject) throws JSONException {
        // getInt throws if "t" is missing; an unknown type returns null, which listFromJSON skips.
        switch (jsonObject.getInt(JS_TYPE)) {
            case TYPE_JOBFIELD:
                return new JobFieldRequirement(jsonObject);
            default:
                return null;
        }
    }

}
