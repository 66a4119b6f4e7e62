/*
 * Defines the integer status codes that operations return, plus helpers to split them apart. A
 * code has two halves: the low 16 bits (MASK) hold general flag bits such as FAILURE, NOLOGIN or
 * TRANSFERERROR, which can be ORed together, and the upper 16 bits hold one specific reason such
 * as _WRONG_PASSWORD. getFlags and getTop separate the halves, isSet tests flag bits, and isOK and
 * isTransportError classify a whole code.
 */
package com.cyridor.devicetracker.datatypes;

public class Result {
	/**
	 * Zero means success only when no bit in either half is set; see isOK.
	 */
	public static final int OK = 0;

	public static final int WRONGVERSION = 0x00000040;

	/**
	 * Codes with a leading underscore sit in the upper 16 bits and should be compared with ==
	 * against getTop, not tested bit by bit, because values such as 0x00030000 share bits with
	 * 0x00010000 and 0x00020000.
	 */
	public static final int _WRONG_API_VERSION = 0x00010000;

	public static final int _USER_EXISTS = 0x00020000;

	public static final int _WRONG_PASSWORD = 0x00030000;

	public static final int _MULTIPLE_ACTIVE_JOBS = 0x00020000;

	public static final int _MULTIPLE_ASAP_JOBS  = 0x00030000;

	public static final int _TOO_SHORT_NOTICE = 0x00040000;
	public static final int _TOO_LONG_NOTICE = 0x00050000;

	public static final int _ROUTE_TOO_LONG = 0x00060000;

	public static final int _TOO_MANY_PASSENGERS = 0x000B0000;
	public static final int _REQUIRED_JOBFIELD_MISSING = 0x000C0000;
	public static final int _REQUIRED_JOBFIELD_INVALID = 0x000D0000;

	public static final int _ACCOUNT_BEFORE_VALID_WINDOW = 0x00110000;
	public static final int _ACCOUNT_AFTER_VALID_WINDOW = 0x00120000;
	public static final int _ACCOUNT_INACTIVE = 0x00130000;

	public static final int _INVALID_EMAIL			= 0x00210000;
	public static final int _INVALID_PASSWORD		= 0x00220000;
	public static final int _INVALID_FIRSTNAME		= 0x00230000;
	public static final int _INVALID_LASTNAME		= 0x00240000;
	public static final int _COMPANY_NAME_UNAVAILABLE = 0x00240000;
	public static final int _WRONG_ACCOUNT_TYPE = 0x00260000;
	public static final int _IP_BLOCKED = 0x00270000;
	public static final int _TOKEN_EXPIRED			= 0x00270000;
	public static final int _COMPANY_DISABLED		= 0x00250000;
	public static final int _INVALID_SMS_CODE = 0x002A0000;
	public static final int _TOO_MANY_SMS_CODES	= 0x00280000;
	public static final int _TOO_MANY_TOTAL_SMS_CODES =	0x00290000;

	public static final int _ACCOUNTINVITE_EXPIRED = 0x00310000;

	public static final int _ACCOUNT_NAME_SHORT = 0x00410000;
	public static final int _ACCOUNT_NAME_LONG = 0x00420000;
	public static final int _ACCOUNT_DUPLICATE = 0x00430000;
	public static final int _ACCOUNT_CNAME_SHORT = 0x00440000;
	public static final int _ACCOUNT_CNAME_LONG = 0x00450000;
	public static final int _ACCOUNT_FNAME_SHORT = 0x00460000;
	public static final int _ACCOUNT_FNAME_LONG = 0x00470000;
	public static final int _ACCOUNT_LNAME_SHORT = 0x00480000;
	public static final int _ACCOUNT_LNAME_LONG = 0x00490000;
	public static final int _ACCOUNT_INVALID_PARENT = 0x004A0000;
	public static final int _ACCOUNT_IS_PARENT = 0x004B0000;
	public static final int _ACCOUNT_SELF_PARENT = 0x004C0000;

    public static final int _CARDPAY_INVALID_AMOUNT = 0x00A10000;
    public static final int _CARDPAY_INVALID_CARD = 0x00A20000;
	public static final int _EMAIL_EXISTS = 0x0f010000;

	public static final int _LATE_PAYMENT = 0x00730000;
	
	public static final int _INCOMPLETE_JOB = 0x00010000;

    public static final int _SESSIONEND_LOGGED_OUT = 0x00910000;
    public static final int _SESSIONEND_NEW_LOGIN = 0x00920000;
    public static final int _SESSIONEND_TIMEOUT = 0x00930000;
    public static final int _SESSIONEND_KICKED = 0x00940000;
	public static final int _RECURRENCE_OVERLOAD = 0x00540000;
	public static final int _UNKNOWN_ACCOUNT = 0x00550000;

