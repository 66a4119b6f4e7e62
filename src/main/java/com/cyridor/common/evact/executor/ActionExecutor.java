package com.cyridor.common.evact.executor;

import java.util.Collection;

/**
 * Runs the action configured for an event.
 */
public interface ActionExecutor {

	/**
	 * The names of the parameters the action expects with this event.
	 */
	Collection<String> getExpectedParams(String type);

	String getType();

	/**
	 * Starts the action with the event's parameters as JSON text. Returns false if it could not be
	 * started; the outcome goes to the handler.
	 */
	boolean trigger(String eventType, String unparsedParams, ActionResultHandler handler);
}
