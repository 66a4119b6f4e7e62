/*
 * Axis-aligned rectangle given by min and max corners; intersects and contains treat edges as
 * inclusive, so rectangles that only touch still intersect.
 */
package com.cyridor.geom;

public class Rect
{
	public Point mMin;
	public Point mMax;
	
	public Rect()
	{
	}
	
	public Rect(Point min, Point max)
	{
		set(min, max);
	}
	
	public void set(Point min, Point max)
	{
		mMin = min;
		mMax = max;
	}
	
	/**
	 * A negative width or height puts max below min, and contains then returns false for every
	 * point.
	 */
	public void set(double minX, double minY, double width, double height)
	{
		mMin = new Point(minX, minY);
		mMax = new Point(minX + width, minY + height);
	}
	
	public boolean intersects(Rect r)
	{
		return !((mMax.x < r.mMin.x) || 
				 (mMin.x > r.mMax.x) || 
				 (mMax.y < r.mMin.y) || 
				 (mMin.y > r.mMax.y));
	}
	
	public boolean contains(Point p)
	{
		return ((p.y >= mMin.y) && (p.x >= mMin.x) && (p.y <= mMax.y) && (p.x <= mMax.x));
	}
}
