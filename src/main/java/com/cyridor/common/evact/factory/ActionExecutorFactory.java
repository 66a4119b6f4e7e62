/*
 * Registry of executor creators keyed by action type. createExecutor hands the raw data string to
 * the registered creator and returns null for an unknown type. Registering a type again replaces
 * the earlier creator.
 */
package com.cyridor.common.evact.factory;

import com.cyridor.common.evact.executor.ActionExecutor;

import java.util.HashMap;

public class ActionExecutorFactory {

	HashMap<String,Creator> creators = new HashMap<>();
	
	public ActionExecutor createExecutor(String type, String data){
		Creator creator = creators.get(type);
		if(creator != null){
			return creator.createExecutor(data);
		}
		return null;
	}
	
	public void registerCreator(String type, Creator creator){
		creators.put(type, creator);
	}
	
	public interface Creator {
		public ActionExecutor createExecutor(String data);
	}
}
