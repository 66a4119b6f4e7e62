/*
 * Switches the app between its normal server and branding settings and a debug set: toggleOn
 * overwrites the ServiceSetup domain and the branding fields of CyriDorAppSettings, and toggleOff
 * puts back the values captured by the first toggleOn of a debug period. The choice can be kept in
 * private SharedPreferences so that loadSavedSettings reapplies it at a later start. Listeners are
 * told after every switch.
 */
package com.cyridor.app.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.services.ServiceSetup;

import java.util.ArrayList;
import java.util.List;

public class DebuggingManager {

    private boolean debuggingOn;
    private boolean retain;
    private String debugServer;
    /**
     * Values recorded when debugging turns on, meaningful only while debuggingOn is true.
     */
    private String originalDomain;
    private int originalPort;
    private String originalProtocol;
    private boolean originalBranded;
    private int originalCompanyId;
    private int originalProviderIdx;

    private List<Listener> listeners = new ArrayList<Listener>();

    private CyriDorAppBase appBase;

    public DebuggingManager(CyriDorAppBase appBase) {
        this.appBase = appBase;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public String getDebugServer() {
        return debugServer;
    }

    public boolean getRetain() {
        return retain;
    }

    public boolean isDebuggingOn() {
        return debuggingOn;
    }

    /**
     * Applies a saved setup only when a server entry exists; missing cid or pidx fall back to the
     * current branding, and retain is true so the entry stays saved.
     */
    public void loadSavedSettings() {
        SharedPreferences prefs = appBase.getSharedPreferences("com.cyridor.app.managers.DebuggingManager", Context.MODE_PRIVATE);
        if (prefs.contains("server")) {
            toggleOn(prefs.getString("server", ServiceSetup.SERVER_DOMAIN),
                    prefs.getInt("cid", CyriDorAppSettings.brandedCompanyId),
                    prefs.getInt("pidx", CyriDorAppSettings.brandedProviderIdx),
                    true);
        }
    }

    /**
     * Listeners must not be added or removed during the loop, since the iterator would throw.
     */
    public void notifyUpdate() {
        for (Listener listener : listeners)
            listener.onDebuggingUpdate();
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /***
     * Reset all values to the ones recorded when debugging was turned on.
     */
    public void toggleOff() {
        // Does nothing unless debugging is on, so the recorded values are only restored after they
        // were recorded.
        if (!debuggingOn)
            return;
        SharedPreferences prefs = appBase.getSharedPreferences("com.cyridor.app.managers.DebuggingManager", Context.MODE_PRIVATE);
        // Removing the server key is enough to stop loadSavedSettings; stored cid and pidx are
        // then ignored.
        prefs.edit().remove("server").apply();
        debuggingOn = false;
        debugServer = null;
        CyriDorAppSettings.isBranded = originalBranded;
        CyriDorAppSettings.brandedCompanyId = originalCompanyId;
        CyriDorAppSettings.brandedProviderIdx = originalProviderIdx;
        ServiceSetup.setup(originalDomain, originalPort, originalProtocol);
        notifyUpdate();
    }

    /***
     * @param server the debug server domain, or null to keep the original one
     * @param cid    the branded company id; if <=0 branding is turned off
     * @param pidx   the branded provider index
     * @param retain If there should be consequent sessions that will retain this debugging settings.
     */
    public void toggleOn(String server, int cid, int pidx, boolean retain) {
        // A later call while already on keeps the first recorded values, so toggleOff returns to
        // the state from before debugging. Port and protocol always stay the recorded ones; only
        // the domain changes.
        this.retain = retain;
        SharedPreferences prefs = appBase.getSharedPreferences("com.cyridor.app.managers.DebuggingManager", Context.MODE_PRIVATE);
        if (retain) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("server", server);
            editor.putInt("cid", cid);
            editor.putInt("pidx", pidx);
            editor.apply();
        } else {
            prefs.edit().remove("server").apply();
        }
        // Performed only once when debugging is toggle on at a clear state
        if (!debuggingOn) {
            debuggingOn = true;
            originalDomain = ServiceSetup.SERVER_DOMAIN;
            originalPort = ServiceSetup.SERVER_PORT;
            originalProtocol = ServiceSetup.PROTOCOL;
            originalBranded=CyriDorAppSettings.isBranded;
            originalCompanyId=CyriDorAppSettings.brandedCompanyId;
            originalProviderIdx=CyriDorAppSettings.brandedProviderIdx;
        }
        // A cid of 0 sets isBranded false, while cid 5 brands for company 5 with the given pidx.
        CyriDorAppSettings.isBranded=cid>0;
        CyriDorAppSettings.brandedCompanyId=cid;
        CyriDorAppSettings.brandedProviderIdx=pidx;
        if (server!=null)
            ServiceSetup.setup(server, originalPort, originalProtocol);
        else
            ServiceSetup.setup(originalDomain, originalPort, originalProtocol);
        debugServer = server;
        notifyUpdate();
    }

    public interface Listener {

        void onDebuggingUpdate();
    }
}
