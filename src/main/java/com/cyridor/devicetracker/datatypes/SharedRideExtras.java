package com.cyridor.devicetracker.datatypes;

/**
 * The rideshare choices made while booking: the ShareExtra criteria plus whether sharing is on.
 */
public class SharedRideExtras extends ShareExtra {
	public boolean mIsSharedRide;
}