	public static final int _NO_AVAILABLE_VEHICLE = 0x00070000;
	public static final int _PHONE_VERIFICATION_REQUIRED = 0x000E0000;
	public static final int _INVALID_ROUTE	= 0x00510000;

	public static final int _INVALID_ACCOUNT	= 0x000a0000;
	public static final int _INVALID_PAYMENT_INSTRUCTION	= 0x00560000;

	public static final int _VEHICLE_OVERUSAGE = 0x00710000;
	public static final int _INSUFFICIENT_FUNDS = 0x00720000;
	public static final int _INVALID_PICKUPPOINT = 0x0F000000;
	public static final int _NOT_ENOUGH_SPACE = 0x00520000;

	public static final int _OUTSIDE_SERVICE_AREA = 0x00090000;
	public static final int _OUTSIDE_OPERATING_HOURS = 0x00080000;

	public static final int _JOBOFFER_EXPIRED = 0x00610000;
	public static final int _USAGE_BLOCK = 0x007A0000;

	public static final int _PHONE_TOO_LONG                       =0x00100000;

	public static final int _FACEBOOK_INVALID_ID                  =0x00c10000;
	public static final int _FACEBOOK_SESSION_EXPIRED             =0x00c20000;
	public static final int _FACEBOOK_WRONG_PASSWORD              =0x00c30000;
	public static final int _FACEBOOK_EMAIL_EXISTS                =0x00c40000;
	public static final int _FACEBOOK_EMAIL_MISMATCH              =0x00c50000;
	public static final int _FACEBOOK_EMAIL_NOT_FOUND             =0x00c60000;

	public static final int _VOUCHER_INVALID_CODE                 =0x00d10000;
	public static final int _VOUCHER_USAGE_EXCEEDED               =0x00d20000;

	public static final int _CALENTRY_EXPIRED                     =0x00e10000;
	public static final int _CALENTRY_ONGOING                     =0x00e20000;

	public static final int _CANT_CHANGE_CLOSED_JOB               =0x01020000;


    public static final int _RESOURCE_NAME_TAKEN                  =0x01010000;

    public static final int _RESOURCE_NOT_FOUND                   =0x01030000;

    public static final int _RESOURCE_EXISTS                      =0x01040000;

    public static final int _RESOURCE_VERSION_ERROR               =0x01050000;

	public static final int _SHIFT_RULE_EARLY = 0x00810000;

    public static final int _FIELD_TOO_SHORT                      =   0x01110000;



	/**
	 * Each of these flags is a single bit in the low 16 bits, so several can be combined in one
	 * code.
	 */
	public static final int INTERNAL_ERROR = 0x00000080;
	public static final int NOPERMISSION = 0x00000004;
	public static final int FAILURE = 0x00000001;
	public static final int SQLEXCEPTION = 0x00000008;
	public static final int NOLOGIN = 0x00000002;
	public static final int DATAEXCEPTION = 0x00000020;
	public static final int NOACTIVATION = 0x00000010;
	public static final int UPSTREAM_ERROR = 0x2000;
	public static final int MALFORMEDREPLY = 0x4000;
	public static final int TRANSFERERROR = 0x8000;
	
	/**
	 * MASK is the mask that getFlags and getTop use.
	 */
	public static final int MASK = 0x0000FFFF;
	
	/**
	 * Keeps only the flag half. For example, FAILURE | _WRONG_PASSWORD is 0x00030001, and getFlags
	 * returns 0x0001.
	 */
	public static int getFlags(int r) {
		return r & MASK;
	}
	
	/**
	 * Clears the flag half and leaves the reason code, so 0x00030001 becomes 0x00030000, which can
	 * then be compared with == against a named reason.
	 */
	public static int getTop(int r) {
		return r & (~MASK);
	}
	
	/**
	 * This is an exact comparison with OK, so a code that carries any flag or any reason counts as
	 * not OK.
	 */
	public static boolean isOK(int r) {
		return r==OK;
	}	
	
	/**
	 * Returns true when r and t share at least one bit. With a single-bit flag as t it tests that
	 * flag; with several bits ORed into t it is true if any one of them is set.
	 */
	public static boolean isSet(int r, int t) {
		return (r&t)!=0;
	}

	/**
	 * Only MALFORMEDREPLY and TRANSFERERROR count here, so 0x2000 (UPSTREAM_ERROR) alone returns
	 * false while 0x6000 returns true.
	 */
	public static boolean isTransportError(int r) {
		return (r & (MALFORMEDREPLY|TRANSFERERROR))!=0;
	}

}
