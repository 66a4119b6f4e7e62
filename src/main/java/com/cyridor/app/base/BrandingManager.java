/*
 * Loads the passenger app's branding config when constructed and provides a Retrofit client for
 * the brand API. The constructor first tries the copy saved in private storage. If that copy is
 * missing or does not parse, it uses the bundled asset, and as a last resort it reads only the
 * branding settings from a legacy asset. It then asks the server for the app's config and writes
 * the reply back to private storage, so a fetched config is used from the next construction on,
 * not in the current run.
 */
package com.cyridor.app.base;

import android.content.Context;

import com.cyridor.app.managers.DebuggingManager;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.brand.asset.ImageAsset;
import com.cyridor.common.data.brand.passenger.PassengerApp;
import com.cyridor.common.data.vehicle.VehicleDisplayInfoContainer;
import com.cyridor.services.ServiceSetup;
import com.cyridor.services.SettingService;
import com.cyridor.services.converter.Jackson1ConverterFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

public class BrandingManager implements DebuggingManager.Listener
{
	static final Logger logger = LoggerFactory.getLogger(BrandingManager.class);

	private final static String PATH_BRAND_API = "/brand-api/v1/";

	/**
	 * Read from the APK assets. FILE_PATH has the same name but lives in the app's private files
	 * directory, so the two do not overlap.
	 */
	private static final String ASSET_PATH = "app_settings.json";
	private static final String LEGACY_ASSET_PATH = "default_branding_settings.json";

	private static final String FILE_PATH = "app_settings.json";

	/**
	 * Set by the constructor to the latest instance, so getInstance returns null until one is
	 * built.
	 */
	private static BrandingManager instance;

	private BrandService brandService;

	/**
	 * These defaults stay when no config parses. After the legacy fallback, passengerApp is still
	 * this empty object while settings comes from the legacy file.
	 */
	public PassengerApp passengerApp = new PassengerApp();
	public PassengerApp.BrandingSettings settings = new PassengerApp.BrandingSettings();
	private Context context;


	public static BrandingManager getInstance()
	{
		return instance;
	}

	public BrandingManager(Context context, SettingService settingService)
	{
		instance = this;
		this.context = context;

		boolean initialized = false;

		// Returns null on first run or any read error, because openFileInput throws when the file
		// is absent.
		String appSettings = stringFromFile(FILE_PATH);
		// The saved copy is parsed once here only as a check, then parsed again below from
		// whichever string was chosen.
		if( appSettings == null || !parsesAsPassengerApp(appSettings) )
			appSettings = stringFromAssets(ASSET_PATH);

		if( appSettings != null )
		{
			try
			{
				passengerApp = CommonJSONMapper.get().readValue(appSettings, PassengerApp.class);
				// settings is taken from the parsed app so that both public fields describe the
				// same config.
				settings = passengerApp.app_config.settings;
				initialized = true;
			}
			catch( IOException e )
			{
				logger.warn("Failed to parse app settings", e);
			}
		}

		// Fall back to the legacy branding settings if no app settings could be loaded
		if( !initialized )
		{
			String legacySettings = stringFromAssets(LEGACY_ASSET_PATH);
			if( legacySettings != null )
			{
				try
				{
					settings = CommonJSONMapper.get().readValue(legacySettings, PassengerApp.BrandingSettings.class);
				}
				catch( IOException e )
				{
					logger.warn("Failed to parse legacy branding settings", e);
				}
			}
		}

		createBrandService();

		// No update request is made when the loaded config has no id.
		String id = passengerApp.id;
		if( id != null )
		{
			brandService.getAppConfig(id).enqueue(new Callback<PassengerApp>()
			{
				@Override
				public void onResponse(Call<PassengerApp> call, Response<PassengerApp> res)
				{
					if( res.isSuccessful() )
					{
						logger.info("Got AppSettings update");
						try
						{
							// The reply is only written to FILE_PATH, not applied to passengerApp
							// or settings, so the constructor picks it up next time. An
							// unsuccessful response is dropped without logging.
							saveFile(FILE_PATH, CommonJSONMapper.get().writerWithDefaultPrettyPrinter().writeValueAsString(res.body()));
						}
						catch( IOException e )
						{
							logger.warn("Failed to store app settings", e);
						}
					}
				}

				@Override
				public void onFailure(Call<PassengerApp> call, Throwable e)
				{
					logger.info("Failed to get passenger app update", e);
				}
			});
		}
	}

