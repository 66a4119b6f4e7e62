package com.cyridor.common.data.vehicle;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Capacity of one vehicle version of a vehicle type: seats, luggage and wheelchair places.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleVersion {
	public int type;
	public int seats;
	public int luggage;
	public int wc;
}
