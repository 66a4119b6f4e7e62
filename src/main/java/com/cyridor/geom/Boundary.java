package com.cyridor.geom;

import com.cyridor.devicetracker.datatypes.FixCoords;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.LoggerFactory;

/**
 * A polygon of points where x is longitude and y is latitude, both in degrees.
 */
public class Boundary {

	private Point[] mPoints = new Point[0];
	double mArea = 0.0f;
	Rect mBounds = new Rect();
	Point mCenter = new Point();

	public Boundary() {

	}

	private void calcBounds() {
		// Min starts above and max below any lon/lat, so the first point overwrites both. With no
		// points the box stays inverted and contains nothing.
		mBounds.mMin = new Point(200, 90);
		mBounds.mMax = new Point(-200, -90);

		for (int i = 0; i < mPoints.length; i++) {
			mBounds.mMin.x = mPoints[i].x < mBounds.mMin.x ? mPoints[i].x : mBounds.mMin.x;
			mBounds.mMin.y = mPoints[i].y < mBounds.mMin.y ? mPoints[i].y : mBounds.mMin.y;

			mBounds.mMax.x = mPoints[i].x > mBounds.mMax.x ? mPoints[i].x : mBounds.mMax.x;
			mBounds.mMax.y = mPoints[i].y > mBounds.mMax.y ? mPoints[i].y : mBounds.mMax.y;
		}
	}

	/**
	 * @return The area of the boundary in square degrees lon/lat seems very
	 *         arbitary but serves its function for the near future Which is
	 *         mostly to make sure more complicated (larger) zones sort
	 *         before simple (smaller) zones so the complicated zones become
	 *         the child zones
	 */
	public double calculateArea() {
		double a = 0.0;// Area of the polygon
		if (mPoints.length > 2) {
			// This is the shoelace sum over edges i to i+1; the line after the loop adds the
			// closing edge from n back to 0.
			int n = mPoints.length - 1;
			int i, j = 0;
			for (i = 0; i < n; j = ++i)
				a += ((mPoints[i].x * mPoints[j + 1].y) - (mPoints[j + 1].x * mPoints[i].y));
			a += ((mPoints[n].x * mPoints[0].y) - (mPoints[0].x * mPoints[n].y));
			a /= 2;
			if (a < 0)
				a *= -1;
		}
		mArea = a;

		// The center is the plain average of the vertices, not the area centroid, and it is (0,0)
		// when there are no points.
		mCenter = new Point(0, 0);
		if (mPoints.length > 0) {
			for (int i = 0; i < mPoints.length; i++) {
				mCenter.x += mPoints[i].x;
				mCenter.y += mPoints[i].y;
			}
			mCenter.x /= mPoints.length;
			mCenter.y /= mPoints.length;
		}
		return mArea;
	}

	/**
	 * 
	 * @param p Point to test with x expected as longitude and y latitude
	 * @return True if p is considered to be inside this Boundary
	 */
	public boolean contains(Point p) {
		boolean isInside = false;

		// The box test skips the ray cast for points that are clearly outside.
		if (mBounds.contains(p)) {
			double x = p.x;
			double y = p.y;
			for (int i = 0, j = mPoints.length - 1; i < mPoints.length; j = i++) {
				// Even-odd rule: each edge crossed to the left of p toggles the result. The
				// half-open y test counts a shared vertex only once and keeps the divisor below
				// from being zero.
				if ((((mPoints[i].y < y) && (mPoints[j].y >= y)) || ((mPoints[j].y < y) && (mPoints[i].y >= y)))
						&& ((mPoints[i].x <= x) || (mPoints[j].x <= x))) {
					if (mPoints[i].x + (y - mPoints[i].y) / (mPoints[j].y - mPoints[i].y) * (mPoints[j].x - mPoints[i].x) < x)
						isInside = !isInside;
				}
			}
		}
		return isInside;
	}

	public void fromJSONArray(JSONArray pts) {
		if (pts != null) {
			try {
				// Values come in x,y pairs of fixed-point ints, and an odd trailing value is
				// dropped.
				mPoints = new Point[(pts.length() / 2)];

				for (int i = 0; i < mPoints.length; i++) {
					double x = (double) pts.getInt(i * 2) / FixCoords.CONVERSION_FACTOR;
					double y = (double) pts.getInt(i * 2 + 1) / FixCoords.CONVERSION_FACTOR;
					
					Point p = new Point(x, y);
					mPoints[i] = p;
				}
				// Bounds and area are computed only here, and contains() depends on the bounds.
				calcBounds();
				calculateArea();
				return;
			} catch (JSONException e) {
				LoggerFactory.getLogger(Boundary.class).error("JSONException: " + e.toString());
			}
		}
		// Null or malformed input leaves no points, so isValid() is false and contains() is always
		// false.
		mPoints = new Point[0];
	}

	public Point getCenter() {
		return mCenter;
	}

	public final Point[] getPoints()
	{
		return mPoints;
	}

	public boolean isValid() {
		// Fewer than three points enclose no area.
		return mPoints.length > 2;
	}

	public Rect getBounds() {
		return mBounds;
	}

	public double getArea() {
		return mArea;
	}
}