	private static boolean parsesAsPassengerApp(String json)
	{
		try
		{
			CommonJSONMapper.get().readValue(json, PassengerApp.class);
			return true;
		}
		catch( IOException e )
		{
			logger.warn("Failed to parse saved app settings", e);
			return false;
		}
	}

	private void createBrandService()
	{
		// Endpoint paths below are relative, so they are appended after PATH_BRAND_API, which ends
		// in a slash.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ServiceSetup.getURL(PATH_BRAND_API))
				.addConverterFactory(Jackson1ConverterFactory.create())
				.build();

		brandService = retrofit.create(BrandService.class);
	}

	public interface BrandService
	{
		@GET("passenger-app/{app_id}/config")
		Call<PassengerApp> getAppConfig(@Path("app_id") String app_id);

		/**
		 * Retrofit resolves a relative resource_id against the base URL and uses an absolute one
		 * as it stands.
		 */
		@GET
		Call<ResponseBody> getResource(@Url String resource_id);

		@GET("vehicle/display-info/{display_id}")
		Call<VehicleDisplayInfoContainer> getDisplayInfo(@Path("display_id") String display_id);
	}

	public BrandService getBrandService()
	{
		return brandService;
	}

	/**
	 * Returns null when the config has no asset under this name. The host is the brand-asset
	 * setting of ServiceSetup, so it does not follow debugging changes.
	 */
	public String getUri(PassengerApp.Asset assetName)
	{
		// Assets are looked up by the enum constant's toString(), which has to match a key in the
		// config's assets map.
		ImageAsset asset = passengerApp.app_config.assets.get(assetName.toString());
		if( asset == null )
			return null;
		// With id "a1" and resource_id "r9" this yields BRAND_ASSETS_URL +
		// "/brand-api/v1/passenger-app/a1/resource/r9".
		return String.format(ServiceSetup.BRAND_ASSETS_URL + "/brand-api/v1/passenger-app/%s/resource/%s", passengerApp.id, asset.resource_id);
	}

	public String getUrlForImageId(String display_id, String resource_id)
	{
		// For example, display_id "12" and resource_id "7" give getURL(PATH_BRAND_API) +
		// "vehicle/display-info/12/resource/7", the getDisplayInfo path plus a resource segment on
		// the same base as brandService.
		return String.format(ServiceSetup.getURL(PATH_BRAND_API) + "vehicle/display-info/" + display_id + "/resource/" + resource_id);
	}


	@Override
	public void onDebuggingUpdate()
	{
		// Rebuilds the client so the base URL is read again from ServiceSetup.getURL. A
		// BrandService fetched earlier through getBrandService keeps its old base URL.
		createBrandService();
	}

	private void saveFile(String filePath, String s)
	{
		FileOutputStream outputStream = null;
		try {
			// MODE_PRIVATE replaces any existing file. Failures are logged and swallowed, and
			// closeQuietly accepts the null stream left when opening fails.
			outputStream = context.openFileOutput(filePath, Context.MODE_PRIVATE);
			IOUtils.write(s, outputStream);
		} catch (IOException ex) {
			logger.warn("Failed to save AppSettings");
		} finally
		{
			IOUtils.closeQuietly(outputStream);
		}
	}

	private String stringFromFile(String filePath)
	{
		FileInputStream inputStream = null;
		try
		{
			inputStream = context.openFileInput(filePath);
			return IOUtils.toString(inputStream, "UTF-8");

		} catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		} finally
		{
			IOUtils.closeQuietly(inputStream);
		}
	}

	private String stringFromAssets(String assetPath)
	{
		InputStream stream = null;
		try
		{
			stream = context.getAssets().open(assetPath);
			return IOUtils.toString(stream, "UTF-8");
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			IOUtils.closeQuietly(stream);
		}
	}

	public void saveSettings()
	{
		try
		{
			// Persists the in-memory config, including changes made through the public fields, so
			// the next construction loads it from FILE_PATH ahead of the bundled asset.
			String str = CommonJSONMapper.get().writerWithDefaultPrettyPrinter().writeValueAsString(passengerApp);
			saveFile(FILE_PATH, str);
		}
		catch( IOException e )
		{
			logger.warn("Failed to save passenger app settings to file", e);
		}
	}
}
