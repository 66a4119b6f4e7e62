package com.cyridor.common.data.vehicle;

/**
 * How a vehicle is drawn on the map: three image layers (resource ids of the brand API) seen from
 * the top, and a size class.
 */
public class VehicleDisplayInfo {
	public String id;
	public Views views = new Views();

	public enum Size {
		small,
		standard,
		large
	}

	public static class Views {
		public ViewInfo top = new ViewInfo();
	}

	public static class ViewInfo {
		public Size size = Size.standard;
		public Images images = new Images();
	}

	public static class Images {
		public String shadow;
		public String base;
		public String detail;
	}
}
