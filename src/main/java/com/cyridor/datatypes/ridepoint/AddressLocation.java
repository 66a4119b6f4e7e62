/*
 * Wraps an Android Address as a Location and copies its latitude and longitude into the inherited
 * GeoPoint at construction. It round-trips through JSON with the keys lat, lon, lines, locality
 * and countryname, and formats text through Geo helpers. The protected constructor lets subclasses
 * such as LookupLocation start with their own type and an address that may be null, keeping the
 * GeoPoint made by Location.
 */
package com.cyridor.datatypes.ridepoint;

import android.location.Address;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.geo.Geo;
import com.cyridor.geo.GeoPoint;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *
 *         Class to wrap geocoded addresses with {@link Address}
 *
 */
public class AddressLocation extends Location
{


    protected Address	mAddress;

    public AddressLocation(Address address)
    {
        super(Location.LOCATIONTYPE_ADDRESS);
        mAddress = address;


        // Coords is built longitude first, matching how the other Coords constructor calls in
        // these files pass their values.
        Coords coords = new Coords(mAddress.getLongitude(), mAddress.getLatitude());
        mGeoPoint = new GeoPoint(coords, 0, 0.0f);

    }

    static public AddressLocation createFromJSON(JSONObject object)
    {
        try
        {
            // A missing lat, lon or lines key throws JSONException and the method returns null;
            // locality and countryname fall back to "".
            Address address = new Address(Locale.getDefault());
            address.setLatitude(object.getDouble("lat"));
            address.setLongitude(object.getDouble("lon"));

            JSONArray a = object.getJSONArray("lines");
            for(int i = 0; i < a.length(); i++)
            {
                address.setAddressLine(i, a.getString(i));
            }

            address.setLocality(object.optString("locality", ""));
            address.setCountryName(object.optString("countryname", ""));

            return new AddressLocation(address);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public final Address getAddress()
    {
        return mAddress;
    }

    /**
     * Only the Address is replaced; the GeoPoint keeps the coordinates set at construction.
     */
    public void set(Address address)
    {
        this.mAddress = address;
    }

    public String stringify()
    {
        return Geo.stringifyAddress(mAddress);
    }

    public String stringifyLocal()
    {
        return Geo.stringifyLocalAddress(mAddress, "\n");
    }

    public JSONObject toJSONObject()
    {

        try
        {
            JSONObject object = new JSONObject();

            object.put("lat", mAddress.getLatitude());
            object.put("lon", mAddress.getLongitude());
            JSONArray a = new JSONArray();
            // getMaxAddressLineIndex is inclusive and is -1 when the address has no lines, so the
            // loop then adds nothing and lines is an empty array.
            for(int i = 0; i <= mAddress.getMaxAddressLineIndex(); i++)
            {
                a.put(mAddress.getAddressLine(i));
            }
            object.put("lines", a);
            object.put("locality", mAddress.getLocality());
            object.put("countryname", mAddress.getCountryName());
            return object;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    protected AddressLocation(Address address, int type)
    {
        super(type);
        mAddress = address;
    }

    @Override
    public AddressLocation asAddressLocation()
    {
        return this;
    }

    /**
     * Any AddressLocation counts as valid whatever its address holds; LookupLocation and
     * CurrentLocation override this.
     */
    @Override
    public boolean isValid()
    {
        return true;
    }




}//::class
