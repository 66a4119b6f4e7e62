/*
 * Declares the booker service's method catalogue and its error codes. Each Method constant pairs
 * the wire name a request uses with its GET or POST type. initNameMap fills sNameMap so that
 * getFromName can turn a received name back into a constant, returning null for unknown names or
 * before the map is filled.
 */
package com.cyridor.devicetracker.protocol.json;

import java.util.HashMap;

public interface JSONBookerInterface
{
	String SERVICE_NAME = "booker";

	public static enum Method
	{
		GET_ASSIGNEDVEHICLEINFOS("assignedvinfos", JSONMethodType.GET),
		GET_JOBVEHICLE("jobvehicle", JSONMethodType.GET),
		GET_OPENJOBS("openjobs", JSONMethodType.GET),
		GET_OPENJOBTIMES("openjobtimes", JSONMethodType.GET),
		GET_ACTIVEJOBSTATES("actjobstates", JSONMethodType.GET),
		GET_PENDINGJOB("pendingjob", JSONMethodType.GET),
		GET_JOB("job", JSONMethodType.GET),
		GET_JOBRATING("jobrating", JSONMethodType.GET),
		GET_CLOSEDJOBS("closedjobs", JSONMethodType.GET),
		GET_JOB_DRIVER("job_driver", JSONMethodType.GET),
		GET_DRIVER_AVATAR("driver_avatar", JSONMethodType.GET),
		GET_FARE_RECEIPT("fare_receipt", JSONMethodType.GET),
		GET_VALIDATE_PAYMENT_INSTRUCTION("validate_pay_instruction", JSONMethodType.GET),
		GET_JOB_TRACKER_TOKEN("job-tracker-token", JSONMethodType.GET),
		GET_COMPANY_INFO("company-info", JSONMethodType.GET),

		POST_ADDJOB("addjob", JSONMethodType.POST),
		POST_CANCELJOB("canceljob", JSONMethodType.POST),
		POST_CANCELOFFER("canceloffer", JSONMethodType.POST),
		POST_OFFERJOB("offerjob", JSONMethodType.POST),
		POST_SETJOBRATING("setjobrating", JSONMethodType.POST),
		POST_EMAIL_RECEIPT("email-receipt", JSONMethodType.POST);

			public final String name;
			public final JSONMethodType type;

		static public HashMap<String, Method> sNameMap = new HashMap<>();

		static public Method getFromName(String name){
			return sNameMap.get(name);

		}

		static public void initNameMap()
		{
			// put overwrites a repeated key, so constants must keep distinct wire names or the
			// later one wins.
			for (Method method: Method.values()){
				sNameMap.put(method.name, method);
			}
		}


		/**
		 * Enum constructors are implicitly private, so the constants above are the only instances.
		 */
		private Method(String methodName, JSONMethodType methodType)
		{
			name = methodName;
			type = methodType;
		}

	}

	public static class Error
	{
		/**
		 * Codes occupy bits 16 to 27, and masking isolates them: for example, 0x00040005 & MASK
		 * gives 0x00040000, which is TOO_SHORT_NOTICE.
		 */
		public final static int MASK = 	0x0FFF0000;
		public final static int INCOMPLETE_JOB = 			0x00010000;
		public final static int MULTIPLE_ACTIVE_JOBS = 	0x00020000;
		public final static int MULTIPLE_ASAP_JOBS = 		0x00030000;
		public final static int TOO_SHORT_NOTICE = 			0x00040000;
		public final static int TOO_LONG_NOTICE = 			0x00050000;
		public final static int ROUTE_TOO_LONG = 				0x00060000;
		public final static int NO_AVAILABLE_VEHICLE = 		0x00070000;
		public final static int OUTSIDE_OPERATING_HOURS =  	0x00080000;
		public final static int OUTSIDE_SERVICE_AREA = 		0x00090000;
		/**
		 * The sequence skips 0x000A0000, so no constant here has that value.
		 */
		public final static int TOO_MANY_PASSENGERS = 		0x000B0000;

		/**
		 * Sits in the top nibble of the masked range, apart from the small sequential codes above
		 * it.
		 */
		public final static int INVALID_PICKUPPOINT =			0x0F000000;

	}

}
