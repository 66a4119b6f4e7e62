/*
 * An address location whose address arrives later: it starts with a null Address and the base
 * GeoPoint, and the refreshing flag and the address are changed together.
 */
package com.cyridor.datatypes.ridepoint;

import android.location.Address;

public class LookupLocation extends AddressLocation
{
    boolean mRefreshing = false;

    protected LookupLocation(int type)
    {
        super(null, type);
    }

    public boolean hasValidAddress()
    {
        return mAddress != null;
    }

    @Override
    public boolean isRefreshing()
    {
        return mRefreshing;
    }




    @Override
    public boolean isValid()
    {
        // Needs at least two address lines: a single-line address has index 0 and fails, as does a
        // null one.
        return mAddress != null && mAddress.getMaxAddressLineIndex() > 0;
    }

    public void setAddress(Address address)
    {
        mAddress = address;
        mRefreshing = false;
    }

    /**
     * Starting a refresh drops the address, so the location stays invalid until setAddress stores
     * a new one and clears the flag.
     */
    public void setRefreshing(boolean refreshing)
    {
        mRefreshing = refreshing;
        if(mRefreshing)
        {
            mAddress = null;
        }
    }



    @Override
    public LookupLocation asLookupLocation()
    {
        return this;
    }


}
