/*
 * A lookup location for the device's own position that keeps the latest GeoPoint and is valid only
 * with a good fix and a resolved address.
 */
package com.cyridor.datatypes.ridepoint;

import com.cyridor.geo.GeoPoint;

public class CurrentLocation extends LookupLocation
{

    public CurrentLocation(GeoPoint currentGeoPoint)
    {
        super(Location.LOCATIONTYPE_CURRENT);
        mGeoPoint = currentGeoPoint;
    }


    public boolean hasGoodFix()
    {
        // Accuracy must lie strictly between 0 and 100: 35.0 passes, while 0.0 and 150.0 fail.
        return(mGeoPoint.getAccuracy() > 0.0f && mGeoPoint.getAccuracy() < 100.0f);
    }

    @Override
    public boolean isValid()
    {
        return hasGoodFix() && super.isValid();
    }

    /**
     * Update with new (current) GeoPoint
     */
    public void setGeoPoint(GeoPoint geopoint)
    {
        mGeoPoint = geopoint;
    }

}
