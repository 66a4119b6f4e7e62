package com.cyridor.common.data.settings;

public class DrawerSettings {
	/**
	 * Extra drawer rows, in order. Null when the config lists none.
	 */
	public Weblink[] web_links;
}
