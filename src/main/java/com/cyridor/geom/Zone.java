/*
 * Holds a zone parsed from JSON: id, optional parent, name, polygon boundary, optional center,
 * queue zone ids, search radius and from/to requirement lists. ZoneComparator orders parents
 * before their children. getActiveCenter falls back to the boundary's vertex average when no valid
 * center was supplied.
 */
package com.cyridor.geom;

import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.job.requirement.Requirement;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class Zone {

	public static final String JS_BOUNDARY = "boundary";
	public static final String JS_CENTER = "center";
	public static final String JS_ID = "id";
	public static final String JS_NAME = "name";
	public static final String JS_PARENT_ID = "parent_id";
	public static final String JS_QUEUES = "qs";
	public static final String JS_SEARCH_RADIUS = "sr";
	public static final String JS_REQUIREMENTS = "rqs";
	public static final String JS_REQUIREMENTS_FROM = "f";
	public static final String JS_REQUIREMENTS_TO = "t";
	
	
	public int mId = 0;
	public int mParentId = 0;
	public String mName = "";
	public Boundary mBoundary;
	public FixCoords mCenter = new FixCoords();
	private int[] mQueueZones = null;
	private int mSearchRadius = 0;
	ArrayList<Requirement> mFromReqs;
	ArrayList<Requirement> mToReqs;

	public static class ZoneComparator implements Comparator<Zone> {
		@Override
		public int compare(Zone left, Zone right) {
			// A parent zone sorts before its children
			if (left.mParentId != right.mParentId) {
				if (left.mId == right.mParentId)
					return -1;
				if (right.mId == left.mParentId)
					return 1;

				// Orders by root id, using the parent id for children and the own id for top-level
				// zones (parent 0), so siblings cluster behind their parent. For example, zone 9
				// with parent 5 against zone 3 with parent 0 compares 5 with 3, so zone 3 sorts
				// first.
				return (left.mParentId != 0 ? left.mParentId : left.mId) - (right.mParentId != 0 ? right.mParentId : right.mId);
			}
			// Zones with the same parent are ordered by id.
			return left.mId - right.mId;
		}
	}

	public Zone(JSONObject obj) throws JSONException {
		fromJSON(obj);
	}
	
	/**
	 * Entries that fail to parse are logged and skipped, and null results are dropped. Returns
	 * null when the array is absent or yields no requirements.
	 */
	private ArrayList<Requirement> reqsFromJSON(JSONArray reqs) {
		if (reqs != null) {
			ArrayList<Requirement> retReqs = new ArrayList<Requirement>();
			for (int i = 0; i < reqs.length(); i++) {
				try {
					Requirement r = Requirement.createFromJSON(reqs.getJSONObject(i));

					if (r != null) {
						retReqs.add(r);
					}
				} catch (JSONException je) {
					LoggerFactory.getLogger(Zone.class).error(null, je);
				}
			}			
			if (!retReqs.isEmpty()) {
				return retReqs;
			}						
		}

		return null;
	}

	/**
	 * A missing id, name or boundary throws, leaving fields assigned before that point already
	 * changed.
	 */
	void fromJSON(JSONObject obj) throws JSONException {
		
		mId = obj.getInt(JS_ID);
		// optInt yields 0 when absent, which the comparator treats as top-level.
		mParentId = obj.optInt(JS_PARENT_ID);
		mName = obj.getString(JS_NAME);
		mBoundary = new Boundary();
		mBoundary.fromJSONArray(obj.getJSONArray(JS_BOUNDARY));
		
		JSONArray center = obj.optJSONArray(JS_CENTER);
		if (center != null) {
			mCenter.fromJSON(center);
		}
		
		JSONArray queueZones = obj.optJSONArray(JS_QUEUES);
		if (queueZones != null) {
			mQueueZones = new int[queueZones.length()];
			for (int i = 0; i < queueZones.length(); i++) {
				// Entries that are not numeric become 0.
				mQueueZones[i] = queueZones.optInt(i);
			}
		}
		
		JSONObject reqs = obj.optJSONObject(JS_REQUIREMENTS);
		// Without "rqs", both requirement lists keep their previous value, which is null on a new
		// zone.
		if (reqs != null) {		
			mFromReqs = reqsFromJSON(reqs.optJSONArray(JS_REQUIREMENTS_FROM));
			mToReqs = reqsFromJSON(reqs.optJSONArray(JS_REQUIREMENTS_TO));
		}
		mSearchRadius = obj.optInt(JS_SEARCH_RADIUS); 
	}

	/**
	 * Returns the zone's center, or the center of the boundary if no valid center is set.
	 * @return The center for the zone
	 */
	public final FixCoords getActiveCenter() {
		if ((mCenter != null) && (mCenter.isValid()))
			return new FixCoords(mCenter.mLon, mCenter.mLat);
		else {
			// This centroid is the vertex average that Boundary.calculateArea stores.
			Point cpt = mBoundary.getCenter();
			return new FixCoords(cpt.x, cpt.y);
		}
	}

	/**
	 * Returns the internal list, which may be null.
	 */
	public final ArrayList<Requirement> getFromReqs() {
		return mFromReqs;
	}

	public int[] getQueueZones() {
		return mQueueZones;
	}
	
	public int getSearchRadius() {
		return mSearchRadius;
	}

	public final ArrayList<Requirement> getToReqs() {
		return mToReqs;
	}
}
