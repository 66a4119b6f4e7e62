package com.cyridor.social.event;

import com.cyridor.social.SocialNetworkIdentifier;

/**
 * Told by a social network handler about its posts and session. Registered through
 * Social.onCreate and let go through Social.onDestroy.
 */
public interface SocialEventListener {
	void onSocialEvent(SocialNetworkIdentifier identifier, SocialEvent event);
}
