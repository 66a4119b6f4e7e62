package com.cyridor.common.data.rideshare;

/**
 * A request to join a shared ride.
 */
public class RideShareJoinRequest {

	/**
	 * A fellow passenger as shown in the profile grid.
	 */
	public static class ClientInfo {
		public String name;
		public String picture_url;
	}
}
