/*
 * Names the five ivr-service methods, each mapped to a wire name and a GET or POST type, with a
 * lookup table keyed by wire name.
 */
package com.cyridor.devicetracker.protocol.json;

import java.util.HashMap;
import java.util.Map;

public class IvrBookingOptionsInterface {

	public static final String SERVICE_NAME = "ivr";

	public enum Method {

		GET_SETTINGS("settings", JSONMethodType.GET),
		GET_MENU("menu", JSONMethodType.GET),
		GET_MENU_ACTION("menu_action", JSONMethodType.GET),

		POST_SAVE_SETTINGS("save_settings", JSONMethodType.POST),
		POST_JOB("add_job", JSONMethodType.POST);

		public final String name;
		public final JSONMethodType type;

		private Method(String methodname, JSONMethodType ptype)
		{
			name = methodname;
			type = ptype;
		}

		/**
		 * Stays empty until initNameMap runs, so getFromName returns null before then and for any
		 * unknown name.
		 */
		static public Map<String, Method> sNameMap = new HashMap<>();

		static public Method getFromName(String name)
		{
			return sNameMap.get(name);
		}

		static public void initNameMap() {
			for (Method m : Method.values()) {
				sNameMap.put(m.name, m);
			}
		}

	}

}
