package com.cyridor.common.data.settings;

/**
 * Colours are "#rrggbb" (or "#rgb") strings. The defaults match CyriDorBrandingSettings, and signal
 * and its arrays start empty; a config may still set an array to null.
 */
public class UiSettings {
	public String background = "#888888";
	public String background_dark = "#888888";
	public String text_title = "#888888";

	/**
	 * Null when the config has no drawer section.
	 */
	public DrawerSettings drawer;

	public Signal signal = new Signal();

	public static class Signal {
		public String[] colors = new String[0];
		public String[] texts = new String[0];
	}
}
