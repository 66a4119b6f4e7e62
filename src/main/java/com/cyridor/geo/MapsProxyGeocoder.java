/*
 * Looks up addresses through a geocoding proxy, either by coordinates (fromLocation) or by place
 * id (fromPlaceId). Each lookup builds a URL from the configurable base address and adds a
 * language parameter and a JSON-encoded meta parameter. geocodeRequest sends the URL as a GET with
 * a bearer token through the shared HTTPManager. The inner handler then reads and parses the body
 * and reports success or failure to the caller's callback. The default language comes from the
 * device locale when the object is built and can be overridden.
 */
package com.cyridor.geo;

import android.net.Uri;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.devicetracker.datatypes.Result;
import com.cyridor.geo.data.MapsProxyGeocodeResponse;
import com.cyridor.geo.data.MapsProxyMeta;
import com.cyridor.web.HTTPManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class MapsProxyGeocoder {

	private String mapsProxyAddress = "https://maps-proxy.example";
	/**
	 * Read once when the object is built, so a later change of device locale has no effect until
	 * setDefaultLanguage is called.
	 */
	private String language = Locale.getDefault().getLanguage();
	public interface MapsProxyGeocoderCallback {

		void handleSuccess(MapsProxyGeocodeResponse mapsProxyGeocodeResponse);

		void handleFailure(int result, int httpStatus, String responseText);
	}

	public void fromLocation(double lat, double lng, MapsProxyMeta meta, String authToken, final MapsProxyGeocoderCallback callback) {
		fromLocation(lat, lng, meta, getDefaultLanguage(), authToken, callback);
	}

	public void fromLocation(double lat, double lng, MapsProxyMeta meta, String language, String authToken, final MapsProxyGeocoderCallback callback) {

		// A null locale in String.format keeps a dot as the decimal separator whatever the device
		// locale, and %f rounds to six decimals, e.g. 52.5200066 becomes 52.520007; Uri.Builder
		// encodes each query value.
		String url = this.getMapsProxyAddressBuilder()
				.appendPath("geocode")
				.appendPath("coordinate")
				.appendQueryParameter("latlng", String.format((Locale) null, "%f,%f", lat, lng))
				.appendQueryParameter("language", language)
				.appendQueryParameter("meta", stringifyMeta(meta))
				.build()
				.toString();

		this.geocodeRequest(url, authToken, callback);
	}

	public void fromPlaceId(String placeId, MapsProxyMeta meta, String authToken, MapsProxyGeocoderCallback callback) {
		fromPlaceId(placeId, meta, getDefaultLanguage(), authToken, callback);
	}

	public void fromPlaceId(String placeId, MapsProxyMeta meta, String language, String authToken, MapsProxyGeocoderCallback callback) {

		String url = this.getMapsProxyAddressBuilder()
				.appendPath("geocode")
				.appendPath("place-id")
				.appendQueryParameter("place_id", placeId)
				.appendQueryParameter("language", language)
				.appendQueryParameter("meta", stringifyMeta(meta))
				.build()
				.toString();

		this.geocodeRequest(url, authToken, callback);
	}

	private Uri.Builder getMapsProxyAddressBuilder() {
		return Uri.parse(this.getMapsProxyAddress()).buildUpon();
	}

	private static String stringifyMeta(MapsProxyMeta meta) {
		try {
			return CommonJSONMapper.get().writeValueAsString(meta);
		} catch (IOException ignored) {}

		// If serialization fails, the request goes out with an empty JSON object as meta instead
		// of being abandoned.
		return "{}";
	}

	private void geocodeRequest(final String url, final String authToken, final MapsProxyGeocoderCallback callback) {
		HttpGet request = new HttpGet(url);
		request.setHeader("Authorization", "Bearer " + authToken);
		
		// Each request gets its own handler instance, so the status, body and parsed response of
		// one request never mix with another's.
		HTTPManager.getInstance().executeRequest(request, new MapsProxyGeocoderJSONResponseHandler(callback));
	}

	public String getDefaultLanguage() {
		return this.language;
	}
	public String getMapsProxyAddress() {
		return this.mapsProxyAddress;
	}

	public void setDefaultLanguage(String language) {
		this.language = language;
	}
	public void setMapsProxyAddress(String url) {
		this.mapsProxyAddress = url;
	}

	private class MapsProxyGeocoderJSONResponseHandler implements HTTPManager.HTTPResponseListener {

		MapsProxyGeocoderCallback callback;
		String responseText;
		MapsProxyGeocodeResponse response;

		int mHttpStatus = 0;
		int result = 0;

		public MapsProxyGeocoderJSONResponseHandler(MapsProxyGeocoderCallback cb) {
			callback = cb;
		}

		@Override
		public int setResponse(HttpResponse response, int result) {
			// A nonzero result passed in from HTTPManager, or a null response, is turned into
			// TRANSFERERROR in the else branch.
			this.result = result;

			if (this.result == 0 && response != null) {
				StatusLine status = response.getStatusLine();

				// Without a status line, mHttpStatus stays 0, which handleResponse treats as
				// failure.
				if (status != null) {
					mHttpStatus = status.getStatusCode();
				}

				responseText = null;
				try {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					// The body is read and parsed even for non-200 statuses, so an error body is
					// still available as responseText; a read or parse IOException turns the
					// result into TRANSFERERROR.
					response.getEntity().writeTo(s);
					responseText = s.toString("UTF-8");
					s.close();

					this.response = CommonJSONMapper.get().readValue(responseText, MapsProxyGeocodeResponse.class);
					this.result = 0;
				} catch (IOException e) {
					this.result = Result.TRANSFERERROR;
				}
			} else {

				this.result = Result.TRANSFERERROR;
			}

			return this.result;
		}

		@Override
		public void handleResponse() {
			// Success needs both HTTP 200 and a zero result. For example, a 404 with a parsable
			// body still goes to handleFailure with result 0 and the body text.
			if (mHttpStatus == 200 && result == 0) {
				callback.handleSuccess(response);
			} else {
				callback.handleFailure(result, mHttpStatus, responseText);
			}
		}
	}

}
