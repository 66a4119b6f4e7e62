/*
 * Static factory for app-wide post defaults. setup must run first; it stores the namespace with
 * ':' appended, and createPost prefixes the action and object with it. Before setup, createPost
 * returns null. Namespace "app" with action "cook" gives "app:cook".
 */
package com.cyridor.social.handler.facebook;

import org.json.JSONObject;

public class FacebookPosting {
	private static String sNamespace, sCompanyName, sDescription, sWebsite,
			sLogo;

	public static FacebookPost createPost(String title, String action,
			String object, JSONObject data) {
		if (sNamespace != null) {
			return new FacebookPost(title, sCompanyName, sDescription,
					sWebsite, sLogo, sNamespace + action, sNamespace + object,
					data);
		}
		return null;
	}

	public static void setup(String namespace, String companyName,
			String description, String website, String logo) {
		FacebookPosting.sNamespace = namespace + ":";
		FacebookPosting.sCompanyName = companyName;
		FacebookPosting.sDescription = description;
		FacebookPosting.sWebsite = website;
		FacebookPosting.sLogo = logo;
	}
}
