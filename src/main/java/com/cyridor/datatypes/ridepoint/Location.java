/*
 * Abstract base of all ride point locations: it holds a type code and a GeoPoint made in the
 * constructor, which subclasses may replace. Subclasses supply validity, text forms and JSON.
 * asAddressLocation and asLookupLocation return null here and are overridden to return this,
 * giving a type check without casts.
 */
package com.cyridor.datatypes.ridepoint;

import com.cyridor.geo.GeoPoint;

import org.json.JSONObject;

/**
 *
 *         Generic Location object, does not implement anything
 *         useful other than attaching a GeoPoint
 *
 */
public abstract class Location
{
    protected GeoPoint mGeoPoint;
    protected int mLocationType = 0;

    /**
     * These codes are stored in the database by RidePoint and choose the JSON parser when reading
     * back, so their values must stay fixed.
     */
    public static final int LOCATIONTYPE_CURRENT = 0;
    public static final int LOCATIONTYPE_PICKED = 1;
    public static final int LOCATIONTYPE_ADDRESS = 2;
    public static final int LOCATIONTYPE_PLACE = 3;
    public static final int LOCATIONTYPE_CUSTOM = 4;

    protected Location(int type)
    {
        mLocationType = type;
        mGeoPoint = new GeoPoint();
    }




    abstract public boolean isValid();


    abstract public String stringify();
    abstract public String stringifyLocal();


    public AddressLocation asAddressLocation()
    {
        return null;
    }

    public LookupLocation asLookupLocation()
    {
        return null;
    }



    abstract public JSONObject toJSONObject();

    public float getAccuracy()
    {
        return mGeoPoint.getAccuracy();
    }

    /**
     * The base treats every fix as good; CurrentLocation overrides this with an accuracy range.
     */
    public boolean hasGoodFix()
    {
        return true;
    }

    public boolean isRefreshing()
    {
        return false;
    }


    public int getType()
    {
        return mLocationType;
    }

    public GeoPoint getGeoPoint()
    {
        return mGeoPoint;
    }

}
