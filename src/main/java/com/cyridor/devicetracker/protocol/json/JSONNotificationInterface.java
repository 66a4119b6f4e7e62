/*
 * Defines the platforms and action strings of the "gcm" notification service. Each enum has its
 * own static name map, which its initNameMap must fill before getPlatform or getAction return
 * anything but null.
 */
package com.cyridor.devicetracker.protocol.json;

import java.util.HashMap;

public interface JSONNotificationInterface
{
	final static String			SERVICE_NAME = "gcm";
	
	enum Platform
	{	
		ANDROID	("android"),
		IPHONE	("iphone")
		;
		
		public final String		name;
		
		Platform(String name)
		{
			this.name = name;
		}
		
		public static HashMap<String, Platform> sNameMap = new HashMap<String, Platform>();

		public static Platform getPlatform(String name)
		{
			return sNameMap.get(name);
		}

		public static void initNameMap()
		{
			for (Platform platform : Platform.values())
			{
				sNameMap.put(platform.name, platform);
			}
		}
			
	}
	
	enum Action
	{	
		CARDPAY_REQUEST			("cardpay_request"),
		CARDPAY_STATE_UPDATE	("cardpay_state_update"),
		MESSAGE					("message"),
		/**
		 * Lookups are case-sensitive: getAction("JOB_UPDATED") finds this constant, but
		 * "job_updated" returns null, unlike the lowercase strings above.
		 */
		JOB_UPDATE				("JOB_UPDATED"),
		VERIFY_REQUEST			("VERIFY_REQUEST"),
		VERIFY_UPDATE			("VERIFY_UPDATE");
		;
				
		
		public final String		name;
		
		Action(String name)
		{
			this.name = name;
		}
		
		public static HashMap<String, Action> sNameMap = new HashMap<String, Action>();

		public static Action getAction(String name)
		{
			return sNameMap.get(name);
		}

		public static void initNameMap()
		{
			for (Action action : Action.values())
			{
				sNameMap.put(action.name, action);
			}
		}
			
	}
}
