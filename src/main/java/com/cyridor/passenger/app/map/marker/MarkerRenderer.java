/*
 * Serves as the core layer's marker factory. getMarker hands out RenderableMarkers that hold only
 * a bearing and location until render() puts them on the map. Every access to the shared marker
 * list happens while holding that list's lock, so getMarker, getMarkerId and render() do not
 * interleave on it. Each render() pass drops markers flagged for removal, both from the map and
 * from the list. It then creates or updates the map marker of every other marker and applies
 * whatever bitmap the image loader currently has for it. getMarkerId translates a map marker's own
 * id back to the renderable marker's UUID.
 */
package com.cyridor.passenger.app.map.marker;

import android.graphics.Bitmap;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.passenger.app.map.MapController;
import com.cyridor.passenger.core.map.marker.Marker;
import com.cyridor.passenger.core.map.marker.MarkerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MarkerRenderer implements MarkerFactory
{
    private MapController mapController;

    /**
     * Holds every marker created by getMarker until render() finds it marked for removal.
     */
    private List<RenderableMarker> renderableMarkerList               = new ArrayList<>();
    private VehicleItemImageLoader vehicleItemImageLoader;


    public MarkerRenderer(MapController mapController, VehicleItemImageLoader vehicleItemImageLoader)
    {
        this.mapController = mapController;
        this.vehicleItemImageLoader = vehicleItemImageLoader;
    }

    @Override
    public Marker getMarker(int bearing, double latitude, double longitude)
    {
        // The new marker is not on the map yet; the next render() creates its map marker.
        RenderableMarker marker = new RenderableMarker(bearing, latitude, longitude);

        synchronized (renderableMarkerList)
        {
            renderableMarkerList.add(marker);
        }

        return marker;
    }

    /**
     * Scans the list linearly and returns the matching renderable marker's UUID. It returns null
     * when no rendered marker has that map id.
     */
    public String getMarkerId(String googleMapMarkerId)
    {
        synchronized (renderableMarkerList)
        {
            for (RenderableMarker renderableMarker : renderableMarkerList)
            {
                // Markers not rendered yet have no map marker id
                if (renderableMarker.getMapMarkerId() != null && renderableMarker.getMapMarkerId().equals(googleMapMarkerId))
                {
                    return renderableMarker.getId();
                }
            }

            return null;
        }
    }

    public void render()
    {
        synchronized (renderableMarkerList)
        {
            // The index is advanced only when a marker is kept, because remove(i) shifts the next
            // marker into slot i.
            for (int i = 0; i < renderableMarkerList.size();)
            {
                RenderableMarker marker = renderableMarkerList.get(i);
                if (marker.isMarkedForRemoval())
                {
                    marker.remove();

                    renderableMarkerList.remove(i);
                }
                else
                {
                    // render() must run before setBitmap, because setBitmap uses the map marker
                    // that render() creates on the first pass.
                    marker.render();
                    // The loader returns null until that vehicle's image is ready, so a new marker
                    // stays hidden for the first passes.
                    marker.setBitmap(vehicleItemImageLoader.getBitmap(marker.getId()));

                    ++i;
                }
            }
        }
    }

    /**
     * Carries one vehicle's pending transform and lazily owns its map marker. The map marker is
     * updated only for fields that changed since the last render.
     */
    public class RenderableMarker implements Marker
    {
        private boolean        markedForRemoval = false;
        private MapMarker      vehicleMarker;
        private Bitmap         bitmap;
        /**
         * This random UUID is the marker's own identity, independent of the id the map assigns in
         * mapMarkerId.
         */
        private String         id               = UUID.randomUUID().toString();
        /**
         * Snapshot of the transform last pushed to the map; it is null until the first render.
         */
        private Marker.Transform previousTransform;
        private Marker.Transform transform;
        private String         mapMarkerId;

        public RenderableMarker(int bearing, double latitude, double longitude)
        {
            transform = new Transform(bearing, new FixCoords(longitude, latitude));
        }

        public Bitmap getBitmap()
        {
            return bitmap;
        }

        public String getId()
        {
            return id;
        }

        public String getMapMarkerId()
        {
            return mapMarkerId;
        }

        @Override
        public Marker.Transform getTransform()
        {
            return transform;
        }

        @Override
        public boolean isMarkedForRemoval()
        {
            return markedForRemoval;
        }

        @Override
        public void markForRemoval()
        {
            markedForRemoval = true;
        }

        public void remove()
        {
            if (vehicleMarker != null)
            {
                vehicleMarker.remove();
            }
        }

        public void render()
        {
            if (vehicleMarker == null)
            {
                Coords coords = transform.location.toCoords();
                // The map marker is created hidden and centre-anchored. It becomes visible only
                // once setBitmap supplies a non-null icon.
                vehicleMarker = mapController.addMarker(coords.lat, coords.lon);
                mapMarkerId = vehicleMarker.getId();
                vehicleMarker.setVisible(false);
                vehicleMarker.setAnchor(0.5f, 0.5f);
            }

            if (previousTransform == null || !previousTransform.equals(transform))
            {
                Coords coords = transform.location.toCoords();
                // After the first render, the position is pushed only when latitude or longitude
                // actually differ. A bearing-only change leaves the position untouched.
                if (previousTransform != null
                        && (previousTransform.location.mLat != transform.location.mLat || previousTransform.location.mLon != transform.location.mLon))
                {
                    vehicleMarker.setPosition(coords);
                }
                else if (previousTransform == null)
                {
                    vehicleMarker.setPosition(coords);
                }

                if (previousTransform == null || previousTransform.bearing != transform.bearing)
                {
                    vehicleMarker.setBearing(transform.bearing);
                }

                // The snapshot is a new Transform built from the current one rather than the same
                // reference, so the next comparison is against what was applied.
                previousTransform = new Marker.Transform(transform);
            }
        }

        /**
         * A null bitmap only clears the stored reference and leaves the map marker unchanged. A
         * non-null bitmap requires render() to have created the map marker already.
         */
        public void setBitmap(Bitmap bitmap)
        {
            // Update the marker icon when no bitmap was set yet or the
            // new bitmap is a different instance than the last one.
            if (this.bitmap == null || (this.bitmap != bitmap))
            {
                this.bitmap = bitmap;
                if (this.bitmap != null)
                {
                    vehicleMarker.setIcon(bitmap);
                    vehicleMarker.setVisible(true);
                }
            }

            this.bitmap = bitmap;
        }

        /**
         * The new transform reaches the map on the next render() pass.
         */
        public void setTransform(Marker.Transform transform)
        {
            this.transform = transform;
        }
    }
}
