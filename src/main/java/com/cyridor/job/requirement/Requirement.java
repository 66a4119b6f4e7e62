/*
 * Base of the requirement types: each carries a group number written under key "g". createFromJSON
 * picks a subclass by group and then by type; only the job group is handled, so the vehicle and
 * driver groups give null. The list helpers convert whole arrays and drop entries that fail
 * instead of failing the whole list.
 */
package com.cyridor.job.requirement;

import com.cyridor.devicetracker.datatypes.JSONAble;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Requirement implements JSONAble {

    public static final int GROUP_JOB = 1;
    public static final int GROUP_VEHICLE = 2;
    public static final int GROUP_DRIVER = 3;

    public static String JS_GROUP = "g";
    public static String JS_TYPE = "t";

    public final int mGroup;

    public Requirement(int group) {
        mGroup = group;
    }

    /**
     * The group is final and set by the constructor, so there is nothing to read here; subclasses
     * read their own keys.
     */
    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {

    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JS_GROUP, mGroup);
        return jsonObject;
    }


    public static Requirement createFromJSON(JSONObject jsonObject) throws JSONException {
        switch (jsonObject.getInt(JS_GROUP)) {
            case GROUP_JOB:
                return JobRequirement.createFromJSON(jsonObject);
            default:
                return null;
        }
    }

    /**
     * Entries that throw or give null are skipped. The result is null both for a null array and
     * when no entry can be used, never an empty list.
     */
    public static ArrayList<Requirement> listFromJSON(JSONArray jsonArray) {
        if( jsonArray != null ) {
            ArrayList<Requirement> r = new ArrayList<Requirement>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    Requirement req = Requirement.createFromJSON(jsonArray.getJSONObject(i));
                    if (req != null) {
                        r.add(req);
                    }
                } catch (JSONException e) {

                }
            }
            if (!r.isEmpty()) {
                return r;
            }
        }
        return null;
    }

    public static JSONArray listToJson(ArrayList<Requirement> requirements) {
        // Null and empty both give null, matching listFromJSON, which returns null for an empty
        // array.
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }
        JSONArray jsa = new JSONArray();
        for (Requirement r : requirements) {
            try {
                // A requirement whose toJSON throws is left out, so the array can be shorter than
                // the input list.
                JSONObject jsonObject = r.toJSON();
                jsa.put(jsonObject);
            } catch (JSONException e) {

            }
        }
        return jsa;
    }



}
