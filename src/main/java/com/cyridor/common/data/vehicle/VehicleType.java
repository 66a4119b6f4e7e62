package com.cyridor.common.data.vehicle;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Id 0 stands for an unspecified type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleType {
	public int id;
	public String name;
}
