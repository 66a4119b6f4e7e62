/*
 * Lists the "user" service's method strings with their GET or POST type and the numeric error
 * codes it can report. Method resolves a wire string to a constant through a static map, which is
 * empty, and so answers null, until initNameMap fills it. Every error code sits in bits 16 to 27,
 * the field selected by MASK, so a code combined with other bits is recovered with a bitwise AND.
 */
package com.cyridor.devicetracker.protocol.json;

import java.util.HashMap;

public interface JSONUserInterface
{
	public static final	String		SERVICE_NAME = "user";
	
	public static final int 		API_VERSION = 2;

	enum Method
	{
		GET_MYUSERINFO				("myuserinfo",				JSONMethodType.GET),
		GET_MYCOMPANYINFO			("mycompanyinfo", 			JSONMethodType.GET),
		GET_MYDRIVERINFO			("mydriverinfo",			JSONMethodType.GET),
		GET_SERVERSTATUS			("serverstatus",			JSONMethodType.GET),
		GET_SHIFTSTARTINFO			("shiftstartinfo", 			JSONMethodType.GET),
		GET_PERMITS					("permits",					JSONMethodType.GET),
		GET_JWT						("jwt",						JSONMethodType.GET),
		GET_BANK_ACCOUNT			("bank_account",			JSONMethodType.GET),
		GET_BANK_ACCOUNT_TRANSACTIONS("bank_account_transactions", JSONMethodType.GET),
		
		POST_DEVICELOGIN			("devicelogin", 			JSONMethodType.POST),
		POST_DISPATCHLOGIN			("dispatchlogin",			JSONMethodType.POST),
		POST_DRIVERSETUP			("driversetup", 			JSONMethodType.POST),
		POST_DRIVERSIGNUP			("driversignup",			JSONMethodType.POST),
		POST_LOGOUT					("logout", 					JSONMethodType.POST),
		POST_UPDATEROLES			("updateroles", 			JSONMethodType.POST),
		POST_DRIVER_OPTIONS			("driver_options", 			JSONMethodType.POST),
		POST_PERMIT					("permit",					JSONMethodType.POST),
		POST_REPORTEMAILREQUEST		("email_report",			JSONMethodType.POST),
		POST_PING					("ping",					JSONMethodType.POST),
		;
	
		public final String					name;
		public final JSONMethodType			type;
		
		Method(String name,JSONMethodType _type)
		{
			this.name = name;
			this.type = _type;
		}
		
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
	

	final static class Error
	{
		/**
		 * A value such as 0x00030005 masked with 0x0fff0000 gives 0x00030000, which equals
		 * WRONG_PASSWORD; the low 16 bits are ignored.
		 */
		public final static int	MASK						= 0x0fff0000;
		
		
		/**
		 * The codes are not in numeric order: 0x0001 follows 0x0002 in the source, and the 0x002x
		 * group and 0x00D1 leave gaps, so compare against these constants rather than by range.
		 */
		public final static int USER_EXISTS = 				0x00020000;
		public final static int WRONG_API_VERSION= 			0x00010000;
		public final static int WRONG_PASSWORD = 			0x00030000;
		public final static int INVALID_EMAIL = 			0x00210000;
		public final static int INVALID_PASSWORD = 			0x00220000;
		public final static int INVALID_FIRSTNAME = 		0x00230000;
		public final static int INVALID_LASTNAME = 			0x00240000;
		public final static int COMPANY_DISABLED = 			0x00250000;
		public static final int INVALID_VOUCHER_CODE = 		0x00D10000;
	}
}
