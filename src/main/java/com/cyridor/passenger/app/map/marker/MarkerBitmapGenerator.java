package com.cyridor.passenger.app.map.marker;

import android.graphics.Bitmap;

import com.cyridor.passenger.core.map.marker.Marker;

import io.reactivex.Single;

/**
 * Makes the icon of a marker; the bitmap, or an error, comes once the Single is subscribed.
 */
public interface MarkerBitmapGenerator
{
    Single<Bitmap> getMarkerBitmap(Marker marker);
}
