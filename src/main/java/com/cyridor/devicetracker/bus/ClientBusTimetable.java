/*
 * Works out which day table of start times applies to a date for one line's timetable. fromJSON
 * first lets the base class parse and then builds three maps from the "data" object: day-table id
 * to table, weekday number to table, and special date to table id. getDayTable checks the base
 * class's mStart to mEnd range and then prefers a special-date entry over the weekday mapping.
 */
package com.cyridor.devicetracker.bus;

import com.cyridor.devicetracker.TTDate;
import com.cyridor.devicetracker.TimeUtil;
import com.cyridor.devicetracker.datatypes.JSONAble;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientBusTimetable extends BaseBusTimetable {
    /**
     * Keyed by TimeUtil weekday numbers, from 1 for Monday to 7 for Sunday, so TTDate.mDayOfWeek
     * must use the same numbering.
     */
    private HashMap<Integer, DayTable> mDayToTableMap   = new HashMap<Integer, DayTable>();
    private HashMap<Integer, Integer> mSpecialDayToId  = new HashMap<Integer, Integer>();
    private HashMap<Integer, DayTable> mIdToTableMap    = new HashMap<Integer, DayTable>();
    
    public int mVehicleId       = 0;
    public LineCaps mLineCaps   = new LineCaps();
    
    public static class DayTable {
        public int mId              = 0;
        public String mName         = "";
        public ArrayList<Integer> mStarts  = new ArrayList<Integer>(); 
        
        /**
         * All three keys are required. A start value of 90 minutes becomes 5,400,000 ms.
         */
        public DayTable(JSONObject jo) throws JSONException {
            mId             = jo.getInt("id");
            mName			= jo.getString("name");
            JSONArray ja    = jo.getJSONArray("starts");
            
            for (int i = 0; i < ja.length(); i++) {
                // Convert minutes into milliseconds
                mStarts.add(ja.getInt(i) * 60 * 1000);
            }
        }
    }
    
    public static class LineCaps implements JSONAble {
        public static final String JS_MAX_STOPS  			= "stops";
        public static final String JS_TOTAL_PASSENGERS  	= "tpassengers";

        public int		mStops              = 0;
        public int		mTotalPassengers    = 0;

        @Override
        public void fromJSON(JSONObject jo) {
            mStops				= jo.optInt(JS_MAX_STOPS);
            mTotalPassengers   	= jo.optInt(JS_TOTAL_PASSENGERS);
        }

        @Override
        public JSONObject toJSON() throws JSONException {
            JSONObject jo = new JSONObject();

            jo.put(JS_MAX_STOPS, mStops);
            jo.put(JS_TOTAL_PASSENGERS, mTotalPassengers);
            
            return jo;
        }
    }

    @Override
    public void fromJSON(JSONObject jo) throws JSONException {
        super.fromJSON(jo);

        JSONObject jod = jo.getJSONObject("data");

        // Day tables must be mapped before the daymap loop, which resolves weekday entries through
        // this map. A repeated id keeps the last table.
        mIdToTableMap.clear();
        
        JSONArray jaDayTables = jod.getJSONArray("daytables");

        for (int i = 0; i < jaDayTables.length(); i++) {
            JSONObject jotmp = jaDayTables.getJSONObject(i);
            
            DayTable dt = new DayTable(jotmp);
            
            mIdToTableMap.put(dt.mId, dt);
        }
        
        mDayToTableMap.clear();
        
        JSONObject jodm = jod.getJSONObject("daymap");
        
        for (String weekDay : TimeUtil.sShortWeekdays) {
            // A weekday missing from daymap, or naming an unknown id, gets no entry, and
            // getDayTable then returns null for that weekday.
            int id = jodm.optInt(weekDay, -1);

            DayTable dt = mIdToTableMap.get(id);
            if (dt == null) continue;
            
            mDayToTableMap.put(TimeUtil.getDayOfWeek(weekDay), dt);
        }
        
        mSpecialDayToId.clear();
        
        // "special" is optional. Each entry maps a date integer to a day-table id, and a later
        // entry for the same date replaces an earlier one.
        JSONArray jaSpecial = jod.optJSONArray("special");
        
        if (jaSpecial != null) {
            for (int i = 0; i < jaSpecial.length(); i++) {
                JSONObject jotmp = jaSpecial.getJSONObject(i);
                
                int date = jotmp.getInt("date");
                int id = jotmp.getInt("dtid");
                
                mSpecialDayToId.put(date, id);
            }
        }
        
        mVehicleId = jod.optInt("vid", 0);
        
        // Caps are reset on every parse, so a timetable without "caps" ends with zero limits
        // instead of keeping earlier ones.
        mLineCaps = new LineCaps();
        
        JSONObject jocaps = jod.optJSONObject("caps");
        
        if (jocaps != null) {
        	mLineCaps.fromJSON(jocaps);
        }
    }
    
    public DayTable getDayTable(TTDate date) {
        // Both bounds are inclusive, and a date outside them returns null before any lookup.
        if ((mStart > date.mDate) || (date.mDate > mEnd)) return null;
        
        Integer daytableId = mSpecialDayToId.get(date.mDate);
        
        if (daytableId == null) {
            return mDayToTableMap.get(date.mDayOfWeek);
        } else {
            // A special date whose id matches no table yields null here; it does not fall back to
            // the weekday table.
            return mIdToTableMap.get(daytableId);
        }
    }
    
    public DayTable getDayTableById(int id) {
        return mIdToTableMap.get(id);
    }
    
    @Override
    public JSONObject toJSON() throws JSONException {
        // Only the base class fields are written. The maps, vehicle id and caps built by fromJSON
        // are not serialised.
        return super.toJSON();
    }
}
