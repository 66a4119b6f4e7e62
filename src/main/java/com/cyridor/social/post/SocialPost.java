package com.cyridor.social.post;

import org.json.JSONObject;

/**
 * A post offered for sharing on a social network.
 */
public class SocialPost {
	private String title;
	private String companyName;
	private String description;
	private String link;
	private JSONObject data;

	public SocialPost(String title, String companyName, String description,
			String link, JSONObject data) {
		this.title = title;
		this.companyName = companyName;
		this.description = description;
		this.link = link;
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	/**
	 * The text a list of posts shows for this post: its title.
	 */
	public String getName() {
		return title;
	}

	public String getTitle() {
		return title;
	}
}
