/*
 * Builds and caches vehicle marker bitmaps keyed by display id. Callers poll getBitmap with a
 * vehicle item id. The first call for a display id starts the load, and every call returns the
 * cached composite, which stays null until loading succeeds. Loading is a chain of steps: a
 * brand-service request for the display info, then three parallel image downloads (shadow, base,
 * detail), then buildVehicleBitmap, which composites them scaled by vehicle size and screen
 * density. Each entry's status moves from PENDING to LOADING and then to READY or FAILED. Only
 * PENDING triggers a load, so a failed entry is never requested again.
 */
package com.cyridor.passenger.app.map.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyridor.app.base.BrandingManager;
import com.cyridor.app.managers.InterfaceManager;
import com.cyridor.common.data.vehicle.VehicleDisplayInfo;
import com.cyridor.common.data.vehicle.VehicleDisplayInfoContainer;
import com.cyridor.passenger.app.map.live.VehicleItem;
import com.cyridor.passenger.app.map.live.VehicleItemMap;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleItemImageLoader
{
    private           Context          context;
    private           VehicleItemMap   vehicleItemMap;
    private           BrandingManager  brandingManager;
    private           InterfaceManager interfaceManager;
          /**
           * One entry per display id, created on first request and never removed; several vehicles
           * sharing a display id share one bitmap.
           */
          private Map<String, VehicleDisplayData> displayDataMap = new HashMap<>();

    /**
     * Reference density the source images are scaled against; on a screen of this density the
     * device factor is 1.
     */
    private final float   XXXHDPI_DENSITY = 4.0f;
    /**
     * Size multiplier per display size, filled in the constructor with 0.8, 1.0 and 1.2.
     */
    private       Map<VehicleDisplayInfo.Size, Float> sizeFloatMap   =
            new EnumMap<>(VehicleDisplayInfo.Size.class);


    public enum VehicleDisplayDataStatus
    {
        PENDING, LOADING, READY, FAILED
    }

    private class VehicleDisplayData
    {
        public String              displayId;
        public VehicleDisplayDataStatus status;
        public VehicleDisplayInfo  displayInfo;
        /**
         * Stays null unless status is READY.
         */
        public Bitmap              fullBitmap;

        public VehicleDisplayData(String displayId)
        {
            status = VehicleDisplayDataStatus.PENDING;
            this.displayId = displayId;
        }
    }

    public VehicleItemImageLoader(Context context, BrandingManager brandingManager, InterfaceManager interfaceManager, VehicleItemMap vehicleItemMap)
    {
        sizeFloatMap.put(VehicleDisplayInfo.Size.small, 0.8f);
        sizeFloatMap.put(VehicleDisplayInfo.Size.standard, 1.0f);
        sizeFloatMap.put(VehicleDisplayInfo.Size.large, 1.2f);

        this.context = context;
        this.brandingManager = brandingManager;
        this.interfaceManager = interfaceManager;
        this.vehicleItemMap = vehicleItemMap;
    }

    /**
     * Setting LOADING before the request starts means later getBitmap calls for the same entry do
     * not start a second request.
     */
    private void beginLoadingImage(final VehicleDisplayData displayData)
    {
        displayData.status = VehicleDisplayDataStatus.LOADING;

        Call<VehicleDisplayInfoContainer> call =
                brandingManager.getBrandService()
                               .getDisplayInfo(displayData.displayId);
        call.enqueue(new Callback<VehicleDisplayInfoContainer>()
        {
            @Override
            public void onResponse(Call<VehicleDisplayInfoContainer> call, Response<VehicleDisplayInfoContainer> response)
            {
                // Retrofit gives a null body for unsuccessful responses, so those end as FAILED
                // without fetching any images.
                if (response.body() != null)
                {
                    displayData.displayInfo = response.body().display_info;
                    // subscribeOn places the three image-load calls on the main thread. observeOn
                    // delivers the result callbacks on a computation thread, so the entry's fields
                    // are written off the main thread.
                    generateBitmap(displayData).observeOn(Schedulers.computation())
                                               .subscribeOn(AndroidSchedulers.mainThread())
                                               .subscribe(new SingleObserver<Bitmap>()
                                               {
                                                   Disposable disposable;
                                                   @Override
                                                   public void onSubscribe(@NonNull Disposable d)
                                                   {
                                                       disposable = d;
                                                   }

                                                   @Override
                                                   public void onSuccess(@NonNull Bitmap fullBitmap)
                                                   {
                                                       displayData.fullBitmap = fullBitmap;
                                                       displayData.status = VehicleDisplayDataStatus.READY;
                                                       // The subscription is disposed once the single
                                                       // result has been stored.
                                                       disposable.dispose();
                                                   }

                                                   @Override
                                                   public void onError(@NonNull Throwable e)
                                                   {
                                                       displayData.status = VehicleDisplayDataStatus.FAILED;
                                                       disposable.dispose();
                                                   }
                                               });
                }
                else
                {
                    displayData.status = VehicleDisplayDataStatus.FAILED;
                }
            }

            @Override
            public void onFailure(Call<VehicleDisplayInfoContainer> call, Throwable t)
            {
                displayData.status = VehicleDisplayDataStatus.FAILED;
            }
        });
    }

    private Bitmap buildVehicleBitmap(VehicleDisplayInfo.Size size, Bitmap shadow, Bitmap base, Bitmap detail)
    {
        // Worked example: for standard size, 1.0 × 0.65 × (density 2.0 / 4.0) = 0.325, so a
        // 400×400 base becomes a 130×130 bitmap. The zero check falls back to a factor of 1.0.
        float scale = sizeFloatMap.get(size);

        if (scale == 0.0f)
            scale = 1.0f;

        scale *= 0.65f;

        scale *= (context.getResources()
                         .getDisplayMetrics().density / XXXHDPI_DENSITY);

        // The output size comes from the base image alone, so the shadow and detail are drawn
        // under the same transform and clipped to the base's scaled bounds.
        int width = (int)(base.getWidth() * scale);
        int height = (int)(base.getHeight() * scale);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas        c = new Canvas(bitmap);
        Matrix        m = new Matrix();
        Paint         p = new Paint();
        p.setAntiAlias(true);

        m.reset();
        // The matrix moves the base's centre to the origin, scales it, then moves it to the
        // output's centre, so all three layers share one centre point.
        m.postTranslate(-1 * base.getWidth() / 2, -1 * base.getHeight() / 2);
        m.postScale(scale, scale);
        m.postTranslate(width / 2, height / 2);

        // Starts from a fully transparent canvas so only the drawn layers show on the map.
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        p.setAlpha(51); // 51 Alpha == 20%

        // Drawing order matters: the shadow goes first at reduced alpha, then the base and detail
        // at full alpha, so the detail ends up on top.
        c.drawBitmap(shadow, m, p);

        p.setAlpha(255);
        c.drawBitmap(base, m, p);
        c.drawBitmap(detail, m, p);

        return bitmap;
    }

    /**
     * Wraps the three image downloads in a Single that emits the composite once all three loads
     * have reported back. It fails if any of them did not produce an image.
     */
    private Single<Bitmap> generateBitmap(final VehicleDisplayData displayData)
    {
        return Single.create(new SingleOnSubscribe<Bitmap>()
        {
            private SingleEmitter<Bitmap> emitter;

            // Counts finished loads whether they succeeded, failed or were cancelled; each
            // listener reports exactly one of these outcomes.
            private int    loadedResources = 0;
            private Bitmap shadow          = null;
            private Bitmap base            = null;
            private Bitmap detail          = null;

            public void checkCompletion()
            {
                loadedResources++;

                // The result is decided only after all three callbacks have fired. If one image is
                // missing, for example the detail load failed, the Single errors even though the
                // other two loaded.
                if (loadedResources == 3)
                {
                    if (shadow != null && base != null && detail != null)
                    {
                        // The size factor comes from the top view's size, the same view whose
                        // three images are loaded.
                        emitter.onSuccess(buildVehicleBitmap(displayData.displayInfo.views.top.size, shadow, base, detail));
                    }
                    else
                    {
                        emitter.onError(new Exception("Missing resources to build vehicle bitmap."));
                    }
                }
            }

            @Override
            public void subscribe(@NonNull SingleEmitter<Bitmap> e) throws Exception
            {
                // The emitter is kept for checkCompletion, which the image-loader callbacks invoke
                // later.
                emitter = e;

                VehicleDisplayInfo displayInfo = displayData.displayInfo;
                String brandId = displayInfo.id;

                // Each URL is formed from the brand id and one image id of the top view.
                String shadowUrl = brandingManager.getUrlForImageId(brandId, displayInfo.views.top.images.shadow);
                String baseUrl   = brandingManager.getUrlForImageId(brandId, displayInfo.views.top.images.base);
                String detailUrl = brandingManager.getUrlForImageId(brandId, displayInfo.views.top.images.detail);

                // The three loads run concurrently and may finish in any order; only the counter
                // decides completion.
                ImageLoader.getInstance().loadImage(shadowUrl,
                                                    interfaceManager.getDisplayImageOptions(),
                                                    new ImageLoadingListener()
                                                    {
                                                        @Override
                                                        public void onLoadingStarted(String imageUri, View view)
                                                        {
                                                        }

                                                        // A failed load leaves its bitmap null but still
                                                        // counts toward the three results, so the Single can
                                                        // still finish with an error.
                                                        @Override
                                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                                                        {
                                                            checkCompletion();
                                                        }

                                                        @Override
                                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                                                        {
                                                            shadow = loadedImage;
                                                            checkCompletion();
                                                        }

                                                        @Override
                                                        public void onLoadingCancelled(String imageUri, View view)
                                                        {
                                                            checkCompletion();
                                                        }
                                                    });

                ImageLoader.getInstance().loadImage(baseUrl,
                                                    interfaceManager.getDisplayImageOptions(),
                                                    new ImageLoadingListener()
                                                    {
                                                        @Override
                                                        public void onLoadingStarted(String imageUri, View view)
                                                        {
                                                        }

                                                        @Override
                                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                                                        {
                                                            checkCompletion();
                                                        }

                                                        @Override
                                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                                                        {
                                                            base = loadedImage;
                                                            checkCompletion();
                                                        }

                                                        @Override
                                                        public void onLoadingCancelled(String imageUri, View view)
                                                        {
                                                            checkCompletion();
                                                        }
                                                    });

                ImageLoader.getInstance().loadImage(detailUrl,
                                                    interfaceManager.getDisplayImageOptions(),
                                                    new ImageLoadingListener()
                                                    {
                                                        @Override
                                                        public void onLoadingStarted(String imageUri, View view)
                                                        {
                                                        }

                                                        @Override
                                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                                                        {
                                                            checkCompletion();
                                                        }

                                                        @Override
                                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                                                        {
                                                            detail = loadedImage;
                                                            checkCompletion();
                                                        }

                                                        @Override
                                                        public void onLoadingCancelled(String imageUri, View view)
                                                        {
                                                            checkCompletion();
                                                        }
                                                    });
            }
        });
    }

    /**
     * Returns the cached entry, creating a PENDING one on first request so that getBitmap starts
     * its load.
     */
    private VehicleDisplayData getVehicleDisplayData(String displayId)
    {
        VehicleDisplayData data = displayDataMap.get(displayId);
        if (data == null)
        {
            data = new VehicleDisplayData(displayId);

            displayDataMap.put(displayId, data);
        }

        return data;
    }

    /**
     * Returns null when the vehicle item is unknown, has no display id, or its image is still
     * loading or has failed. Otherwise it returns the shared composite for the item's display id.
     */
    public Bitmap getBitmap(String id)
    {
        VehicleItem vehicleItem = vehicleItemMap.getVehicleItem(id);
        if (vehicleItem != null && vehicleItem.getDisplayId() != null)
        {
            VehicleDisplayData vehicleDisplayData = getVehicleDisplayData(vehicleItem.getDisplayId());
            // Only a fresh entry starts loading. LOADING, READY and FAILED entries just return
            // what is cached.
            if (vehicleDisplayData.status == VehicleDisplayDataStatus.PENDING)
            {
                beginLoadingImage(vehicleDisplayData);
            }

            return vehicleDisplayData.fullBitmap;
        }

        return null;
    }
}
