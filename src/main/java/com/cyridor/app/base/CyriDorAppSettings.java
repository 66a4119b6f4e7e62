package com.cyridor.app.base;

/**
 * App-wide switches. CyriDorAppBase.onCreate fills them from resources and the branding config,
 * and DebuggingManager may change the branded company and provider afterwards. The defaults below
 * describe an unbranded app with every optional feature off.
 */
public class CyriDorAppSettings {
	// Branding: a company id above 0 makes the app branded for that company.
	public static boolean isBranded = false;
	public static int brandedCompanyId = 0;
	public static int brandedProviderIdx = 0;
	// Id of the passenger app config; empty when the config carries none.
	public static String appId = "";

	// Driver
	public static String driverAvatarBaseURL = "";
	public static boolean driverPicturesEnabled = false;
	public static boolean rateDriverEnabled = false;
	public static boolean driverFullLastName = false;

	// Session
	public static boolean requireOpenSession = false;
	public static boolean isVerificationRequired = false;

	// Booking
	public static boolean isAsapDisabled = false;
	public static boolean hidePriceBeforeBooking = false;
	public static boolean doesRequireDestination = false;
	public static boolean canSetDestination = false;
	public static boolean areVehiclesHailable = false;

	// Features
	public static boolean cardPaymentsEnabled = false;
	public static boolean socialSharingEnabled = false;

	// Account bookings
	public static boolean accountBookingDisable = false;
	public static boolean accountBookingDisablePersonal = false;
	public static boolean accountBookingDisableDirect = false;
	public static boolean accountBookingDisableBilled = false;
	public static boolean accountBookingFilterByBrandCompanyId = false;
}
