/*
 * Records one call to a provider: the provider's id, name and number, a local timestamp, and the
 * start and destination as coordinates plus display text. An instance is built from a Provider and
 * two RidePoints, or filled from a database row with fromCursor, and is written back with
 * toContentValues. Both directions use the same DB_ column names, so a column renamed in one place
 * must be renamed in the other. mId is read from the cursor but is not put into the values.
 */
package com.cyridor.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyridor.datatypes.ridepoint.RidePoint;
import com.cyridor.devicetracker.datatypes.Coords;

public class StoredProviderCall
{
    public long mId = 0;
    public long mProviderId = 0;
    public String mProviderName = "";
    public String mProviderNumber = "";
    public long mTimestamp = 0;
    /**
     * Both Coords fields start as fresh objects so that fromCursor can assign lat and lon into
     * them directly.
     */
    public Coords mFromLocation = new Coords();
    public String mFromText = "";
    public Coords mToLocation = new Coords();
    public String mToText = "";


    static public String DB_ID                  = "id";
    static public String DB_PROVIDERID          = "provider_id";
    static public String DB_PROVIDERNAME        = "provider_name";
    static public String DB_PROVIDERNUMBER      = "provider_number";
    static public String DB_LOCALTIMSTAMP       = "timestamp_local";
    static public String DB_FROMLAT             = "from_lat";
    static public String DB_FROMLON             = "from_lon";
    static public String DB_FROMTEXT            = "from_text";
    static public String DB_TOLAT               = "to_lat";
    static public String DB_TOLON               = "to_lon";
    static public String DB_TOTEXT              = "to_text";


    public StoredProviderCall()
    {
    }

    /**
     * The from point must carry a Location with a GeoPoint, since it is read without checks; the
     * to point may lack either.
     */
    public StoredProviderCall(Provider provider, RidePoint from, RidePoint to, long localtimestamp)
    {
        mProviderId = provider.mId;
        mProviderName = provider.mName;
        mProviderNumber = provider.mNumber;
        mTimestamp = localtimestamp;

        mFromLocation = from.getLocation().getGeoPoint().getCoords();
        mFromText = from.getLocation().stringify();

        // When the destination has no location or no geo point, mToLocation keeps its empty Coords
        // and mToText stays "".
        if(to.getLocation() != null && to.getLocation().getGeoPoint() != null)
        {
            mToLocation = to.getLocation().getGeoPoint().getCoords();
            mToText = to.getLocation().stringify();
        }
    }

    public void fromCursor(Cursor cursor)
    {
        // The cursor must sit on a row that contains every DB_ column read below.
        mId = cursor.getLong(cursor.getColumnIndex(DB_ID));
        mProviderId = cursor.getLong(cursor.getColumnIndex(DB_PROVIDERID));
        mProviderName = cursor.getString(cursor.getColumnIndex(DB_PROVIDERNAME));
        mProviderNumber = cursor.getString(cursor.getColumnIndex(DB_PROVIDERNUMBER));

        mTimestamp = cursor.getLong(cursor.getColumnIndex(DB_LOCALTIMSTAMP));


        // The values are written into the Coords objects the fields already hold; no new Coords
        // are made.
        mFromLocation.lat = cursor.getDouble(cursor.getColumnIndex(DB_FROMLAT));
        mFromLocation.lon = cursor.getDouble(cursor.getColumnIndex(DB_FROMLON));
        mFromText = cursor.getString(cursor.getColumnIndex(DB_FROMTEXT));
        mToLocation.lat = cursor.getDouble(cursor.getColumnIndex(DB_TOLAT));
        mToLocation.lon = cursor.getDouble(cursor.getColumnIndex(DB_TOLON));
        mToText = cursor.getString(cursor.getColumnIndex(DB_TOTEXT));
    }

    public ContentValues toContentValues()
    {
        // DB_ID is not put, so mId does not travel into the values.
        ContentValues vals = new ContentValues();

        vals.put(DB_PROVIDERID, mProviderId);
        vals.put(DB_PROVIDERNAME, mProviderName);
        vals.put(DB_PROVIDERNUMBER, mProviderNumber);

        vals.put(DB_LOCALTIMSTAMP, mTimestamp);

        vals.put(DB_FROMLAT, mFromLocation.lat);
        vals.put(DB_FROMLON, mFromLocation.lon);
        vals.put(DB_FROMTEXT, mFromText);

        vals.put(DB_TOLAT, mToLocation.lat);
        vals.put(DB_TOLON, mToLocation.lon);
        vals.put(DB_TOTEXT, mToText);

        return vals;
    }

}
