/*
 * Holds a job offer (type and subtype, ids, client, route, extra data, info, source, expiry,
 * scheduled pickup and status flags) and converts it to and from org.json objects under the JS_
 * keys. The extra block passes through the Jackson mapper as a JSON string. Pickup time is kept in
 * milliseconds but carried in JSON as seconds.
 */
package com.cyridor.common.job;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.offer.JobOfferExtra;
import com.cyridor.devicetracker.datatypes.BaseJob;
import com.cyridor.devicetracker.datatypes.JSONAble;
import com.cyridor.devicetracker.datatypes.Route;

import org.json.JSONException;
import org.json.JSONObject;

public class JobOfferDetails implements JSONAble
{
	/**
	 * Key names shared by fromJSON and toJSON, so both directions stay in step.
	 */
	public static final String JS_OFFERID = "offerid", JS_ROUTE = "route",
			JS_EXTRA = "extra", JS_INFO = "info", JS_SOURCE = "src",
			JS_CLIENT = "client", JS_EXPIRES = "expires",
			JS_OFFERTYPE = "offertype", JS_SUBTYPE = "sub_type", JS_PICKUPTIME = "ts_pickup",
			JS_STATUS_FLAGS = "status_flags";

	public static final int OFFERTYPE_NETHAIL = 0;
	public static final int OFFERTYPE_ASSIGNEDJOB = 1;
	public static final int OFFERTYPE_COBROADCAST = 2;

	public static final int SUBTYPE_NONE = 0;
	public static final int SUBTYPE_EXCLUSIVE = 1;
	public static final int SUBTYPE_MULTI_POP = 3;
	public static final int SUBTYPE_MULTI_LIST = 4;

	public int mOfferType = OFFERTYPE_NETHAIL;
	public int subType = SUBTYPE_NONE;
	public int statusFlags;

	public long mOfferId, mExpires;
	
	public long mScheduledPickup = 0;

	public BaseJob.ClientInfo mClient;
	public Route mRoute;
	public JobOfferExtra mExtra;
	public String mInfo;
	public int mSource;
	JSONObject mOfferExtra = null;

	public JobOfferDetails(int offerType, int subType, long offerId,
			long scheduledPickup, BaseJob.ClientInfo client, Route route,
			JobOfferExtra extra, String info, int source, long expires) 
	{
		super();
		mOfferType = offerType;
		this.subType = subType;
		mOfferId = offerId;
		mClient = client;
		mRoute = route;
		mExtra = extra;
		mInfo = info;
		mSource = source;
		mExpires = expires;
		mScheduledPickup = scheduledPickup;
	}
	
	/**
	 * True only when every bit of flag is set: with statusFlags 6 (binary 110), flag 2 gives true
	 * and flag 10 (binary 1010) gives false.
	 */
	public boolean isStatusFlagSet(int flag)
	{
		return (statusFlags & flag) == flag;
	}
	
	public void setStatusFlags(int flags)
	{
		statusFlags = flags;
	}

	@Override
	public void fromJSON(JSONObject obj) throws JSONException 
	{
		// Offer type, subtype, info, source, pickup time and status flags are optional with
		// defaults; offerid, route, client and expires are required, and their getters throw
		// JSONException when a key is missing.
		mOfferType = obj.optInt(JS_OFFERTYPE, OFFERTYPE_NETHAIL);
		subType = obj.optInt(JS_SUBTYPE, SUBTYPE_NONE);
		mOfferId = obj.getLong(JS_OFFERID);
		mRoute = new Route(obj.getJSONObject(JS_ROUTE));
		// Starts as an empty JobOfferExtra, so mExtra is non-null even when the extra block is
		// absent or fails to parse, since any error is caught and ignored.
		mExtra = new JobOfferExtra();
		try 
		{
			JSONObject extra = obj.optJSONObject(JS_EXTRA);
			if (extra != null) 
			{
				mExtra = CommonJSONMapper.get().readValue(extra.toString(), JobOfferExtra.class);
			}
		} 
		catch (Throwable t) 
		{
		}
		mInfo = obj.optString(JS_INFO, "");
		mSource = obj.optInt(JS_SOURCE);
		mClient = new BaseJob.ClientInfo();
		mClient.fromJSON(obj.getJSONObject(JS_CLIENT));
		mExpires = obj.getLong(JS_EXPIRES);
		// Pickup arrives as seconds in an int and is multiplied by a long, so 1200 becomes 1200000
		// ms without int overflow; an absent key gives 0.
		mScheduledPickup = obj.optInt(JS_PICKUPTIME) * 1000L;
		statusFlags = obj.optInt(JS_STATUS_FLAGS);
	}

	/**
	 * Builds every field from the JSON, with the same required keys as fromJSON.
	 */
	public JobOfferDetails(JSONObject obj) throws JSONException 
	{
		fromJSON(obj);
	}

	@Override
	public JSONObject toJSON() throws JSONException 
	{
		JSONObject obj = new JSONObject();
		obj.put(JS_OFFERID, mOfferId);
		obj.put(JS_SUBTYPE, subType);
		obj.put(JS_CLIENT, mClient.toJSON());
		obj.put(JS_ROUTE, mRoute.toJSON());
		// If mExtra cannot be converted, the error is printed and the extra key is left out, while
		// the rest of the object is still built.
		try 
		{
			obj.put(JS_EXTRA,
					new JSONObject(CommonJSONMapper.get().writeValueAsString(
							mExtra)));
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
		}
		obj.put(JS_INFO, mInfo);
		obj.put(JS_SOURCE, mSource);
		obj.put(JS_EXPIRES, mExpires);
		obj.put(JS_OFFERTYPE, mOfferType);
		// Integer division drops the sub-second part: 1500999 ms is written as 1500, which
		// fromJSON reads back as 1500000.
		obj.put(JS_PICKUPTIME, mScheduledPickup / 1000);
		obj.put(JS_STATUS_FLAGS, statusFlags);
		return obj;
	}

}
