/*
 * Adapts a Google Maps fragment to the app's Map interface and forwards touch, camera and marker
 * events to a single MapListener as MapEvent values. initMap must run first, because the map
 * arrives asynchronously and googleMapHandle is null until then. While it is null, nearly every
 * method does nothing or returns null or a default. Calls made before MAP_INITIALIZED are dropped,
 * though setMyLocationEnabled keeps its flag for a later refreshMyLocationState.
 */
package com.cyridor.passenger.app.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.support.v4.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.map.RoutePolyline;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.FixBounds;
import com.cyridor.passenger.app.map.fragment.TouchableFrameLayout;
import com.cyridor.passenger.app.map.fragment.TouchableSupportMapFragment;
import com.cyridor.passenger.app.map.marker.GoogleMapMarker;
import com.cyridor.passenger.app.map.marker.MapMarker;

import java.util.ArrayList;
import java.util.HashMap;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class GoogleMap implements Map {

    /**
     * Key under which MARKER_CLICKED data carries the clicked marker's id string.
     */
    public static final String DATA_MARKER_ID = "marker_id";
    private static final int RC_LOCATION_PERM = 124;
    private TouchableSupportMapFragment supportMapFragment;
    private com.google.android.gms.maps.GoogleMap googleMapHandle;
    private Polyline targetPolyline;
    private Context context;
    private Map.MapListener mapListener;
    /**
     * The location layer state the caller asked for; it is applied only while both location
     * permissions are held.
     */
    private boolean locationEnabled = false;
    private final Fragment fragment;

    public GoogleMap(Context context, TouchableSupportMapFragment supportMapFragment, final Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        this.supportMapFragment = supportMapFragment;
        // Touch callbacks come from the fragment's own view, so they fire even before the map is
        // ready.
        this.supportMapFragment.getTouchView().setListener(new TouchableFrameLayout.EventListener() {
            @Override
            public void touchMove() {
                notifyListener(MapEvent.TOUCH_MOVED,null);
            }

            @Override
            public void touchStart() {
                notifyListener(MapEvent.TOUCH_START,null);
            }

            @Override
            public void touchUp() {
                notifyListener(MapEvent.TOUCH_STOP,null);
            }
        });
    }

    @Override
    public void initMap() {
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                googleMapHandle = googleMap;
                // With no map, no listeners are attached and MAP_INITIALIZED is never sent.
                if (googleMapHandle == null) {
                    boolean GMS_status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context.getApplicationContext()) == ConnectionResult.SUCCESS;
                    String debug_message = "";
                    debug_message += "GMS_status."+(GMS_status?"available":"unavailable") + " ";
                    debug_message += "App_id."+CyriDorAppSettings.appId + " ";
                } else {
                    googleMapHandle.setOnCameraMoveListener(new com.google.android.gms.maps.GoogleMap.OnCameraMoveListener() {
                        @Override
                        public void onCameraMove() {
                            notifyListener(MapEvent.CAMERA_MOVED, null);
                        }
                    });


                    // Zoom is held between 1 and 17, the same two limits that moveCamera uses.
                    googleMapHandle.setBuildingsEnabled(false);
                    googleMapHandle.setMinZoomPreference(1.0f);
                    googleMapHandle.setMaxZoomPreference(17.0f);
                    googleMapHandle.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            HashMap<String, Object> data = new HashMap<>();
                            data.put(DATA_MARKER_ID, marker.getId());
                            notifyListener(MapEvent.MARKER_CLICKED, data);
                            // Returning true consumes the click, so the map's default marker
                            // handling does not run.
                            return true;
                        }
                    });

                    googleMapHandle.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            notifyListener(MapEvent.CAMERA_CHANGED, null);
                        }
                    });
                    // Sent last, after every listener is in place, so a listener reacting to it
                    // works on a fully set-up map.
                    notifyListener(MapEvent.MAP_INITIALIZED,null);
                }
            }
        });
    }

    public Projection getProjection() {
        if (googleMapHandle != null) {
            return googleMapHandle.getProjection();
        } else {
            return null;
        }
    }

    @Override
    public MapMarker addMarker(double lat,double lon) {
        if (googleMapHandle != null) {
            // New markers start hidden and flat against the map.
            return new GoogleMapMarker(googleMapHandle.addMarker(new MarkerOptions().flat(true).position(new LatLng(lat,lon)).visible(false)));
        } else {
            return null;
        }
    }

    @Override
    public void setInfoWindowAdapter(MapInfoAdapter mapInfoAdapter) {
        if (googleMapHandle != null) {
            googleMapHandle.setInfoWindowAdapter(mapInfoAdapter);
        }

    }

    @Override
    public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
        if (googleMapHandle != null)
            googleMapHandle.getUiSettings().setTiltGesturesEnabled(tiltGesturesEnabled);
    }

    @Override
    public void setZoomControlsEnabled(boolean zoomControlsEnabled) {
        if (googleMapHandle != null)
            googleMapHandle.getUiSettings().setZoomControlsEnabled(zoomControlsEnabled);
    }

    @Override
    public void setRotateGesturesEnabled(boolean rotateGesturesEnabled) {
        if (googleMapHandle != null)
            googleMapHandle.getUiSettings().setRotateGesturesEnabled(rotateGesturesEnabled);
    }

    @Override
    public void setCompassEnabled(boolean compassEnabled) {
        if (googleMapHandle != null)
            googleMapHandle.getUiSettings().setCompassEnabled(compassEnabled);
    }

    @Override
    public void setMyLocationButtonEnabled(boolean myLocationButtonEnabled) {
        if (googleMapHandle != null)
            googleMapHandle.getUiSettings().setMyLocationButtonEnabled(myLocationButtonEnabled);
    }

    @Override
    public void setGesturesEnabled(boolean gesturesEnabled) {
        if (googleMapHandle != null)
            googleMapHandle.getUiSettings().setAllGesturesEnabled(gesturesEnabled);
    }

    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        this.locationEnabled = myLocationEnabled;
        refreshMyLocationState();
    }

    /**
     * Without both permissions the location layer is switched off and the permissions are
     * requested through fragment. Once they are granted, EasyPermissions calls this method again,
     * and it then applies locationEnabled.
     */
    @SuppressLint("MissingPermission")
    @AfterPermissionGranted(RC_LOCATION_PERM)
    public void refreshMyLocationState() {
        if (googleMapHandle == null) {
            return;
        }

        String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        if (EasyPermissions.hasPermissions(context, perms)) {
            googleMapHandle.setMyLocationEnabled(locationEnabled);

        } else {
            googleMapHandle.setMyLocationEnabled(false);
            EasyPermissions.requestPermissions(fragment, "Needs location access", RC_LOCATION_PERM, perms);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (googleMapHandle != null) {
            googleMapHandle.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public void setTargetPolylinePoints(ArrayList<Coords> points) {
        if (targetPolyline != null) {
            // Only changes a polyline that setTargetPolyline created; before that, the points are
            // dropped.
            targetPolyline.setPoints(convertPolylinePoints(points));
        }
    }

    @Override
    public void setTargetPolyline(RoutePolyline polyline) {
        if (googleMapHandle != null) {
            PolylineOptions po = new PolylineOptions();
            // Each call adds another polyline to the map and keeps only the newest in
            // targetPolyline, which later point updates and clearSelection act on.
            targetPolyline = googleMapHandle.addPolyline(po.addAll(convertPolylinePoints(polyline.getPoints())).width(polyline.getWidth()).color(polyline.getColor()));
        }

    }

    @Override
    public void clearSelection() {
        if (targetPolyline != null) {
            // Empties the points rather than removing the polyline, so setTargetPolylinePoints can
            // fill it again.
            targetPolyline.setPoints(new ArrayList<LatLng>());
        }
    }

    /**
     * Keeps the input order, mapping each lat to latitude and lon to longitude.
     */
    public ArrayList<LatLng> convertPolylinePoints(ArrayList<Coords> points) {
        ArrayList<LatLng> retList = new ArrayList<>();
        for (Coords c : points) {
            retList.add(new LatLng(c.lat, c.lon));
        }
        return retList;
    }

    @Override
    public void moveCameraToBounds(double latMin, double lonMin, double latMax, double lonMax) {
        if (googleMapHandle != null) {
            try {
                // Fits the box with 150 pixels of padding; any exception thrown while building or
                // applying the update is discarded and the camera stays put.
                googleMapHandle.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(latMin, lonMin), new LatLng(latMax, lonMax)), 150));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public FixBounds getFixBounds() {
        // Before initialization the FixBounds is returned just as constructed.
        FixBounds mapBoundsEstimate = new FixBounds();
        if (googleMapHandle != null) {
            CameraPosition cameraPos = googleMapHandle.getCameraPosition();
            LatLngBounds latLngBounds = googleMapHandle.getProjection().getVisibleRegion().latLngBounds;
            // Spans are in millionths of a degree, times five, so the estimate covers five times
            // the visible span around the camera target. Example: a visible latitude range of 0.01
            // degrees gives 10000, so the span is 50000; with the target at 52.0 the bounds run
            // from 51975000 to 52025000.
            int latSpan = (int) ((latLngBounds.northeast.latitude * 1e6) - (latLngBounds.southwest.latitude * 1e6)) * 5;
            int lonSpan = (int) ((latLngBounds.northeast.longitude * 1e6) - (latLngBounds.southwest.longitude * 1e6)) * 5;

            mapBoundsEstimate.mMin.mLat = (int) (cameraPos.target.latitude * 1e6 - latSpan / 2);
            mapBoundsEstimate.mMin.mLon = (int) (cameraPos.target.longitude * 1e6 - lonSpan / 2);
            mapBoundsEstimate.mMax.mLat = mapBoundsEstimate.mMin.mLat + latSpan;
            mapBoundsEstimate.mMax.mLon = mapBoundsEstimate.mMin.mLon + lonSpan;
        }
        return mapBoundsEstimate;
    }

    @Override
    public void zoomOut() {
        if (googleMapHandle != null)
            googleMapHandle.moveCamera(CameraUpdateFactory.zoomOut());
    }

    @Override
    public void zoomIn() {
        if (googleMapHandle != null)
            googleMapHandle.moveCamera(CameraUpdateFactory.zoomIn());
    }

    @Override
    public void setListener(MapListener listener) {
        mapListener = listener;
    }

    @Override
    public void notifyListener(MapEvent event, HashMap<String, Object> data) {
        // Events raised while no listener is set are dropped, not queued.
        if (mapListener != null) {
            mapListener.onMapEvent(event,data);
        }
    }

    @Override
    public void moveCamera(double lat, double lon) {
        if (googleMapHandle != null) {
            LatLng latLng = new LatLng(lat, lon);
            // Exactly (0, 0) gets zoom 1, the world view; any other point gets zoom 17, the
            // highest zoom allowed.
            googleMapHandle.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, (lat==0&&lon==0) ? 1 : 17));
        }
    }

    @Override
    public Coords getUserLocation() {
        if(googleMapHandle!=null) {
            Location loc = googleMapHandle.getMyLocation();
            // Coords takes longitude first, so the order is the reverse of LatLng; null is
            // returned when there is no map or no location fix.
            if (loc != null)
                return new Coords(loc.getLongitude(),loc.getLatitude());
        }
        return null;
    }

    @Override
    public float getZoom() {
        // The field is read once, so the null check and the zoom use the same map; before
        // initialization the result is 1, the minimum zoom.
        com.google.android.gms.maps.GoogleMap map = googleMapHandle;
        if(map!=null){
           return map.getCameraPosition().zoom;
        }
        return 1;
    }

    @Override
    public Coords getCameraCoords() {
        com.google.android.gms.maps.GoogleMap map = googleMapHandle;
        // Also reads the field once, returns null before initialization, and passes longitude
        // before latitude like getUserLocation.
        return map!=null?new Coords(map.getCameraPosition().target.longitude,map.getCameraPosition().target.latitude):null;

    }
}
