/*
 * Sends card tokenization requests as an HTTP GET with a URL-encoded query string and parses the
 * parenthesized JSON reply for a JSONResponseListener. tokenize builds the query, and doGet
 * appends it to the service URL and hands the request to HTTPManager with a response handler. That
 * handler's setResponse stores either a parsed JSONObject or an error code, and handleResponse
 * then reports whichever it stored to the listener.
 */
package com.cyridor.app.payment.gateway.payulatam;

import android.util.Log;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.devicetracker.datatypes.Result;
import com.cyridor.web.HTTPManager;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.JSONWebService;
import com.cyridor.web.NetErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class PayuLatamService extends JSONWebService {

	private static final String TAG = "PayuLatamService";

	public final static String URL = "https://api.payulatam.com/payments-api/4.0/service.token";

	private NetErrorHandler mErrorHandler;

	public PayuLatamService(CyriDorAppBase app) {
		super(URL, app.getNetErrorManager());
		this.mErrorHandler = app.getNetErrorManager();
	}

	/**
	 * Each entry becomes "&_card[key]=value" with the brackets encoded too, e.g.
	 * "&_card%5Bexp_month%5D=07". Order follows the HashMap. If encoding throws, whatever was
	 * built so far is returned.
	 */
	private String payULatamQueryString(HashMap<String, String> items){
		String queryString = "";
		try {
			for (Map.Entry<String, String> pair : items.entrySet()) {
				queryString += "&" + URLEncoder.encode("_card[" + pair.getKey() + "]", "UTF-8") + "="
						+ URLEncoder.encode(pair.getValue(), "UTF-8");
			}
		} catch ( Exception e) {
			Log.d(TAG,"Exception: "+e);
		}
		return queryString;
	}

	/**
	 * userData is passed through untouched so the listener gets back what tokenize was given.
	 */
	protected void doGet(String commandString, JSONResponseListener listener, Object userData) {
		String url = this.mServiceURL + "?" + commandString;
		HttpGet httpRequest = new HttpGet(url);
		HTTPManager httpManager = HTTPManager.getInstance();
		HTTPManager.HTTPResponseListener jsonReponseHandler = new JSONPayuLatamResponseHandler(userData, listener);
		httpManager.executeRequest(httpRequest, jsonReponseHandler);
	}

	private class JSONPayuLatamResponseHandler implements HTTPManager.HTTPResponseListener {
		Object mUserData;
		JSONObject mJSONResponse;
		JSONResponseListener mListener;
		String mMethod;
		int result = 0;

		public JSONPayuLatamResponseHandler(Object userData, JSONResponseListener listener) {
			this.mUserData = userData;
			this.mListener = listener;
		}

		@Override
		public void handleResponse() {
			// Success needs a parsed body. Otherwise the shared error handler is notified before
			// the listener's failure call, with the code setResponse stored.
			if (mJSONResponse != null) {
				mListener.handleSuccess(mMethod, mUserData, mJSONResponse);
			} else {
				mErrorHandler.onError(result);
				mListener.handleFailure(mMethod, mUserData, result);
			}
		}

		@Override
		public int setResponse(HttpResponse response, int errorcode) {
			// A transport error or a missing response skips reading the body. The status code is
			// only logged, so a non-200 reply whose body parses still counts as success.
			if (errorcode != 0 || response == null) {
				return result = Result.TRANSFERERROR;
			}
			Log.d(TAG,Integer.toString(response.getStatusLine().getStatusCode()));
			try {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				response.getEntity().writeTo(ostream);
				String body = ostream.toString();
				ostream.close();
				// the response is JSONP; take the JSON inside the last parenthesized group
				Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
				Matcher matcher = pattern.matcher(body);
				// For a body like 1({"token":"abc"}), the match is ({"token":"abc"}) and stripping
				// the parentheses leaves the JSON. A body with no parentheses is parsed as it is.
				while (matcher.find()) {
					body =  matcher.group().replaceAll( "[()]","" );
				}
				mJSONResponse = new JSONObject(body);
				return 0;
			} catch (IOException e) {
				result = Result.TRANSFERERROR;
				e.printStackTrace();
			} catch (JSONException e) {
				// A body that does not parse as JSON is reported as a malformed reply rather than
				// a transfer error.
				result = Result.MALFORMEDREPLY;
			}
			return result;
		}
	}

	public void tokenize(String PUBLIC_KEY, String ACCOUNT_ID, HashMap<String, String> data,
							JSONResponseListener jsonListener, Object userData) {
		String queryString="";
		try {
			// The key and account id are appended without URL encoding, unlike the card fields.
			// callback=1 goes with the parenthesized reply that setResponse unwraps.
			queryString = "callback=1&public_key=" + PUBLIC_KEY + "&account_id=" + ACCOUNT_ID;
			queryString += payULatamQueryString(data);
			queryString += "&list_id=NOTUSEDBUTNEEDED";
			Log.d(TAG,"URL: "+this.mServiceURL);
		} catch ( Exception e) {
			Log.d(TAG,"Exception");
		}
		// The request is sent even if building the query threw, using whatever part was built.
		this.doGet( queryString, jsonListener,userData);
	}

}
