package com.cyridor.geom;

/**
 * A plane point; for geographic use x is longitude and y latitude.
 */
public class Point {
	public double x;
	public double y;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
