/*
 * Describes a job requirement on one named field, optionally within a node, that may be marked
 * optional and may limit the field to a set of permitted strings. Reading and writing JSON add the
 * keys "f", "n", "o" and "p" to the group and type keys written by the parent classes. Equality
 * and hashing look only at group, type, node and field.
 */
package com.cyridor.job.requirement;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobFieldRequirement extends JobRequirement {
    public String mField;
    public boolean mOptional;

    public HashSet<String> mPermitted = new HashSet<String>();
    public String mNode;
    public static String JS_FIELD = "f";
    public static String JS_NODE = "n";
    public static String JS_OPTIONAL = "o";
    public static String JS_PERMITTED = "p";


    /**
     * Package-private; JobRequirement.createFromJSON calls it after reading type 1. The type is
     * fixed before parsing begins.
     */
    JobFieldRequirement(JSONObject jsonObject) throws JSONException {
        super(TYPE_JOBFIELD);
        fromJSON(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        mField = jsonObject.getString(JS_FIELD);
        mNode = jsonObject.optString(JS_NODE, null);
        // The flag is stored as an integer, and any nonzero value counts as true.
        mOptional = (jsonObject.optInt(JS_OPTIONAL, 0) != 0);
        JSONArray jsonArray = jsonObject.optJSONArray(JS_PERMITTED);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                // Entries are trimmed, blanks are dropped, and the set removes duplicates; for
                // example [" a", "a", ""] gives {"a"}. Values are added to the existing set, so a
                // second fromJSON call adds to earlier values.
                String s = jsonArray.optString(i, "").trim();
                if (!s.isEmpty()) {
                    mPermitted.add(s);
                }
            }
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = (JSONObject) super.toJSON();
        jsonObject.put(JS_FIELD, mField);
        // putOpt skips a null node, so the "n" key is absent and fromJSON reads it back as null.
        jsonObject.putOpt(JS_NODE, mNode);
        if (mOptional) {
            jsonObject.put(JS_OPTIONAL, 1);
        }

        if (!mPermitted.isEmpty()) {
            JSONArray jsa = new JSONArray();
            for (String s : mPermitted) {
                jsa.put(s);
            }
            jsonObject.put(JS_PERMITTED, jsa);
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null|| o.getClass() != JobFieldRequirement.class) {
            return false;
        }
        JobFieldRequirement jfr = (JobFieldRequirement) o;
        if (mGroup != jfr.mGroup || mType != jfr.mType) {
            return false;
        }
        if (mNode == null) {
            if (jfr.mNode != null) {
                return false;
            }
        } else if (!mNode.equals(jfr.mNode)) {
            return false;
        }

        if (mField == null) {
            if (jfr.mField != null) {
                return false;
            }
        } else if (!mField.equals(jfr.mField)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects hash alike. Java uses only the low
        // five bits of each shift distance; for example type 1 and group 1 give 1 << 25 before the
        // second shift.
        return (mType << (mGroup + 24))
                << ((mField == null ? 0 : mField.hashCode()) + 16
                + (mNode == null ? 0 : mNode.hashCode()));
    }

}
