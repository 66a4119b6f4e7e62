/*
 * One end of a ride, a start or a destination, holding a Location and a timestamp. It is stored as
 * a row with the point type, the location type code, a display name and the location's JSON;
 * createFromCursor reads the type code back to pick the matching parser. toContentValues does not
 * write the timestamp or the id, while createFromCursor reads DB_TIMESTAMP. The read-only helpers
 * return defaults ("", 0, false) when no location is set.
 */
package com.cyridor.datatypes.ridepoint;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class RidePoint
{
    /**
     * Point roles kept in mType and stored under DB_TYPE.
     */
    public final static int TYPE_FROM = 0;
    public final static int TYPE_TO = 1;

    private int mType = TYPE_FROM;

    private Location mLocation = null;
    private long mTimestamp = 0;

    public static final String DB_ID = "id";
    public static final String DB_TYPE = "type";
    public static final String DB_LOCATIONTYPE = "location_type";
    public static final String DB_JSON = "json";
    public static final String DB_NAME = "name";
    public static final String DB_TIMESTAMP = "timestamp";


    public RidePoint(int type)
    {
        mType = type;
    }

    /**
     * Current and picked locations come back as plain AddressLocation, whose constructor sets type
     * ADDRESS, so a saved current location reloads as an address without its fix check.
     */
    static public RidePoint createFromCursor(Cursor cursor)
    {
        try
        {
            JSONObject object = new JSONObject(cursor.getString(cursor.getColumnIndex(DB_JSON)));
            int location_type = cursor.getInt(cursor.getColumnIndex(DB_LOCATIONTYPE));
            Location location = null;

            // A code outside the five known types leaves location null.
            switch(location_type)
            {
                case Location.LOCATIONTYPE_CURRENT:
                case Location.LOCATIONTYPE_PICKED:
                case Location.LOCATIONTYPE_ADDRESS:
                    location = AddressLocation.createFromJSON(object);
                    break;
                case Location.LOCATIONTYPE_PLACE:
                    location = PlaceLocation.createFromJSON(object);
                    break;
                case Location.LOCATIONTYPE_CUSTOM:
                    location = CustomLocation.createFromJSON(object);
                    break;

            }

            // When no location could be built, null is returned without reading the type or
            // timestamp columns.
            if (location != null)
            {
                int type = cursor.getInt(cursor.getColumnIndex(DB_TYPE));
                RidePoint point = new RidePoint(type);
                point.setLocation(location);
                point.mTimestamp = cursor.getLong(cursor.getColumnIndex(DB_TIMESTAMP));

                return point;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Gives 0.0 when no location is set.
     */
    public float getAccuracy()
    {
        return mLocation != null ? mLocation.getAccuracy() : 0.0f;
    }

    public Location getLocation()
    {
        return mLocation;
    }


    public final long getTimestamp()
    {
        return mTimestamp;
    }

    public final int getType()
    {
        return mType;
    }


    public boolean isRefreshing()
    {
        if (mLocation != null)
        {
            return mLocation.isRefreshing();
        }
        return false;
    }

    public boolean isValid()
    {
        return (mLocation != null && mLocation.isValid());
    }

    public void setLocation(Location loc)
    {
        mLocation = loc;
    }

    public void setType(int type)
    {
        mType = type;
    }

    public String stringify()
    {
        if (mLocation != null)
        {
            return mLocation.stringify();
        }
        else
        {
            return "";
        }
    }

    public String stringifyLocal()
    {
        if (mLocation != null)
        {
            return mLocation.stringifyLocal();
        }
        else
        {
            return "";
        }
    }

    /**
     * Gives a readable label for the location type, or "" when there is no location or the code is
     * unknown.
     */
    public String stringifyLocationType()
    {
        if (mLocation != null)
        {
            switch(mLocation.getType())
            {
                case Location.LOCATIONTYPE_CUSTOM:
                    return "custom";
                case Location.LOCATIONTYPE_ADDRESS:
                    return "address";
                case Location.LOCATIONTYPE_CURRENT:
                    return "current location";
                case Location.LOCATIONTYPE_PICKED:
                    return "picked";
                case Location.LOCATIONTYPE_PLACE:
                    return "place";
            }
        }

        return "";
    }

    /**
     * mLocation must be set. The name comes from stringify and can be null for a CustomLocation
     * without a name.
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();


        values.put(DB_TYPE, mType);
        values.put(DB_LOCATIONTYPE, mLocation.getType());
        values.put(DB_NAME, mLocation.stringify());
        // Each location type writes the JSON keys that its own createFromJSON reads, which is what
        // lets createFromCursor restore it.
        values.put(DB_JSON, mLocation.toJSONObject().toString());

        return values;
    }



}
