package com.cyridor.geo.data;

/**
 * Describes a maps proxy request for the proxy's records: which app asked, for what, and for whom.
 */
public class MapsProxyMeta {
	public String client;
	public String device_id;
	public int user_id;

	public static MapsProxyMeta build(String client, String deviceId, int userId) {
		MapsProxyMeta meta = new MapsProxyMeta();
		meta.client = client;
		meta.device_id = deviceId;
		meta.user_id = userId;
		return meta;
	}
}
