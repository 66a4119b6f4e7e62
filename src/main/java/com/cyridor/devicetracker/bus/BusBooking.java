/*
 * Holds one passenger booking and converts it to and from JSON under short keys. fromJSON fills
 * the nested RunInfo, the Stops pair of from and to StopInfo objects, and the client info in
 * place. toJSON builds a fresh object from the same parts, so both directions use the same key set
 * and the nested types recurse the same way.
 */
package com.cyridor.devicetracker.bus;

import com.cyridor.devicetracker.datatypes.BaseJob;
import com.cyridor.devicetracker.datatypes.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class BusBooking implements JSONAble{
	// Config object keys
    public final static String JS_ID            	= "id";
    public final static String JS_COMPANYID         = "cid";
    public final static String JS_HEADCOUNT         = "hcnt";
    public final static String JS_STATUS        	= "status";
    public final static String JS_RUN        	    = "run";
    public final static String JS_STOPS             = "stops";
    public final static String JS_CLIENT            = "client";
    public final static String JS_DATA              = "data";
    public final static String JS_RECURID           = "recid";
	
	/**
	 * Only these two status values are named. fromJSON stores whatever integer arrives under
	 * "status".
	 */
	public final static int    STATUS_OPEN 			= 1;
	public final static int    STATUS_CANCELED 		= 16;
	
	public long			mId;
	public int			mCompanyId	= 0;
	/**
	 * These defaults hold only for objects built with the no-argument constructor, because
	 * fromJSON overwrites every field.
	 */
	public int			mHeadCount  = 1;
	public int			mStatus     = STATUS_OPEN;
	public RunInfo      mRun        = new RunInfo();
	public Stops 		mStops    	= new Stops();
    public BaseJob.ClientInfo	mClientInfo = new BaseJob.ClientInfo();
    public JSONObject   mData       = new JSONObject(); 
    public int          mRecurId    = 0;
	
	public BusBooking () {
	    
	}
	
	public BusBooking(JSONObject jo) throws JSONException {
		fromJSON(jo);
	}
	
	@Override
	public void fromJSON(JSONObject jo) throws JSONException {
		// Only id and recid are optional and fall back to 0. Every other key must be present with
		// the right type, or a JSONException stops parsing and leaves the fields set before it
		// already changed.
		mId				= jo.optLong(JS_ID);
		mCompanyId      = jo.getInt(JS_COMPANYID);
		mHeadCount      = jo.getInt(JS_HEADCOUNT);
		mStatus         = jo.getInt(JS_STATUS);
		mRun.fromJSON(jo.getJSONObject(JS_RUN));
		mStops.fromJSON(jo.getJSONObject(JS_STOPS));
		mClientInfo.fromJSON(jo.getJSONObject(JS_CLIENT));
		// mData is replaced by the object held in the input; it is not merged into the previous
		// one.
		mData = jo.getJSONObject(JS_DATA);
		mRecurId        = jo.optInt(JS_RECURID);
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();

		jo.put(JS_ID, mId);
		jo.put(JS_COMPANYID, mCompanyId);
		jo.put(JS_HEADCOUNT, mHeadCount);
		jo.put(JS_STATUS, mStatus);
		jo.put(JS_RUN, mRun.toJSON());
		jo.put(JS_STOPS, mStops.toJSON());
		jo.put(JS_CLIENT, mClientInfo.toJSON());
		jo.put(JS_DATA, mData);
		
		// recid is written only when positive, so a booking without one parses back to 0.
		if (mRecurId > 0) jo.put(JS_RECURID, mRecurId);
		
		return jo;
	}
	
	/**
	 * Identifies the run a booking belongs to. All four keys are required when parsing.
	 */
	public static class RunInfo implements JSONAble{
		// Config object keys
	    public final static String JS_ID                = "id";
	    public final static String JS_LINEID            = "lid";
	    /**
	     * This key uses the same short name "si" as StopInfo.JS_STOPINDEX; the two sit in
	     * different objects, so they do not clash.
	     */
	    public final static String JS_STARTINDEX        = "si";
	    public final static String JS_DATE              = "date";
		
	    public int mRunId	   		= 0;
	    public int mDate         	= 0;
	    public int mLineId          = 0;
	    public int mStartIndex    	= 0;
	    
	    public RunInfo() { }
	    
	    @Override
		public void fromJSON(JSONObject jo) throws JSONException {
			mRunId			= jo.getInt(JS_ID);
			mLineId         = jo.getInt(JS_LINEID);
			mDate           = jo.getInt(JS_DATE);
			mStartIndex		= jo.getInt(JS_STARTINDEX);
		}

		@Override
		public JSONObject toJSON() throws JSONException {
			JSONObject jo = new JSONObject();
			
			jo.put(JS_ID, mRunId);
			jo.put(JS_LINEID, mLineId);
			jo.put(JS_DATE, mDate);
			jo.put(JS_STARTINDEX, mStartIndex);
			
			return jo;
		}
	}
	
	/**
	 * Both "from" and "to" must be present as objects. Each is parsed into the StopInfo instance
	 * created with this object.
	 */
	public static class Stops implements JSONAble{
		// Config object keys
	    public final static String JS_FROM        = "from";
	    public final static String JS_TO          = "to";
	    
	    public StopInfo mFrom 	= new StopInfo();
	    public StopInfo mTo 	= new StopInfo();
	    
	    public Stops() { }
	    
	    @Override
		public void fromJSON(JSONObject jo) throws JSONException {
			mFrom.fromJSON(jo.getJSONObject(JS_FROM));
			mTo.fromJSON(jo.getJSONObject(JS_TO));
		}
	    
	    @Override
		public JSONObject toJSON() throws JSONException {
			JSONObject jo = new JSONObject();
			
			jo.put(JS_FROM, mFrom.toJSON());
			jo.put(JS_TO, mTo.toJSON());
			
			return jo;
		}
	}
	
	/**
	 * A single stop of a booking. All three keys are required, and the departure timestamp is held
	 * as an int.
	 */
	public static class StopInfo implements JSONAble{
		// Config object keys
	    public final static String JS_NODEID         = "nid";
	    public final static String JS_STOPINDEX      = "si";
	    public final static String JS_DEPTIMESTAMP   = "dts";
	    
	    public int mNodeId        = 0;
	    public int mStopIndex     = 0;
	    public int mDepartureTimestamp    = 0;
	    
	    public StopInfo() { }
	    
	    @Override
		public void fromJSON(JSONObject jo) throws JSONException {
			mNodeId     	= jo.getInt(JS_NODEID);
			mStopIndex      = jo.getInt(JS_STOPINDEX);
			mDepartureTimestamp = jo.getInt(JS_DEPTIMESTAMP);
		}
	    
	    @Override
		public JSONObject toJSON() throws JSONException {
			JSONObject jo = new JSONObject();
			
			jo.put(JS_NODEID, mNodeId);
			jo.put(JS_STOPINDEX, mStopIndex);
			jo.put(JS_DEPTIMESTAMP, mDepartureTimestamp);
			
			return jo;
		}
	}
}
