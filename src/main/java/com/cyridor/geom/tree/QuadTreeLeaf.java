package com.cyridor.geom.tree;

import com.cyridor.geom.Boundary;

/**
 * A shape stored in a QuadTreeNode, with the index it is looked up by.
 */
public class QuadTreeLeaf {
	public final int mIndex;
	public final Boundary mShape;

	public QuadTreeLeaf(int index, Boundary shape) {
		mIndex = index;
		mShape = shape;
	}
}
