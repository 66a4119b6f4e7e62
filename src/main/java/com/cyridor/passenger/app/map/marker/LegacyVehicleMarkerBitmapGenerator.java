/*
 * Produces a vehicle marker bitmap as an RxJava Single. Nothing runs until someone subscribes. On
 * subscription it looks up the vehicle item for the marker's id and reads the "type" and "color"
 * strings from its JSON tags. It then asks the live source's image source for the matching bitmap
 * pack. A missing tag fails the Single with the JSONException; otherwise the Single emits one
 * bitmap taken from that pack.
 */
package com.cyridor.passenger.app.map.marker;

import android.graphics.Bitmap;

import com.cyridor.live.LiveImageSource;
import com.cyridor.passenger.app.map.live.LiveSource;
import com.cyridor.passenger.app.map.live.VehicleItemMap;
import com.cyridor.passenger.core.map.marker.Marker;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyVehicleMarkerBitmapGenerator implements MarkerBitmapGenerator
{
    private LiveSource      liveSource;
    private VehicleItemMap  vehicleItemMap;

    public LegacyVehicleMarkerBitmapGenerator(LiveSource liveSource, VehicleItemMap vehicleItemMap)
    {
        this.liveSource     = liveSource;
        this.vehicleItemMap = vehicleItemMap;
    }

    @Override
    public Single<Bitmap> getMarkerBitmap(final Marker marker)
    {
        // The lookup and the image fetch run on whatever thread the subscriber subscribes on, once
        // per subscription.
        return Single.create(new SingleOnSubscribe<Bitmap>()
        {
            @Override
            public void subscribe(@NonNull SingleEmitter<Bitmap> e) throws Exception
            {
                LiveImageSource.BitmapPack pack;
                try
                {
                    JSONObject tags = vehicleItemMap.getVehicleItem(marker.getId()).vehicleInfo.mTags;

                    pack = liveSource.getImageSource().getBitmapPack(tags.getString("type"), tags.getString("color"));
                }
                catch (JSONException ex)
                {
                    e.onError(ex);
                    // Returning here keeps onSuccess from being called on an emitter that has
                    // already signalled an error.
                    return;
                }

                e.onSuccess(pack.getFixedSize(2));
            }
        });
    }
}
