/*
 * Sends place lookups and place suggestions to the server's /TaxiServer/Places endpoint and hands
 * the parsed results back through a Listener. The three lookup methods turn a PlaceQuery into
 * JSON, wrap the caller's listener and user data in a WrappedUserData, and issue a GET through
 * doGet, with this service as the response listener. onResponseReceived unwraps that object, picks
 * a branch by method name, parses data.places into Place objects and calls the matching Listener
 * method. Suggestions go out as a POST. A failed request only shows a short connection-error
 * toast, using the Context given at construction.
 */
package com.cyridor.services;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.datatypes.Place;
import com.cyridor.datatypes.PlaceQuery;
import com.cyridor.datatypes.PlaceSuggestion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceService implements ResponseListener
{
	/**
	 * These names are sent as the get parameter of GETs or as the method field of POST envelopes,
	 * and onResponseReceived compares the returned name against them.
	 */
	public static final String METHOD_QUERY="query";
	public static final String METHOD_POPULAR="popular";
	public static final String METHOD_DESTINATION="populardest";
	public static final String METHOD_SUGGESTPLACE="suggestplace";	
	
	private Context mContext=null;
	
	public PlaceService(Context context)
	{
		mContext=context;
	}
	
	public interface Listener
	{
	    public void receivePlacesByQuery(Place[] places, Object userData);

	    public void receivePlacesByPopular(Place[] places, Object userData);

	    public void receivePlacesByDestination(Place[] places, Object userData);

	}
	
	/**
	 * Pairs the caller's listener with its own user data so both travel through the request as one
	 * userData object, which onResponseReceived casts back to this type.
	 */
	private class WrappedUserData
	{
		public Listener	mListener;
		public Object	mUserData;
		
		public WrappedUserData(Listener listener, Object userData)
		{
			mListener	= listener;
			mUserData	= userData;
		}
	}
	
	/**
	 * Builds a URL of the form base + /TaxiServer/Places?get=<portion>&data=<URL-encoded JSON>, so
	 * data {"a":1} becomes data=%7B%22a%22%3A1%7D. new Handler() binds to the calling thread's
	 * Looper, so this must run on a thread that has one.
	 */
	private void doGet(String portion, Object userData, JSONObject jsonObject, ResponseListener listener)
	{
		try
		{
			String URL	= ServiceSetup.getURL("/TaxiServer/Places")+"?get="+portion+"&data="+URLEncoder.encode(jsonObject.toString(), "UTF-8");
			HttpGet get = new HttpGet(URL);
			
			AsyncSender sender = new AsyncSender(get, new Handler(), new CallbackWrapper(portion, userData, listener));
			
			sender.start();
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the body as {"method":method,"data":body} and POSTs it as a string entity; userData is
	 * always null here, so requests sent this way carry no WrappedUserData.
	 */
	private void doPost(String method, JSONObject body, ResponseListener listener) 
	{
		try
		{
			JSONObject post		= new JSONObject();
			
			post.put("method",method);
			post.put("data",body);
			
			HttpPost	send	= new HttpPost(ServiceSetup.getURL("/TaxiServer/Places"));
			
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
	
	public void queryPlaces(PlaceQuery placeQuery,Object userData, Listener listener)
	{
		JSONObject jsonObject	= placeQuery.toJSONObject();
		doGet(METHOD_QUERY, new WrappedUserData(listener, userData), jsonObject, this);
	}

	public void popularPlaces(PlaceQuery placeQuery,Object userData, Listener listener)
	{
		JSONObject jsonObject	= placeQuery.toJSONObject();
		doGet(METHOD_POPULAR, new WrappedUserData(listener, userData), jsonObject, this);
	}
	
	public void popularDestinations(PlaceQuery placeQuery,Object userData, Listener listener)
	{
		JSONObject jsonObject	= placeQuery.toJSONObject();
		doGet(METHOD_DESTINATION, new WrappedUserData(listener, userData), jsonObject, this);
	}

	/**
	 * Sends {"method":"suggestplace","data":{"placesuggestion":{...}}} through doPost.
	 */
	public void postPlaceSuggestion(PlaceSuggestion placeSuggestion,Object userData, Listener listener)
	{
		try
		{
			JSONObject post	= new JSONObject();
			
			post.put("placesuggestion",placeSuggestion.toJSONObject());
			
			doPost(METHOD_SUGGESTPLACE, post, this);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
		
	@Override
	public void onResponseReceived(String method, Object userData,JSONObject jsonObject)
	{
		// The cast holds for the three query methods because each passes a WrappedUserData, and
		// the branches below read its listener and user data.
		WrappedUserData wrappedUserData = (WrappedUserData)userData;
		
		if(method.equals(METHOD_QUERY))
		{
			try
			{
				// Expects a response shaped {"data":{"places":[...]}}; a missing key or a wrong
				// type throws JSONException, which is printed, and then the listener is not
				// called.
				JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("places");
				Place[] places 		= Place.fromJSONArray(jsonArray);
				wrappedUserData.mListener.receivePlacesByQuery(places, wrappedUserData.mUserData);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if(method.equals(METHOD_POPULAR))
		{
			try
			{
				JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("places");
				Place[] places 		= Place.fromJSONArray(jsonArray);
				wrappedUserData.mListener.receivePlacesByPopular(places, wrappedUserData.mUserData);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if(method.equals(METHOD_DESTINATION))
		{
			try
			{
				JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("places");
				Place[] places 		= Place.fromJSONArray(jsonArray);
				wrappedUserData.mListener.receivePlacesByDestination(places, wrappedUserData.mUserData);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onRequestFailed(String method, Object userData, int i)
	{
		// Every failure, whatever the method or the int argument, shows the same short toast and
		// never reaches the Listener.
		Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT).show();
	}
}
