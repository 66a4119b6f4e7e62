/*
 * Carries one run of a bus line on a date, with its start index, departure, passenger counts and
 * stop timestamps, and converts it to and from JSON under fixed keys.
 */
package com.cyridor.devicetracker.bus;

import com.cyridor.devicetracker.datatypes.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class BusRun implements JSONAble{
    // Config object keys
    public final static String JS_ID          	 = "id";
    public final static String JS_COMPANYID      = "cid";
	public final static String JS_TYPE    		 = "type";
    public final static String JS_BUSLINE        = "line";
    public final static String JS_DATE           = "date";
    public final static String JS_STARTINDEX     = "date_si";
    public final static String JS_DEPARTURE_TS   = "departure";
    public final static String JS_COUNT_TOTAL    = "count_total";
    public final static String JS_COUNT_MAX      = "count_max";
    public final static String JS_COUNT_MIN      = "count_min";
    public final static String JS_TS             = "ts";
    public final static String JS_FIRST_TS       = "ts_first";
    public final static String JS_LAST_TS        = "ts_last";

	public int				mId;
	public int				mCompanyId;
	/**
	 * The TYPE_FLEX default holds only with the no-argument constructor. fromJSON reads type with
	 * optInt, so a missing "type" key sets it to 0.
	 */
	public int				mType		= BusLine.TYPE_FLEX;
	public int				mLine;
	public int				mDate;
	public int				mStartIndex;
	public int				mDepartureTS;
	public int				mCountTotal;
	public int				mCountMax;
	/**
	 * This field is a long read with optLong, unlike the int timestamps around it.
	 */
	public long				mTimestamp;
	public int				mFirstStopTS;
	public int				mLastStopTS;
	
	public BusRun () {
	    
	}
	
	public BusRun(JSONObject jo) throws JSONException {
		fromJSON(jo);
	}
	
	@Override
	public void fromJSON(JSONObject jo) throws JSONException {
		// id, line, date, date_si, count_total and count_max are required; cid, departure, type,
		// ts, ts_first and ts_last fall back to 0.
		mId 			= jo.getInt(JS_ID);
		mCompanyId		= jo.optInt(JS_COMPANYID);
		mLine 			= jo.getInt(JS_BUSLINE);
		mDate 			= jo.getInt(JS_DATE);
		mStartIndex  	= jo.getInt(JS_STARTINDEX);
		mDepartureTS 	= jo.optInt(JS_DEPARTURE_TS);
		mCountTotal	    = jo.getInt(JS_COUNT_TOTAL);
		mCountMax		= jo.getInt(JS_COUNT_MAX);
		mType			= jo.optInt(JS_TYPE);
		mTimestamp 		= jo.optLong(JS_TS);
		mFirstStopTS    = jo.optInt(JS_FIRST_TS);
		mLastStopTS     = jo.optInt(JS_LAST_TS);
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();

		// Every field is written without condition, so optional values that were absent come back
		// as explicit zeros.
		jo.put(JS_ID, mId);
		jo.put(JS_COMPANYID, mCompanyId);
		jo.put(JS_BUSLINE, mLine);
		jo.put(JS_DATE, mDate);
		jo.put(JS_STARTINDEX, mStartIndex);
		jo.put(JS_DEPARTURE_TS, mDepartureTS);
		jo.put(JS_COUNT_TOTAL, mCountTotal);
		jo.put(JS_COUNT_MAX, mCountMax);
		jo.put(JS_TYPE, mType);
		jo.put(JS_TS, mTimestamp);
		jo.put(JS_FIRST_TS, mFirstStopTS);
		jo.put(JS_LAST_TS, mLastStopTS);

		return jo;
	}
}
