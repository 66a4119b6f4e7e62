package com.cyridor.app.base;

/**
 * Where the app finds its servers. BaseApp starts from a built-in host and port and replaces the
 * whole object with the one read, by Jackson, from tcsettings/server_settings.json; a field
 * missing from that file keeps the default given here.
 */
public class ServerSettings {
	// The taxi server: ServiceSetup.setup(url, port, protocol)
	public String url;
	public int port;
	public String protocol = "https";

	// Host of the maps proxy (geocoding), without a trailing slash
	public String maps_proxy = "https://maps-proxy.cab-service.example";
	// Host serving /maps/api/directions/json, without a trailing slash
	public String routing = "https://routing.example";
	// Host serving the brand-api image resources, without a trailing slash
	public String brand_assets = "https://live.cab-service.example";
	// Base address of the driver pictures, ending in a slash; null keeps the string resource
	public String driver_avatars;

	public ServerSettings() {
	}

	public ServerSettings(String url, int port) {
		this.url = url;
		this.port = port;
	}
}
