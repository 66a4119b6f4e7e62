package com.cyridor.common.data.vehicle;

/**
 * The brand API's answer for one display id.
 */
public class VehicleDisplayInfoContainer {
	public VehicleDisplayInfo display_info;
}
