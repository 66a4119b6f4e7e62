/*
 * Holds the drawing data for one route line: a list of coordinates plus a color, a width that
 * starts at 10, and optional start and finish points, with no drawing logic of its own.
 */
package com.cyridor.app.base.activity.map;

import com.cyridor.devicetracker.datatypes.Coords;

import java.util.ArrayList;

public class RoutePolyline {
	private ArrayList<Coords> points;
	private int color;
	private float width;
	private Coords start;
	private Coords finish;

	public RoutePolyline(int color) {
		this.color = color;
		this.width = 10f;
		points = new ArrayList<Coords>();
		clearPath();
	}

	public void clearPath() {
		points.clear();
	}

	public int getColor() {
		return color;
	}

	public Coords getFinish() {
		return finish;
	}

	/**
	 * Returns the live list, not a copy, so points that callers add are the ones clearPath later
	 * removes; setPoints swaps in the caller's list outright.
	 */
	public ArrayList<Coords> getPoints() {
		return points;
	}

	public Coords getStart() {
		return start;
	}

	public float getWidth() {
		return width;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setFinish(Coords finish) {
		this.finish = finish;
	}

	public void setPoints(ArrayList<Coords> points) {
		this.points = points;
	}

	public void setStart(Coords start) {
		this.start = start;
	}

	public void setWidth(float width) {
		this.width = width;
	}
}
