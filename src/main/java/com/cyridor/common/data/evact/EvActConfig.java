package com.cyridor.common.data.evact;

import java.util.ArrayList;
import java.util.List;

/**
 * The event-action table: which action runs when a named event happens.
 */
public class EvActConfig {
	public List<EvAct> events = new ArrayList<EvAct>();
}
