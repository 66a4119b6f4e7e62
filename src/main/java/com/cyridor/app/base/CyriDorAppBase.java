/*
 * The application object that builds the app-wide managers in onCreate and hands them out through
 * getters. onCreate sets up debugging and network error messages, then loads the branding config.
 * It copies the config's values and a set of resource flags into the static
 * CyriDorBrandingSettings and CyriDorAppSettings. It then builds the location tracker and the
 * session, booking, provider and other managers, adds a device-info cookie to the shared HTTP
 * client and sets its timeouts. The activity lifecycle callbacks update static counters that back
 * isAppVisible and isAppInForeground.
 */
package com.cyridor.app.base;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cyridor.app.R;
import com.cyridor.app.activity.util.CountryUtils;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.activity.util.TimeFormatterResourceProxy;
import com.cyridor.app.geo.JwtSuppliedMapsProxyGeocoder;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.DebuggingManager;
import com.cyridor.app.managers.FavoritesManager;
import com.cyridor.app.managers.GcmManager;
import com.cyridor.app.managers.InterfaceManager;
import com.cyridor.app.managers.LiveManager;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.app.managers.RecentManager;
import com.cyridor.datatypes.Globals;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.protocol.json.JSONBookerInterface;
import com.cyridor.devicetracker.protocol.json.JSONCardPayInterface;
import com.cyridor.devicetracker.protocol.json.JSONClientInterface;
import com.cyridor.devicetracker.protocol.json.JSONLiveInterface;
import com.cyridor.geo.DistanceFormatter;
import com.cyridor.geo.LocationTracker;
import com.cyridor.geo.MapsProxyGeocoder;
import com.cyridor.geo.OldLocationTracker;
import com.cyridor.services.AsyncSender;
import com.cyridor.services.ServiceSetup;
import com.cyridor.services.SettingService;
import com.cyridor.social.Social;
import com.cyridor.util.TimeFormatter;
import com.cyridor.web.DefaultNetErrorManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Timer;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CyriDorAppBase extends MultiDexApplication implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Counts activities between onActivityResumed and onActivityPaused. It is static so
	 * isAppInForeground works without an instance, and it only changes when these callbacks are
	 * delivered.
	 */
	private static int foregroundActivityCount = 0;
	/**
	 * Counts activities between onActivityStarted and onActivityStopped, a wider window than
	 * resumed/paused, so the app can be visible while not in the foreground.
	 */
	private static int visibleActivityCount = 0;

	private DefaultNetErrorManager mNetErrorManager;

	private Globals mGlobals;
	private LocationTracker mLocationTracker;
	private ClientSessionManager mClientSessionManager;
	private PaymentMethodManager mPaymentMethodManager;
	private ProviderManager mProviderManager;
	private BookingManager mBookingManager;
	private LiveManager mLiveManager;
	private BookerManager mBookerManager;
	private DebuggingManager mDebuggingManager;
	private FavoritesManager mFavoritesManager;
	private RecentManager mRecentManager;
	private InterfaceManager mInterfaceManager;
	private PaymentManager mPaymentManager;
	private GcmManager mGcmManager;
	private JwtSuppliedMapsProxyGeocoder jwtGeocoder;
	private BrandingManager mBrandingManager;

	public static boolean isAppInForeground()
	{
		return foregroundActivityCount > 0;
	}

	/**
	 *
	 * @return whether any activity of this app is visible
	 */
	public static boolean isAppVisible() { return visibleActivityCount > 0; }

	Timer mTimer = new Timer();

	public CyriDorAppBase()
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created first because BrandingManager is registered as its listener below and
		// loadSavedSettings runs after the branded values are set.
		mDebuggingManager = new DebuggingManager(this);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// The protocol method name maps are filled before any manager that sends requests is
		// created.
		JSONClientInterface.Method.initNameMap();
		JSONLiveInterface.Method.initNameMap();
		JSONBookerInterface.Method.initNameMap();
		JSONCardPayInterface.Method.initNameMap();
		CountryUtils.init();
		TextResUtils.init();

		mNetErrorManager = new DefaultNetErrorManager(this, new DefaultNetErrorManager.ResourceProxy() {
			@Override
			public String getString(DefaultNetErrorManager.ResourceProxy.StringId id) {
				// An id without a case leaves this empty string as the result.
				String str = "";
				switch(id) {
					case nologin:
						str = getResources().getString(R.string._net_error_nologin);
						break;
					case nopermission:
						str = getResources().getString(R.string._net_error_nopermission);
						break;
					case networkerror:
						str = getResources().getString(R.string._net_error_networkerror);
						break;
				}
				return str;
			}
		});

		// CyriDorAppSettings.appId is read here before it is set from the branding config
		// further down.
		mBrandingManager = new BrandingManager(this, new SettingService(mNetErrorManager, CyriDorAppSettings.appId));
		// Lets the branding client rebuild its base URL when the debugging settings change.
		mDebuggingManager.addListener(mBrandingManager);
		CyriDorBrandingSettings.backgroundColor = mBrandingManager.settings.ui.background;
		CyriDorBrandingSettings.backgroundDarkColor = mBrandingManager.settings.ui.background_dark;
		String[] strSignalColors = mBrandingManager.settings.ui.signal.colors;
		// Signal colors are only taken when at least two are given. A single entry leaves both
		// defaults untouched, and extra entries are ignored.
		if( strSignalColors != null && 2 <= strSignalColors.length )
		{
			CyriDorBrandingSettings.signal_color1 = strSignalColors[0];
			CyriDorBrandingSettings.signal_color2 = strSignalColors[1];
		}
		String[] strSignalText = mBrandingManager.settings.ui.signal.texts;
		// Needs three texts; with fewer, all three signal texts keep their defaults.
		if( strSignalText != null && 3 <= strSignalText.length ) {
			CyriDorBrandingSettings.signal1 = strSignalText[0];
			CyriDorBrandingSettings.signal2 = strSignalText[1];
			CyriDorBrandingSettings.signal3 = strSignalText[2];
		}
		CyriDorBrandingSettings.textTitleColor = mBrandingManager.settings.ui.text_title;

		CyriDorBrandingSettings.formatDayOfMonth = mBrandingManager.settings.formats.day_of_month;

		TimeFormatter.init(new TimeFormatterResourceProxy(getResources()));
		TimeFormatter.setupDateAndTime(mBrandingManager.settings.formats.full_date, mBrandingManager.settings.formats.full_time);

		DistanceFormatter.setBaseUnitSystem(mBrandingManager.settings.formats.unitsystem);

		// The company id comes from build resources, not the branding config. isBranded is true
		// only for ids above zero, so 0 means unbranded.
		CyriDorAppSettings.brandedCompanyId = getResources().getInteger(R.integer.brand_companyid);
		CyriDorAppSettings.brandedProviderIdx = mBrandingManager.settings.provideridx;
		CyriDorAppSettings.isBranded = (CyriDorAppSettings.brandedCompanyId>0);
		// A config without an id leaves appId as an empty string rather than null.
		CyriDorAppSettings.appId = mBrandingManager.passengerApp.id != null ? mBrandingManager.passengerApp.id : "";
		CyriDorAppSettings.areVehiclesHailable = mBrandingManager.settings.hail_enabled;
		CyriDorAppSettings.canSetDestination = mBrandingManager.settings.set_destination_enabled;
		CyriDorAppSettings.doesRequireDestination = mBrandingManager.settings.require_destination;
		CyriDorAppSettings.isVerificationRequired = getResources().getBoolean(R.bool.brand_verification_required);
		CyriDorAppSettings.requireOpenSession = mBrandingManager.settings.require_open_session;
		CyriDorAppSettings.isAsapDisabled = mBrandingManager.settings.asap_disabled;
		CyriDorAppSettings.socialSharingEnabled = mBrandingManager.settings.social_sharing_enabled;
		CyriDorAppSettings.driverPicturesEnabled = mBrandingManager.settings.driver_pictures_enabled;
		// Driver rating has no setting of its own and follows the driver pictures flag.
		CyriDorAppSettings.rateDriverEnabled = CyriDorAppSettings.driverPicturesEnabled;
		CyriDorAppSettings.driverAvatarBaseURL = getResources().getString(R.string.driver_avatar_URL_base);

		CyriDorAppSettings.accountBookingDisable = getResources().getBoolean(R.bool.brand_account_booking_disallow);
		CyriDorAppSettings.accountBookingDisablePersonal = mBrandingManager.settings.account_booking_forced;
		CyriDorAppSettings.accountBookingFilterByBrandCompanyId = mBrandingManager.settings.account_booking_filter_by_companyid;
		CyriDorAppSettings.accountBookingDisableDirect = getResources().getBoolean(R.bool.brand_account_booking_disable_direct);
		CyriDorAppSettings.accountBookingDisableBilled = getResources().getBoolean(R.bool.brand_account_booking_disable_billed);

		CyriDorAppSettings.cardPaymentsEnabled = getResources().getBoolean(R.bool.brand_card_payments_enabled);
		CyriDorAppSettings.hidePriceBeforeBooking = mBrandingManager.settings.hide_price_before_booking;
		CyriDorAppSettings.driverFullLastName = getResources().getBoolean(R.bool.brand_driver_full_last_name);
		// Saved debug settings go over the values above, and those become the ones a reset restores.
		mDebuggingManager.loadSavedSettings();

		// Checked after loadSavedSettings, so a saved debug value of socialSharingEnabled decides
		// whether the networks are set up.
		if( CyriDorAppSettings.socialSharingEnabled )
			Social.initSocialNetworks();

		mGlobals = new Globals(this);
		Coords defaultCoords = null;
		try {defaultCoords = mBrandingManager.settings.map_center;}
		catch( NumberFormatException e ) {
			Log.e(getClass().getSimpleName(), "Can't load default location coordinates from resources.", e);
		}
		// defaultCoords is the branding config's map center as read, or null if the config holds
		// none.
		mLocationTracker = new OldLocationTracker(this, defaultCoords);


		// The construction order follows dependencies. BookingManager needs the session manager
		// and is passed into ProviderManager, which then reports provider and vehicle type changes
		// to it. BookerManager needs LiveManager and the location tracker.
		mClientSessionManager = new ClientSessionManager(this);
		mPaymentMethodManager = new PaymentMethodManager(this);
		mBookingManager = new BookingManager(this, mClientSessionManager, mNetErrorManager);
		mProviderManager = new ProviderManager(this, mBookingManager, mClientSessionManager, mLocationTracker);
		mProviderManager.addProviderListener(mBookingManager);
		mProviderManager.addVehicleTypeListener(mBookingManager);
		mPaymentMethodManager.addListener(mBookingManager);
		mLiveManager = new LiveManager(this);
		mBookerManager = new BookerManager(this, mClientSessionManager, mNetErrorManager, mLiveManager, mLocationTracker);

		mFavoritesManager = new FavoritesManager(this);
		mRecentManager = new RecentManager(this);
		mInterfaceManager = new InterfaceManager();
		mPaymentManager = new PaymentManager(this);
		mGcmManager = new GcmManager(this);

		try
		{
			// Device info for the server: pf and v are fixed at 1, tk is the device token, mdl is
			// the model when known, and sdk is the API level as a string. The JSON is URL-encoded
			// so it is a valid cookie value.
			JSONObject minf = new JSONObject();
			minf.put("pf", 1);
			minf.put("tk", mClientSessionManager.getDeviceToken());
			minf.put("v", 1);
			if( Build.MODEL != null )
				minf.put("mdl", Build.MODEL);
			minf.put("sdk", Integer.toString(Build.VERSION.SDK_INT));
			BasicClientCookie minf_cookie = new BasicClientCookie("minf", URLEncoder.encode(minf.toString(), "UTF-8"));
			minf_cookie.setDomain(ServiceSetup.SERVER_DOMAIN);
			minf_cookie.setPath("/");
			// 1000 * 60 * 60 * 10 is 36,000,000 ms, ten hours from now, and the product fits in an
			// int.
			Date expires = new Date(new Date().getTime() + 1000 * 60 * 60 * 10);
			minf_cookie.setExpiryDate(expires);
			// Stored in the shared client's cookie store, so requests to SERVER_DOMAIN under path
			// / send it until it expires.
			AsyncSender.httpClient.getCookieStore().addCookie(minf_cookie);
		} catch( JSONException e )
		{
			Log.e(getClass().getSimpleName(), "JSONException", e);
		} catch( UnsupportedEncodingException e )
		{
			Log.e(getClass().getSimpleName(), "UnsupportedEncodingException", e);
		}

		BasicHttpParams params = new BasicHttpParams();
		// Opening a connection may take up to 10 s and each wait for data up to 15 s.
		HttpConnectionParams.setConnectionTimeout(params, 10_000);
		HttpConnectionParams.setSoTimeout(params, 15_000);
		AsyncSender.httpClient.setParams(params);

		// Built last because it needs the JWT provider from the session manager. The raw geocoder
		// is then pointed at MAPS_PROXY_URL.
		jwtGeocoder = new JwtSuppliedMapsProxyGeocoder(mClientSessionManager.getJWTProvider(), new MapsProxyGeocoder());
		jwtGeocoder.getRawGeocoder().setMapsProxyAddress(ServiceSetup.MAPS_PROXY_URL);
	}

	public PaymentManager getPaymentManager() {
		return mPaymentManager;
	}

	public RecentManager getRecentManager() {
		return mRecentManager;
	}

	public FavoritesManager getFavoritesManager() {
		return mFavoritesManager;
	}

	public LiveManager getLiveManager()
	{
		return mLiveManager;
	}

	public BookerManager getBookerManager()
	{
		return mBookerManager;
	}

	public InterfaceManager getInterfaceManager()
	{
		return mInterfaceManager;
	}

	public ProviderManager getProviderManager()
	{
		return mProviderManager;
	}

	public Globals getGlobals()
	{
		return mGlobals;
	}

	public BookingManager getBookingManager()
	{
		return mBookingManager;
	}

	public BrandingManager getBrandingManager() { return mBrandingManager; }

	public LocationTracker getLocationTracker()
	{
		return mLocationTracker;
	}

	public ClientSessionManager getClientSessionManager()
	{
		return mClientSessionManager;
	}

	public PaymentMethodManager getPaymentMethodManager()
	{
		return mPaymentMethodManager;
	}

	/**
	 * These setters replace managers built in onCreate. Callers that already fetched the old
	 * instance keep using it.
	 */
	public void setPaymentManager(PaymentManager in){mPaymentManager = in;}
	public void setmFavoritesManager(FavoritesManager mFavoritesManager) {
		this.mFavoritesManager = mFavoritesManager;
	}
	public GcmManager getGcmManager() {
		return mGcmManager;
	}

	public void setmGcmManager(GcmManager mGcmManager) {
		this.mGcmManager = mGcmManager;
	}
	@Override
	public void onActivityCreated(final Activity activity, Bundle bundle)
	{

	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		// During a switch the new activity starts before the old one stops, so this briefly counts
		// both.
		visibleActivityCount++;
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		foregroundActivityCount++;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		foregroundActivityCount--;
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		visibleActivityCount--;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{

	}


	public JwtSuppliedMapsProxyGeocoder getGeocoder() {
		return jwtGeocoder;
	}

	public DebuggingManager getDebuggingManager()
	{
		return mDebuggingManager;
	}

	public DefaultNetErrorManager getNetErrorManager() {
		return mNetErrorManager;
	}
}
