/*
 * Plain data holder for a passenger app's branding configuration: identity fields, an enabled flag
 * and a nested AppConfig that pairs a map of image assets with branding settings for formatting,
 * UI and feature switches. The nested objects are built by field initializers, so a freshly
 * constructed instance has non-null app_config, assets and settings.
 */
package com.cyridor.common.data.brand.passenger;

import com.cyridor.common.data.brand.asset.ImageAsset;
import com.cyridor.common.data.settings.FormatSettings;
import com.cyridor.common.data.settings.UiSettings;
import com.cyridor.devicetracker.datatypes.Coords;

import java.util.HashMap;

public class PassengerApp
{
	/**
	 * Defaults to true, so an app counts as enabled unless this is set to false.
	 */
	public boolean	enabled			= true;

	public String	id;
	public int		company_id;
	public int		timestamp;

	public AppConfig			app_config		= new AppConfig();
	
	/**
	 * Each constant names an image slot and records the Java type used for its content.
	 */
	public enum Asset
	{
		drawer_logo		(ImageAsset.class,true),	
		toolbar_logo	(ImageAsset.class,true),
		;
		public final Class<?>	type;
		public final boolean	scale;

		private Asset(Class<?> type, boolean scaleImageServerSide)
		{
			this.type = type;
			this.scale = true;	
		}
	}

	public static class AppConfig
	{
		public HashMap<String, ImageAsset>	assets		= new HashMap<String, ImageAsset>();
		public BrandingSettings				settings	= new BrandingSettings();
	}
	
	public static class BrandingSettings
	{
		public FormatSettings 	formats		= new FormatSettings();
		public UiSettings 		ui			= new UiSettings();
		public boolean			account_booking_forced, account_booking_filter_by_companyid, require_open_session;
		public boolean			hide_price_before_booking;
		public boolean			require_phone_verification;
		public boolean			rate_driver_enabled;
		public boolean			social_sharing_enabled;
		public boolean			hail_enabled;
		public boolean			set_destination_enabled;
		public boolean			asap_disabled;
		public boolean			requires_when;
		public boolean			driver_pictures_enabled;
		public boolean			require_destination;
		public Coords			map_center;
		public int				provideridx;
	}
}
