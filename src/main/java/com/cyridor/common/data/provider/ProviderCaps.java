package com.cyridor.common.data.provider;

import com.cyridor.common.data.vehicle.VehicleType;
import com.cyridor.common.data.vehicle.VehicleVersion;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The vehicle types a provider offers and the capacities of its vehicle versions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProviderCaps {
	public int pidx;
	public int company_id;
	public List<VehicleType> vehicle_types = new ArrayList<VehicleType>();
	public List<VehicleVersion> vehicle_versions = new ArrayList<VehicleVersion>();
}
