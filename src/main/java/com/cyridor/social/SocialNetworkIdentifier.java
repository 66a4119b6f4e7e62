package com.cyridor.social;

import com.cyridor.social.handler.SocialNetwork;
import com.cyridor.social.handler.facebook.FacebookHandler;
import com.cyridor.social.handler.googleplus.GooglePlusHandler;
import com.cyridor.social.handler.instagram.InstagramHandler;
import com.cyridor.social.handler.twitter.TwitterHandler;

/**
 * One constant per supported social network. Passed in Bundles, hence Serializable (as every enum
 * is).
 */
public enum SocialNetworkIdentifier {
	FACEBOOK,
	TWITTER,
	GOOGLE_PLUS,
	INSTAGRAM;

	/**
	 * A new handler for this network; Social.initSocialNetworks keeps one per constant.
	 */
	public SocialNetwork getSocialHandler() {
		switch (this) {
			case FACEBOOK:
				return new FacebookHandler();
			case TWITTER:
				return new TwitterHandler();
			case GOOGLE_PLUS:
				return new GooglePlusHandler();
			case INSTAGRAM:
				return new InstagramHandler();
		}
		return null;
	}
}
