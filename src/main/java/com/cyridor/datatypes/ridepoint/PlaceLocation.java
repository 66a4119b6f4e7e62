/*
 * A lookup location backed by a Place: its coordinates come from the place's location, both text
 * forms are the place name, and JSON is produced and read by Place itself.
 */
package com.cyridor.datatypes.ridepoint;

import com.cyridor.datatypes.Place;
import com.cyridor.geo.GeoPoint;

import org.json.JSONObject;

public class PlaceLocation extends LookupLocation
{
    private Place mPlace;

    public PlaceLocation(Place place)
    {
        super(Location.LOCATIONTYPE_PLACE);
        mPlace = place;
        // The GeoPoint replaces the one made by Location, taking its coordinates from
        // place.mLocation.
        mGeoPoint = new GeoPoint(place.mLocation, 0, 0.0f);
    }

    /**
     * Always returns a new PlaceLocation; how bad JSON is handled rests with Place.fromJSON.
     */
    static public PlaceLocation createFromJSON(JSONObject object)
    {
        Place place = new Place();
        place.fromJSON(object);

        return new PlaceLocation(place);
    }

    public String stringify()
    {
        return mPlace.mName;
    }

    public String stringifyLocal()
    {
        return mPlace.mName;
    }

    public JSONObject toJSONObject()
    {
        return mPlace.toJSONObject();
    }


}
