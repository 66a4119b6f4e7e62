/*
 * Builds JSON requests about providers, rides and calls and sends them asynchronously to the
 * server's /TaxiServer/providers endpoint. getMultiple goes out as a GET, with the JSON in a data
 * query parameter. Every other public method wraps its payload and POSTs it through doPost inside
 * a {method, data} envelope. The class holds no state: each call creates its own Handler and
 * AsyncSender, and the caller's ResponseListener is passed straight to CallbackWrapper with null
 * user data.
 */
package com.cyridor.services;

import android.os.Handler;
import android.util.Log;

import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.datatypes.ProviderCall;
import com.cyridor.datatypes.ProviderError;
import com.cyridor.datatypes.ProviderQuery;
import com.cyridor.datatypes.ProviderSuggestion;
import com.cyridor.datatypes.ProviderUserRating;
import com.cyridor.datatypes.RideRating;
import com.cyridor.devicetracker.datatypes.ClientJob;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderService
{
	/**
	 * Sent as the get parameter of GET requests or as the method field of POST envelopes.
	 */
	public static final String METHOD_QUERY="query";
	public static final String METHOD_CAPS="caps";
	public static final String GET_MULTIPLE="multiple";
	public static final String METHOD_POST_PROVIDERERRROR="reporterror";
	public static final String METHOD_POST_PROVIDERRATING="rateprovider";
	public static final String METHOD_POST_PROVIDERSUGGESTION="suggestprovider";
	public static final String METHOD_POST_CALL="call";
	public static final String METHOD_POST_RIDERATING="rateride";

	/**
	 * The request URL is base + /TaxiServer/providers?get=<portion>&data=<URL-encoded JSON>. The
	 * Handler created here binds to the calling thread's Looper, so callers need a thread that has
	 * a Looper, such as the main thread.
	 */
	private void doGet(String portion, JSONObject jsonObject, ResponseListener listener)
	{
		try
		{										
			String URL	= ServiceSetup.getURL("/TaxiServer/providers") + "?get=" + portion + "&data=" + URLEncoder.encode(jsonObject.toString(), "UTF-8");
			
			HttpGet				get		= new HttpGet(URL);
			
			AsyncSender sender	= new AsyncSender(get, new Handler(), new CallbackWrapper(portion, null, listener));
			
			sender.start();
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For a ride rating the POST body is {"method":"rateride","data":{"riderating":{...}}}. A
	 * JSONException or encoding failure is only printed, and no request is sent.
	 */
	private void doPost(String method, JSONObject body, ResponseListener listener) 
	{
		try
		{
			JSONObject post		= new JSONObject();
			
			post.put("method",method);
			post.put("data",body);
			
			HttpPost	send	= new HttpPost(ServiceSetup.getURL("/TaxiServer/providers"));
			
			send.setEntity(new StringEntity(post.toString()));

			AsyncSender sender	= new AsyncSender(send, new Handler(), new CallbackWrapper(method, null, listener));
			
			sender.start();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * For ids [1, 2] the data parameter is {"ids":[1,2]}, encoded as
	 * %7B%22ids%22%3A%5B1%2C2%5D%7D. Unlike the post methods, this one passes JSONException on to
	 * the caller.
	 */
	public void getMultiple(List<Long> list, ResponseListener listener) throws JSONException
	{	JSONArray jsonArray	= new JSONArray(list);
		JSONObject jsonObject	= new JSONObject();
		jsonObject.putOpt("ids", jsonArray);
		doGet(GET_MULTIPLE, jsonObject, listener);
	}
	
	/**
	 * Each post method wraps one object's JSON under its own key and catches JSONException itself,
	 * so a failed serialisation sends nothing and the listener gets no callback.
	 */
	public void postProviderCall(ProviderCall providerCall, ResponseListener listener)
	{
		try
		{
			JSONObject post		= new JSONObject();
		
			post.put("providercall",providerCall.toJSONObject());
			
			doPost(METHOD_POST_CALL, post, listener);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void postProviderError(ProviderError error, ResponseListener listener)
	{
		try
		{
			JSONObject post		= new JSONObject();
		
			post.put("providererror",error.toJSONObject());
			
			doPost(METHOD_POST_PROVIDERERRROR, post, listener);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void postProviderRating(ProviderUserRating providerUserRating, ResponseListener listener)
	{
		try
		{
			JSONObject post		= new JSONObject();
		
			post.put("providerrating", providerUserRating.toJSONObject());
			
			doPost(METHOD_POST_PROVIDERRATING, post, listener);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void postProviderSuggestion(ProviderSuggestion providerSuggestion, ResponseListener listener)
	{
		try
		{
			JSONObject post		= new JSONObject();
		
			post.put("providersuggestion", providerSuggestion.toJSONObject());
			
			doPost(METHOD_POST_PROVIDERSUGGESTION, post, listener);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void postRideRating(RideRating rideRating, ResponseListener listener)
	{
		try
		{
			JSONObject post		= new JSONObject();
		
			post.put("riderating",rideRating.toJSONObject());
			
			doPost(METHOD_POST_RIDERATING, post, listener);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the query JSON, extended with cat and cid, as a caps POST; if adding those fields
	 * throws, the request is still sent without the fields that failed.
	 */
	public void queryProviderCaps(ProviderQuery providerQuery, int category, ResponseListener listener)
	{
		Log.d("ProviderManager", "Method: queryProviders");
	     
		JSONObject jsonObject	= providerQuery.toJSONObject();
		
		try
		{
			jsonObject.put("cat", category);
			jsonObject.put("cid", CyriDorAppSettings.brandedCompanyId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		doPost(METHOD_CAPS, jsonObject, listener);	
	}
	
	/**
	 * Adds cat, cid and a job object built from clientJob.toJSON() plus when_text. The POST is
	 * sent even if one of these puts fails, carrying whatever fields were added before the
	 * failure.
	 */
	public void queryProviders(ProviderQuery providerQuery, ClientJob clientJob, String whenText, int category, ResponseListener listener)
	{
		Log.d("ProviderManager", "Method: queryProviders");
	     
		JSONObject jsonObject	= providerQuery.toJSONObject();
		
		try
		{
			jsonObject.put("cat", category);
			jsonObject.put("cid", CyriDorAppSettings.brandedCompanyId);
			
			JSONObject tempObject	=	clientJob.toJSON();
			tempObject.put("when_text", whenText);
			jsonObject.put("job", tempObject);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		doPost(METHOD_QUERY, jsonObject, listener);	
	}
	
}
