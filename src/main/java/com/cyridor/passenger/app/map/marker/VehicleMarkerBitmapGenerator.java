/*
 * Builds a map marker image for a vehicle by stacking three remotely loaded layers. The marker's
 * id selects a vehicle item, whose display_id tag is sent to the branding service for display
 * info, whose top view names the shadow, base and detail images loaded through ImageLoader. Each
 * stage is an RxJava Single, so nothing starts until getMarkerBitmap's result is subscribed, and a
 * failing stage ends that Single with an error. The three image loads run side by side and report
 * into one counter; only the third report decides between composing the bitmap and failing.
 */
package com.cyridor.passenger.app.map.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.cyridor.passenger.core.map.marker.Marker;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleMarkerBitmapGenerator implements MarkerBitmapGenerator {

    private Bitmap bitmap;
    private Canvas canvas;
    private Matrix matrix;
    private Paint paint;

    private InterfaceManager interfaceManager;
    private Context context;

    /**
     * Scale applied to every layer; a 300 by 400 base becomes 100 by 133 pixels, as the int cast
     * drops the fraction of 133.3.
     */
    private final float DEFAULT_SCALE = 1f / 3f;
    private BrandingManager brandingManager;
    private VehicleItemMap vehicleItemMap;

    public VehicleMarkerBitmapGenerator(Context context, BrandingManager brandingManager, InterfaceManager interfaceManager, VehicleItemMap vehicleItemMap) {
        this.context = context;
        this.brandingManager = brandingManager;

        this.interfaceManager = interfaceManager;
        this.vehicleItemMap = vehicleItemMap;
    }

    /**
     * The bitmap, canvas, matrix and paint are created anew on every call, so each call returns
     * its own bitmap built from its arguments.
     */
    private Bitmap buildVehicleBitmap(Bitmap bitmapShadow, Bitmap bitmapBase, Bitmap bitmapDetail) {
        bitmap = null;
        if (bitmap == null) {
            int width = (int) (bitmapBase.getWidth() * DEFAULT_SCALE);
            int height = (int) (bitmapBase.getHeight() * DEFAULT_SCALE);
            // The square's side is the diagonal of the scaled base, so the scaled image stays
            // inside it at any rotation about its centre; for 100 by 133 that is sqrt(10000 +
            // 17689) = 166.4, cut to 166.
            int size = (int) Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));

            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            matrix = new Matrix();
            paint = new Paint();
            paint.setAntiAlias(true);

            matrix.reset();
            // The order matters: the base's centre is moved to the origin, scaled there so it
            // stays centred, then moved to the square's centre. For a 300 by 400 base this is a
            // shift of (-150, -200), a scale of one third and a shift of (83, 83). Shadow and
            // detail go through the same matrix, so they line up with the base only when they
            // share its pixel size.
            matrix.postTranslate(-bitmapBase.getWidth() / 2, -bitmapBase.getHeight() / 2);
            matrix.postScale(DEFAULT_SCALE, DEFAULT_SCALE);
            matrix.postTranslate(size / 2, size / 2);

            // Clears every pixel to fully transparent so areas no layer covers stay see-through.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // The shadow goes down first at roughly half opacity; alpha is set back to 255 before
            // the base, so base and detail draw fully opaque, detail on top.
            paint.setAlpha(127);
            canvas.drawBitmap(bitmapShadow, matrix, paint);

            paint.setAlpha(255);
            canvas.drawBitmap(bitmapBase, matrix, paint);

            canvas.drawBitmap(bitmapDetail, matrix, paint);
        }

        return bitmap;
    }

    /**
     * Wraps the asynchronous Retrofit call in a Single; the request is enqueued only on
     * subscription, and each subscription sends its own request.
     */
    private Single<VehicleDisplayInfo> getVehicleDisplayInfo(final String displayId) {
        return Single.create(new SingleOnSubscribe<VehicleDisplayInfo>() {
            @Override
            public void subscribe(@NonNull final SingleEmitter<VehicleDisplayInfo> e) {
                brandingManager.getBrandService().getDisplayInfo(displayId).enqueue(new Callback<VehicleDisplayInfoContainer>() {
                    @Override
                    public void onFailure(Call<VehicleDisplayInfoContainer> call, Throwable t) {
                        e.onError(t);
                    }

                    @Override
                    public void onResponse(Call<VehicleDisplayInfoContainer> call, Response<VehicleDisplayInfoContainer> response) {
                        // Retrofit leaves the body null for unsuccessful responses, so such an
                        // answer becomes an error carrying the HTTP status code instead of an
                        // empty success.
                        if (response.body() != null) {
                            e.onSuccess(response.body().display_info);
                        } else {
                            e.onError(new Exception("Unable to get data. HTTP Code " + response.code()));
                        }
                    }
                });
            }

        });
    }

    /**
     * Resolves the marker in three steps: read the display id from the vehicle item's tags, fetch
     * display info for it, then load and compose the three layers. Single.create turns an
     * exception thrown inside subscribe into onError, which is how the two missing-data cases
     * below reach the caller.
     */
    @Override
    public Single<Bitmap> getMarkerBitmap(final Marker marker) {
        return Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(@NonNull final SingleEmitter<Bitmap> e) throws Exception {
                VehicleItem vehicleItem = vehicleItemMap.getVehicleItem(marker.getId());
                String displayId;

                if (vehicleItem != null && vehicleItem.vehicleInfo != null && vehicleItem.vehicleInfo.mTags != null) {
                    displayId = vehicleItem.vehicleInfo.mTags.optString("display_id");

                    // An absent or empty display id fails here, before any network request is
                    // made.
                    if (displayId == null || displayId.length() == 0)
                        throw new Exception("No display id in tags.");
                } else {
                    throw new Exception("No vehicle info.");
                }

                // A new observer is created for each subscription, so the three layer slots and
                // the finished-load counter start fresh every time.
                getVehicleDisplayInfo(displayId).subscribe(new SingleObserver<VehicleDisplayInfo>() {
                    Disposable disposable;

                    int loadedResources = 0;
                    Bitmap bitmapShadow = null;
                    Bitmap bitmapBase = null;
                    Bitmap bitmapDetail = null;

                    // Each listener calls this from its failed, complete and cancelled callbacks
                    // but not from started, so the count tracks ended loads. If the shadow fails
                    // while base and detail load, the count still reaches 3 but bitmapShadow is
                    // null, so the Single ends with an error rather than a partial image.
                    public void checkCompletion() {
                        loadedResources++;

                        if (loadedResources == 3) {
                            if (bitmapShadow != null && bitmapBase != null && bitmapDetail != null)
                                e.onSuccess(buildVehicleBitmap(bitmapShadow, bitmapBase, bitmapDetail));
                            else
                                e.onError(new Exception("Missing resources to build vehicle bitmap."));
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable throwable) {
                        e.onError(throwable);
                        disposable.dispose();
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        this.disposable = d;
                    }

                    @Override
                    public void onSuccess(@NonNull VehicleDisplayInfo displayInfo) {
                        // All three image URLs come from the top view, resolved against the
                        // display info id by the branding manager.
                        String id = displayInfo.id;

                        String urlBitmapShadow = brandingManager.getUrlForImageId(id, displayInfo.views.top.images.shadow);
                        String urlBitmapBase = brandingManager.getUrlForImageId(id, displayInfo.views.top.images.base);
                        String urlBitmapDetail = brandingManager.getUrlForImageId(id, displayInfo.views.top.images.detail);

                        // The three loads start back to back and may end in any order; each
                        // listener fills only its own slot before reporting to checkCompletion.
                        ImageLoader.getInstance().loadImage(urlBitmapShadow, interfaceManager.getDisplayImageOptions(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                checkCompletion();
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                bitmapShadow = loadedImage;
                                checkCompletion();
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                checkCompletion();
                            }
                        });

                        ImageLoader.getInstance().loadImage(urlBitmapBase, interfaceManager.getDisplayImageOptions(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                checkCompletion();
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                bitmapBase = loadedImage;
                                checkCompletion();
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                checkCompletion();
                            }
                        });

                        ImageLoader.getInstance().loadImage(urlBitmapDetail, interfaceManager.getDisplayImageOptions(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                checkCompletion();
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                bitmapDetail = loadedImage;
                                checkCompletion();
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                checkCompletion();
                            }
                        });
                    }
                });
            }
        });
    }

}
