/*
 * Wraps a maps proxy geocoder so each reverse-geocode or place-id lookup first asks the token
 * provider for a JSON web token in the "maps_cache" scope, then passes that token into the
 * geocoder call. Overloads without a language fill in the geocoder's default language and delegate
 * to the full versions. The caller's callback receives either the geocoder's result or, when no
 * token arrives, a failure reported here.
 */
package com.cyridor.app.geo;

import com.cyridor.app.util.TCJsonWebTokenProvider;
import com.cyridor.geo.MapsProxyGeocoder;
import com.cyridor.geo.data.MapsProxyMeta;

public class JwtSuppliedMapsProxyGeocoder {
    final TCJsonWebTokenProvider jwtProvider;
    final MapsProxyGeocoder geocoder;

    public JwtSuppliedMapsProxyGeocoder(TCJsonWebTokenProvider jwtProvider, MapsProxyGeocoder geocoder) {
        this.jwtProvider = jwtProvider;
        this.geocoder = geocoder;
    }

    /**
     * Tags requests with the fixed client name "android-passenger", the given device id and 0.
     */
    public MapsProxyMeta buildMapsProxyMeta(String deviceId) {
        return MapsProxyMeta.build("android-passenger", deviceId, 0);
    }

    public void fromLocation(final double lat, final double lng, final MapsProxyMeta meta, final MapsProxyGeocoder.MapsProxyGeocoderCallback callback) {
        fromLocation(lat, lng, meta, geocoder.getDefaultLanguage(), callback);
    }

    public void fromPlaceId(final String placeId, final MapsProxyMeta meta, final MapsProxyGeocoder.MapsProxyGeocoderCallback callback) {
        fromPlaceId(placeId, meta, geocoder.getDefaultLanguage(), callback);
    }

    /**
     * Calls made directly on the returned geocoder skip the token step.
     */
    public MapsProxyGeocoder getRawGeocoder() {
        return geocoder;
    }

    public void fromLocation(final double lat, final double lng, final MapsProxyMeta meta, final String language, final MapsProxyGeocoder.MapsProxyGeocoderCallback callback) {
        // The lookup only starts once the provider answers, so the work is asynchronous and the
        // callback fires later.
        jwtProvider.getTCJsonWebToken("maps_cache", new TCJsonWebTokenProvider.TCJsonWebTokenCallback() {
            @Override
            public void onTokenAvailable(String token) {
                geocoder.fromLocation(lat, lng, meta, language, token, callback);
            }
            @Override
            public void onFailedToGetToken() {
                // No geocoder request is sent; the callback gets this fixed code pair and message
                // instead.
                callback.handleFailure(1, 200, "Failed to get JWT token");
            }
        });
    }

    public void fromPlaceId(final String placeId, final MapsProxyMeta meta, final String language, final MapsProxyGeocoder.MapsProxyGeocoderCallback callback) {
        jwtProvider.getTCJsonWebToken("maps_cache", new TCJsonWebTokenProvider.TCJsonWebTokenCallback() {
            @Override
            public void onTokenAvailable(String token) {
                geocoder.fromPlaceId(placeId, meta, language, token, callback);
            }
            @Override
            public void onFailedToGetToken() {
                callback.handleFailure(1, 200, "Failed to get JWT token");
            }
        });
    }
}
