/*
 * Indexes zones by id and by boundary for position lookups. addZone records each zone in mZoneMap
 * and inserts a leaf carrying its id into a quadtree whose root spans x -200..200 and y -90..90,
 * with longitude as x and latitude as y. Lookups gather the leaves whose shapes contain a point
 * and then map their ids back to zones through mZoneMap.
 */
package com.cyridor.geom.tree;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.geom.Point;
import com.cyridor.geom.Rect;
import com.cyridor.geom.Zone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class ZoneTree {
    QuadTreeNode mRoot;
    HashMap<Integer, Zone> mZoneMap;

    public ZoneTree() {
        mRoot = new QuadTreeNode(0, new Rect(new Point(-200, -90), new Point(200, 90)));
        mZoneMap = new HashMap<Integer, Zone>();
    }

    /**
     * Duplicate ids are ignored, so a changed zone with a known id does not replace the stored
     * one.
     */
    public void addZone(Zone zone) {
        if (!mZoneMap.containsKey(zone.mId)) {
            mZoneMap.put(zone.mId, zone);
            mRoot.addLeaf(new QuadTreeLeaf(zone.mId, zone.mBoundary));
        }
    }

    public void clear() {
        mZoneMap.clear();
        mRoot.clear();
    }

    /**
     * Returns a new list, so callers can change it without touching the map, though the zones
     * inside are shared.
     */
    public Collection<Zone> getAllZones() {
        ArrayList<Zone> list = new ArrayList<Zone>();
        for (Zone z : mZoneMap.values()) {
            list.add(z);
        }
        return list;
    }

    /**
     * Goes up only one level: it returns the parent when mParentId is nonzero and that id is
     * stored, and otherwise returns the zone itself or null.
     */
    public Zone getMainZone(FixCoords fc) {
        Zone zone = getZone(fc);
        if (zone != null && zone.mParentId != 0) {
            Zone mainZone = mZoneMap.get(zone.mParentId);
            if (mainZone != null) {
                return mainZone;
            }
        }
        return zone;
    }

    /**
     * The fixed-point coordinates are divided by CONVERSION_FACTOR to get degrees. Among all zones
     * containing the point, the one whose boundary has the smallest area wins, so a nested zone
     * beats the zone around it.
     */
    public Zone getZone(FixCoords fc) {
        Vector<QuadTreeLeaf> segments = new Vector<QuadTreeLeaf>();
        mRoot.getLeaves(new Point((double) fc.mLon / FixCoords.CONVERSION_FACTOR, (double) fc.mLat / FixCoords.CONVERSION_FACTOR), segments);
        Zone smallestZone = null;
        if (!segments.isEmpty()) {
            smallestZone = mZoneMap.get(segments.get(0).mIndex);
            for (int i = 1; i < segments.size(); i++) {
                Zone tmpZone = mZoneMap.get(segments.get(i).mIndex);
                if (tmpZone != null && tmpZone.mBoundary.getArea() < smallestZone.mBoundary.getArea()) {
                    smallestZone = tmpZone;
                }
            }
        }
        return smallestZone;
    }

    /**
     * Ids are appended, and the return value is output's total size, which includes anything it
     * held before.
     */
    public int getZones(Coords coords, ArrayList<Integer> output) {
        Vector<QuadTreeLeaf> segments = new Vector<QuadTreeLeaf>();
        mRoot.getLeaves(new Point(coords.lon, coords.lat), segments);
        for (int i = 0; i < segments.size(); i++) {
            output.add(segments.get(i).mIndex);
        }
        return output.size();
    }

    public Zone getZone(int id) {
        return mZoneMap.get(id);
    }
}
