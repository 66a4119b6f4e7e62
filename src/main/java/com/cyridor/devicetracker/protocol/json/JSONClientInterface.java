/*
 * Declares the client service's API version, method catalogue and error codes. Each Method
 * constant carries its wire name and a GET or POST type. initNameMap must run before getFromName,
 * which looks names up in sNameMap and yields null for names not in the table. The error constants
 * share a mask over bits 16 to 27.
 */
package com.cyridor.devicetracker.protocol.json;

import java.util.HashMap;

public interface JSONClientInterface
{
	public static final int API_VERSION = 3;
	public static final String SERVICE_NAME = "client";

	public static enum Method
	{
		GET_USERNAME("username", JSONMethodType.GET),
		GET_FAVORITES("favorites", JSONMethodType.GET),
		GET_PROFILE("profile", JSONMethodType.GET),
		GET_NOTIFICATIONS("notifies", JSONMethodType.GET),
		GET_VOUCHERS("vouchers", JSONMethodType.GET),
		GET_FACEBOOK_CLIENT_STUB("facebook_client_stub", JSONMethodType.GET),
		GET_JWT("jwt", JSONMethodType.GET),
		GET_ACCOUNT_INVITE_INFO("account-invite-info", JSONMethodType.GET),

		POST_LOGIN("login", JSONMethodType.POST),
		POST_LOGOUT("logout", JSONMethodType.POST),
		POST_REGISTER("register", JSONMethodType.POST),
		POST_UPDATEPROFILE("updateprofile", JSONMethodType.POST),
		POST_REQUESTSMSCODE("requestsmscode", JSONMethodType.POST),
		POST_VERYPHONE("verifyphone", JSONMethodType.POST),
		POST_SETFAVORITES("setfavorites", JSONMethodType.POST),
		POST_LINKACCOUNT("linkaccount", JSONMethodType.POST),
		POST_CLAIMVOUCHER("claim_voucher", JSONMethodType.POST),
		POST_LOGIN_FACEBOOK("facebooklogin", JSONMethodType.POST),
		POST_LINK_FACEBOOK("facebook_link", JSONMethodType.POST),
		POST_REQUESTPWDRESETCODE("requestpwdresetcode", JSONMethodType.POST),
		POST_REQUESTACTIVATIONCODE("requestactivationcode", JSONMethodType.POST),
		POST_MODIFYPWDWITHTOKEN("modifypwdwithtoken", JSONMethodType.POST),
		POST_MODIFYPASSWORD("modifypassword", JSONMethodType.POST),
		POST_SEND_REFERRAL("send_referral", JSONMethodType.POST);

			public final String name;
			public final JSONMethodType type;

		static public HashMap<String, Method> sNameMap = new HashMap<>();

		/**
		 * Matches the wire name exactly and case-sensitively: for example, "login" gives
		 * POST_LOGIN but "Login" gives null.
		 */
		static public Method getFromName(String name){
			return sNameMap.get(name);

		}

		static public void initNameMap()
		{
			// Iterates values(), so each constant, including any added to the list above, is
			// registered without edits here.
			for (Method method: Method.values()){
				sNameMap.put(method.name, method);
			}
		}


		Method(String methodName, JSONMethodType methodType)
		{
			name = methodName;
			type = methodType;
		}
	}

	public static class Error
	{
		/**
		 * code & MASK keeps the code part; for example, 0x00220000 & 0x0FFF0000 stays 0x00220000,
		 * which is INVALID_PASSWORD.
		 */
		public final static int MASK = 				0x0FFF0000;
		public final static int WRONG_API_VERSION = 	0x00010000;
		public final static int USER_EXISTS = 		0x00020000;
		public final static int WRONG_PASSWORD = 		0x00030000;
		/**
		 * Field validation codes form their own 0x002x0000 run, separate from the account codes
		 * 0x00010000 to 0x00030000.
		 */
		public final static int INVALID_EMAIL = 		0x00210000;
		public final static int INVALID_PASSWORD =	0x00220000;
		public final static int INVALID_FIRSTNAME =	0x00230000;
		public final static int INVALID_LASTNAME =    0x00240000;
		/**
		 * Account invite codes start a further 0x003x0000 run.
		 */
		public final static int ACCOUNTINVITE_EXPIRED = 0x00310000;  		// The account invite has expired.
	}
}
