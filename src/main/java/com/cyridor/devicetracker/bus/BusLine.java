/*
 * Describes a bus line and its ordered stops, read from and written to JSON. The stops travel
 * inside the "data" object as an array of [nodeId, offsetSeconds, callOutSeconds] triples.
 * setJSONData turns these into Stop objects holding milliseconds and their array position, and
 * getJSONData reverses that conversion, so fromJSON and toJSON round-trip through this pair.
 */
package com.cyridor.devicetracker.bus;

import com.cyridor.devicetracker.datatypes.JSONAble;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusLine implements JSONAble{
	
    public final static int		TYPE_SHUTTLE		= 1;
    public final static int		TYPE_FLEX			= 2;
    
	// Config object keys
    public final static String JS_ID          	= "id";
    public final static String JS_TYPE          = "type";
    public final static String JS_COMPANYID     = "cid";
    public final static String JS_NAME        	= "name";
    public final static String JS_NUMBER        = "num";
    public final static String JS_STOPS         = "stops";
    public final static String JS_TIMESTAMP     = "ts";
    public final static String JS_DATA          = "data";
    
	public int				mId;
	public int              mType;
	public int				mCompanyId;
	public String			mName;
	public int				mNumber;
	public ArrayList<Stop>	mStops      = new ArrayList<Stop>();
	public long				mTimestamp;
	
	public BusLine () {
	    
	}
	
	public BusLine(JSONObject jo) throws JSONException {
		fromJSON(jo);
	}
	
	@Override
	public void fromJSON(JSONObject jo) throws JSONException {
		// id, cid and name are optional and become 0 or an empty string when absent; type, num and
		// data are required.
		mId 		= jo.optInt(JS_ID);
		mType       = jo.getInt(JS_TYPE);
		mCompanyId  = jo.optInt(JS_COMPANYID);
		mName 		= jo.optString(JS_NAME);
		mNumber 	= jo.getInt(JS_NUMBER);
		setJSONData(jo.getJSONObject(JS_DATA));
		
	}
	
	public Stop getFirstStop() {
	    if (!mStops.isEmpty()) {
	        return mStops.get(0);
	    } else {
	        return null;
	    }
	}

	public Stop getLastStop() {
	    if (!mStops.isEmpty()) {
	        return mStops.get(mStops.size() - 1);
	    } else {
	        return null;
	    }
	}
	
	/**
	 * Returns null rather than throwing for any index below 0 or at or past the stop count.
	 */
	public Stop getStop(int i) {
	    Stop stop = null;
	    
	    if (( i >= 0 ) && (i < mStops.size())) {
	        stop = mStops.get(i);
	    }
	    
	    return stop;
	}
	
	public JSONObject getJSONData() throws JSONException {
	    JSONObject jo = new JSONObject();
	    JSONArray jaStops = new JSONArray();

        for (Stop stop : mStops) {
            JSONArray ja = new JSONArray();
            ja.put(0, stop.mNodeId);
            // Integer division drops sub-second parts, so 1500 ms is written as 1.
            ja.put(1, stop.mOffsetMillis / 1000);
            ja.put(2, stop.mCallOutMillis / 1000);
            jaStops.put(ja);     
        }
        
        jo.put(JS_STOPS, jaStops);

	    return jo;
	}
	
	public void setJSONData(JSONObject jo) throws JSONException {
	    // Clearing first means that a parse failure partway through leaves only the stops read
	    // before it.
	    mStops.clear();
	    
	    JSONArray jaStops = jo.getJSONArray(JS_STOPS);
	    
	    for (int i = 0; i < jaStops.length(); i++) {
	        JSONArray ja = jaStops.getJSONArray(i);
	        
	        Stop stop = new Stop();
	        // mIndex is the stop's position in the array. It is not stored in the JSON and is
	        // rebuilt on each parse.
	        stop.mIndex         = i;
	        stop.mNodeId        = ja.getInt(0);
	        // Multiplying seconds by 1000 stays within int range for values up to 2147483 seconds.
	        stop.mOffsetMillis  = ja.getInt(1) * 1000;
	        stop.mCallOutMillis = ja.getInt(2) * 1000;

	        mStops.add(stop);
	    }
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();

		jo.put(JS_ID, mId);
		jo.put(JS_TYPE, mType);
		jo.put(JS_COMPANYID, mCompanyId);
		jo.put(JS_NAME, mName);
		jo.put(JS_NUMBER, mNumber);
		jo.put(JS_DATA, getJSONData());

		return jo;
	}
	
	public static class Stop {
	    public int mIndex;
	    public int mNodeId;
	    public int mOffsetMillis;
	    public int mCallOutMillis;
	}
}
