/*
 * A drawer link entry; default_link holds its url and title.
 */
package com.cyridor.common.data.settings;

public class Weblink {
	public Link default_link = new Link();

	public static class Link {
		public String url;
		public String title;
	}
}
