/*
 * Facebook post data: adds an image link, an Open Graph action and an object type to the common
 * SocialPost fields. FacebookPosting fills action and object with a namespace prefix, and
 * FacebookHandler.createPost takes the text after the first ':' of object, so object must contain
 * one.
 */
package com.cyridor.social.handler.facebook;

import com.cyridor.social.post.SocialPost;

import org.json.JSONObject;

public class FacebookPost extends SocialPost {
	private String imageLink;
	private String action;
	private String object;

	public FacebookPost(String title, String companyName, String description,
			String link, String imageLink, String action, String object,
			JSONObject data) {
		super(title, companyName, description, link, data);
		this.imageLink = imageLink;
		this.action = action;
		this.object = object;
	}

	public String getAction() {
		return action;
	}

	public String getImageLink() {
		return imageLink;
	}

	public String getObject() {
		return object;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	public void setObject(String object) {
		this.object = object;
	}
}
