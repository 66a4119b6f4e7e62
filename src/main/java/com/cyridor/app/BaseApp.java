/*
 * Application setup starts from built-in server defaults. It replaces them with a JSON settings
 * file on external storage when that file can be read and parsed. It then copies the result into
 * ServiceSetup's static fields before the base application starts, and finally enables Crashlytics
 * crash reporting.
 */
package com.cyridor.app;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cyridor.app.base.ServerSettings;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.util.FileUtils;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.services.ServiceSetup;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApp extends CyriDorAppBase {
    private static final String SERVER_URL = "live.cabservice.example";
    private static final int SERVER_PORT = 443;

    public static final String SERVER_SETTINGS_FILE = "server_settings.json";

    public void onCreate() {

        // Unknown keys in the settings file are ignored instead of failing the mapping.
        JSONMapper.getMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        ServerSettings serverSettings = new ServerSettings(SERVER_URL, SERVER_PORT);

        String json = null;

        // A read or JSON parse failure is printed and leaves the defaults in place; the log line
        // runs only after a successful parse.
        try {
            json = FileUtils.readFile(Environment.getExternalStorageDirectory() + "/tcsettings/" + SERVER_SETTINGS_FILE);
            JSONObject jo = new JSONObject(json);
            serverSettings = JSONMapper.fromJSON(jo, ServerSettings.class);
            Log.i("BaseApp", "Loaded settings from json: " + json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        ServiceSetup.setup(serverSettings.url, serverSettings.port, serverSettings.protocol);
        ServiceSetup.MAPS_PROXY_URL = serverSettings.maps_proxy;
        ServiceSetup.ROUTING_URL = serverSettings.routing;
        ServiceSetup.BRAND_ASSETS_URL = serverSettings.brand_assets;

        // The application registers itself for activity lifecycle callbacks, so its base class
        // must implement that interface.
        this.registerActivityLifecycleCallbacks(this);

        super.onCreate();

        // driver_avatars is applied only when set, and after super.onCreate, so a missing key
        // keeps the existing base URL.
        if (serverSettings.driver_avatars != null)
            CyriDorAppSettings.driverAvatarBaseURL = serverSettings.driver_avatars;

        Fabric.with(this, new Crashlytics());
    }

}
