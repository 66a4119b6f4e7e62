/*
 * Pairs an event name, its action and an enabled flag.
 */
package com.cyridor.common.data.evact;

public class EvAct {
	public boolean enabled;
	public String event_name;
	public EvActAction action;
}
