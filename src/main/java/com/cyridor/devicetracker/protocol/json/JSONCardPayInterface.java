/*
 * Declares the payment service's method catalogue and its error codes. Method constants pair a
 * wire name with GET or POST. getFromName resolves a name through sNameMap only after initNameMap
 * has filled it, and returns null otherwise.
 */
package com.cyridor.devicetracker.protocol.json;

import java.util.HashMap;

public interface JSONCardPayInterface
{
	public static final String SERVICE_NAME = "payment";

	static public enum Method
	{
		GET_REGISTERED_CARD("getregisteredcard", JSONMethodType.GET),
		GET_PAYMENT_STATE("payment-state", JSONMethodType.GET),
		GET_PAYMENT_REQUEST("payment-request", JSONMethodType.GET),
		GET_PAYMENT_RECEIPT("payment-receipt", JSONMethodType.GET),
		GET_PAYMENT_HISTORY("payment-history", JSONMethodType.GET),
		GET_PROCESSOR_DATA("processor-data", JSONMethodType.GET),
		GET_PUBLIC_KEY("public-key", JSONMethodType.GET),
		POST_ACCEPT_PAYMENT("accept-payment", JSONMethodType.POST),
		POST_DENY_PAYMENT("deny-payment", JSONMethodType.POST),
		POST_REGISTER_CARD("registercard", JSONMethodType.POST),
		POST_UNREGISTER_CARD("unregistercard", JSONMethodType.POST),
		POST_MAKE_PAYMENT_REQUEST("makepaymentrequest", JSONMethodType.POST),
		POST_TRANSBANK_INIT_CARD_REGISTRATION("transbank-init-card-registration", JSONMethodType.POST),	//Begin a card registration transaction with transbank
		GET_TRANSBANK_CARD_REGISTRATION("transbank-card-registration", JSONMethodType.GET);								//Get card registration data from transbank

			public final String name;
			public final JSONMethodType type;

		/**
		 * A shared, mutable static map, filled by iterating values() so that every constant is
		 * reachable by its wire name.
		 */
		static public HashMap<String, Method> sNameMap = new HashMap<>();

		static public Method getFromName(String name){
			return sNameMap.get(name);

		}

		static public void initNameMap()
		{
			for (Method method: Method.values()){
				sNameMap.put(method.name, method);
			}
		}


		/**
		 * Enum constructors are implicitly private, so the constants are the only instances.
		 */
		Method(String methodName, JSONMethodType methodType)
		{
			name = methodName;
			type = methodType;
		}
	}

	/**
	 * As a member of an interface, this class is implicitly public and static even without those
	 * modifiers.
	 */
	static class Error
	{
		/**
		 * Covers bits 20 to 27, a narrower band than a mask starting at bit 16; for example,
		 * 0x00600000 & PAYMENT_MASK keeps CARD_DENIED_BY_BANK intact.
		 */
		public static final int PAYMENT_MASK = 		0x0FF00000;
		public static final int USER_NOT_FOUND = 	0x00100000;
		public static final int PAYMENT_OBJECT_ERROR = 0x00200000;								// The payment object is invalid
		public static final int CARD_DENIED_BY_GATEWAY = 0x00400000;
		public static final int CARD_BLACKLISTED =  0x00300000;
		public static final int IP_BLACKLISTED = 		0x00500000;
		public static final int CARD_DENIED_BY_BANK = 0x00600000;
		public static final int GATEWAY_ERROR = 0x00100000; // Error with our gateway

	}
}
