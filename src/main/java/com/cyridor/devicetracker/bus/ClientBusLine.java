/*
 * Indexes a parsed line's stops by node id.
 */
package com.cyridor.devicetracker.bus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientBusLine extends BusLine {
    public ClientBusLine(JSONObject jo) throws JSONException {
	    super(jo);
    
	    // The map field is initialised only after super returns, so it must be filled here and not
	    // during the superclass's fromJSON.
	    init();
	}
	
	HashMap<Integer, Stop> mStopMap = new HashMap<Integer, Stop>();
	
	public Stop getStopByNodeId(int nodeId) {
	    return mStopMap.get(nodeId);
	}
	
	public void init() {
	    mStopMap.clear();
	    
	    for (Stop stop : mStops) {
	        mStopMap.put(stop.mNodeId, stop);
	    }
	}
}
