/*
 * Links a line and a date to a timetable id, a day-table id and a weekday name, and converts these
 * to and from JSON.
 */
package com.cyridor.devicetracker.bus;

import com.cyridor.devicetracker.datatypes.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class BusLineDayInfo implements JSONAble{

    // Config object keys
    public final static String JS_DAYTABLEID      = "dti";            
    public final static String JS_TIMETABLEID  = "ttid";
    public final static String JS_LINEID          = "lid";
    public final static String JS_DATE            = "date";
    public final static String JS_DAY            = "day";
    
    /**
     * -1 marks a day table that has not been assigned. The three-argument constructor leaves this
     * field and mTimetableId at their defaults.
     */
    public int       mDaytableId    = -1;
    public int       mTimetableId    = 0;             
    public int          mLineId            = 0;
    public int        mDate            = 0;
    public String   mWeekDay = "";
    
    public BusLineDayInfo(int lineId, int date, String weekDay) {
    	mLineId = lineId;
    	mDate = date;
    	mWeekDay = weekDay;
    }

    public BusLineDayInfo(JSONObject jo) throws JSONException {
    	fromJSON(jo);
	}
    
    @Override
    public void fromJSON(JSONObject jo) throws JSONException {
        // All five keys are required; a missing one throws JSONException after the earlier fields
        // are already set.
        mTimetableId          = jo.getInt(JS_TIMETABLEID);
        mLineId              = jo.getInt(JS_LINEID);
        mDate               = jo.getInt(JS_DATE);
        mDaytableId         = jo.getInt(JS_DAYTABLEID);
        mWeekDay 			= jo.getString(JS_DAY);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put(JS_TIMETABLEID, mTimetableId);
        jo.put(JS_LINEID, mLineId);
        jo.put(JS_DATE, mDate);
        jo.put(JS_DAYTABLEID, mDaytableId);
        jo.put(JS_DAY, mWeekDay);
        
        return jo;
    }
}
