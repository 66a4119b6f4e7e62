/*
 * Maps the three method strings of the "live" service to enum constants, all GET, through a static
 * map that getFromName reads and initNameMap fills; lookups return null until that fill has run.
 */
package com.cyridor.devicetracker.protocol.json;

import java.util.HashMap;

public interface JSONLiveInterface
{
	public static final	String		SERVICE_NAME = "live";
	
	enum Method
	{
		GET_VEHICLEINFOS	("vinfos",	JSONMethodType.GET),
		GET_VEHICLELOCATIONS("vlocs",	JSONMethodType.GET),
		GET_STATUS			("status",	JSONMethodType.GET),
		;
	
		public final String					name;
		public final JSONMethodType			type;
		
		Method(String name,JSONMethodType _type)
		{
			this.name = name;
			this.type = _type;
		}
		
		/**
		 * Separate from the dispatch map, so "vinfos" resolves only here.
		 */
		public static HashMap<String, Method> sNameMap = new HashMap<String, Method>();

		public static Method getFromName(String methodName)
		{
			return (Method)sNameMap.get(methodName);
		}

		public static void initNameMap()
		{
			for (Method method : Method.values())
			{
				sNameMap.put(method.name, method);
			}
		}
		
			
	}
}
