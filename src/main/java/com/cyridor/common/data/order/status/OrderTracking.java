/*
 * Data for tracking an order: the order id and timestamp plus the vehicle's id, azimuth and
 * position.
 */
package com.cyridor.common.data.order.status;

import com.cyridor.devicetracker.datatypes.FixCoords;

import org.codehaus.jackson.annotate.JsonProperty;

public class OrderTracking 
{
	public String order_id;
	public long	order_ts;
	public VehicleStatus vehicle;
	
	public OrderTracking()
	{
	}
	
	public static class VehicleStatus
	{
		/**
		 * In JSON, pos is written as a two-element array built from mLon then mLat rather than as
		 * a nested object.
		 */
		@JsonProperty("pos")
		public Integer[] getFixCoords() { return new Integer[] {pos.mLon, pos.mLat}; }
		
		/**
		 * Reads pos from the same two-element array; any other length resets pos to a default
		 * FixCoords.
		 */
		@JsonProperty("pos")
		public void setFixCoords(Integer[] pos) { if (pos.length == 2) {this.pos = new FixCoords(pos[0], pos[1]);} else {this.pos = new FixCoords();}}
		public String id;
		public int az = 0;
		public FixCoords pos = new FixCoords();
	}

}
