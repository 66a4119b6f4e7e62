/*
 * Android helpers that render a geocoded Address as text and measure the distance between two
 * coordinates through the platform Location class.
 */
package com.cyridor.geo;

import android.location.Address;
import android.location.Location;

import com.cyridor.devicetracker.datatypes.Coords;

public class Geo {
	
    public static String stringifyAddress(Address a) {
        String addr = "";
        if (a != null) {
            // Joins every address line with newlines, with none after the last; a null address
            // gives an empty string.
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                addr += a.getAddressLine(i);
                if (i != a.getMaxAddressLineIndex()) {
                    addr += "\n";
                }
            }
        }
        return addr;
    }

    public static String stringifyLocalAddress(Address a, String separator) {
        String addr = "";
        if (a != null) {
            int end = a.getMaxAddressLineIndex();
            // Uses at most the first two lines, and adds the separator only between non-empty text
            // so far and a non-empty line.
            if (1 < end) {
                end = 1;
            }
            for (int i = 0; i <= end; ++i) {
                String line = a.getAddressLine(i);
                if (addr.length() > 0 && line.length() > 0) {
                    addr += separator;
                }
                addr += line;
            }
        }
        return addr;
    }
    
	public static double getDistance(Coords start, Coords end) {
        float[] results = {0.0f};
        Location.distanceBetween(start.lat, start.lon, end.lat, end.lon, results);
        // distanceBetween writes the distance in meters into the first slot of the array.
        return results[0];
	}
}
