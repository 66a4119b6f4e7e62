/*
 * Maps event names to action executors for one domain, built from an event-action configuration.
 * Configuration walks each event, skips disabled ones and those whose action does not list this
 * domain, and asks the factory for an executor by action type and data. Events whose type has no
 * creator get no entry. The lookups for expected params, for whether an event is handled and for
 * triggering all go through that map.
 */
package com.cyridor.common.evact;

import com.cyridor.common.data.evact.EvAct;
import com.cyridor.common.data.evact.EvActAction;
import com.cyridor.common.data.evact.EvActConfig;
import com.cyridor.common.evact.executor.ActionExecutor;
import com.cyridor.common.evact.executor.ActionResultHandler;
import com.cyridor.common.evact.factory.ActionExecutorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ActionManager {

	private final String domain;
	final ActionExecutorFactory executorFactory;
	final Map<String, ActionExecutor> eventExecutorMap = new HashMap<>();

	public ActionManager(String domain, ActionExecutorFactory eventActionExecutorFactory, EvActConfig eventActionConfig){
		this.domain=domain;
		this.executorFactory = eventActionExecutorFactory;
		config(eventActionConfig);
	}

	/**
	 * Can be called again to add to the existing map; an event name that is seen twice keeps the
	 * executor created last.
	 */
	public void config(EvActConfig eventActionConfig){

		for(EvAct eventAction : eventActionConfig.events){

			if(!eventAction.enabled)
				continue;

			EvActAction action = eventAction.action;

			if(action.domains != null && action.domains.contains(domain)){

				ActionExecutor executor = executorFactory.createExecutor(action.type, action.data);
				if(executor != null){
					eventExecutorMap.put(eventAction.event_name,executor);
				}
			}
		}
	}

	public Collection<String> getExpectedParams(String type){
		ActionExecutor ret = eventExecutorMap.get(type);

		if(ret != null){
			return ret.getExpectedParams(type);
		}

		// An unknown event type gets an empty list instead of null.
		return new ArrayList<>();
	}

	public boolean handlesEvent(String eventType){
		return eventExecutorMap.containsKey(eventType);
	}

	public boolean trigger(String eventType, String unparsedParams, ActionResultHandler handler){
		ActionExecutor executor = eventExecutorMap.get(eventType);

		if(executor != null){
			return executor.trigger(eventType, unparsedParams, handler);
		}

		// Returns false only when no executor is registered for the event; otherwise the
		// executor's own result is passed back.
		return false;
	}
}
