/*
 * Post progress, session changes and received user data, reported to listeners.
 */
package com.cyridor.social.event;

public enum SocialEvent {
	BEGAN_POST,
	SUCCESSFUL_POST,
	FAILED_POST,
	SESSION_STATE_CHANGED,
	RECEIVED_USER_DATA
}
