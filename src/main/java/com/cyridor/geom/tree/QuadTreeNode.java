/*
 * A region quadtree node that indexes shapes by their bounding rectangles so that point lookups
 * only test shapes stored near the point. A leaf is added to every descendant whose bounds its
 * shape's bounds intersect, so one leaf can sit in several lists at once. A node keeps its own
 * leaf list until that list passes MAX_LEAVES, then builds four children, pushes every stored leaf
 * down and drops its own list. Lookups descend by the node bounds and then test each stored shape
 * exactly.
 */
package com.cyridor.geom.tree;

import com.cyridor.geom.Point;
import com.cyridor.geom.Rect;

import java.util.Vector;

public class QuadTreeNode {
    public int level;
    public Rect bounds;

    /**
     * Depth at which splitting stops; a node at this level keeps growing its list however many
     * leaves arrive.
     */
    public static final int MAX_LEVEL = 10;

    public static final int MAX_LEAVES = 10;

    /**
     * Null until the node splits, and set back to null by clear(); a node holds either children or
     * leaves, never both.
     */
    QuadTreeNode[] children = null;
    Vector<QuadTreeLeaf> leaves = null;

    public QuadTreeNode(int thisLevel, Rect bounds) {
        this.level = thisLevel;
        this.bounds = bounds;
    }

    /**
     * Quarters the bounds, with each set call given a corner and then a width and height. For the
     * tree root (-200,-90)-(200,90): width 400, height 180, so child 0 starts at (-200,-90) and
     * child 3 at (0,0), each 200 by 90.
     */
    private void createChildren() {
        Point ll = this.bounds.mMin;
        Point ur = this.bounds.mMax;

        double width = ur.x - ll.x;
        double height = ur.y - ll.y;
        double wnew = width / 2;
        double hnew = height / 2;

        Rect[] childBounds = new Rect[4];
        childBounds[0] = new Rect();
        childBounds[0].set(ll.x, ll.y, wnew, hnew);

        childBounds[1] = new Rect();
        childBounds[1].set(ll.x + wnew, ll.y, width - wnew, hnew);

        childBounds[2] = new Rect();
        childBounds[2].set(ll.x, ll.y + hnew, wnew, height - hnew);

        childBounds[3] = new Rect();
        childBounds[3].set(ll.x + wnew, ll.y + hnew, width - wnew, height - hnew);

        children = new QuadTreeNode[4];

        for (int i = 0; i < 4; i++) {
            children[i] = new QuadTreeNode(level + 1, childBounds[i]);
        }
    }

    /**
     * Returns 0 when the shape's bounds miss this node, 1 when it is stored here without a split,
     * and otherwise the sum of what the children return.
     */
    public int addLeaf(QuadTreeLeaf leaf) {
        int count = 0;
        if (bounds.intersects(leaf.mShape.getBounds())) {
            if (children != null) {
                for (int i = 0; i < 4; ++i) {
                    count += children[i].addLeaf(leaf);
                }
            } else {
                if (leaves == null) {
                    leaves = new Vector<QuadTreeLeaf>();
                }
                leaves.add(leaf);

                // Children must exist before the loop below, and this node's list is left intact
                // while it is copied down. Each child checks its own size again, so a crowded
                // quadrant can split further in the same call.
                if (leaves.size() > MAX_LEAVES && level < MAX_LEVEL) {
                    // create children
                    createChildren();

                    // move all leaves into every child they intersect
                    for (int i = 0; i < 4; ++i) {
                        for (int j = 0; j < leaves.size(); ++j) {
                            count += children[i].addLeaf(leaves.get(j));
                        }
                    }

                    // remove the leaves list (now empty in this node)
                    leaves.clear();
                    // Nulling the list keeps the rule that a node with children holds no leaves.
                    leaves = null;
                } else {
                    count = 1;
                }
            }
        }
        return count;
    }

    // remove data from everything
    public void clear() {
        if (children != null) {
            for (int i = 0; i < 4; ++i) {
                children[i].clear();
                children[i] = null;
            }
            children = null;
        } else {
            if (leaves != null) {
                leaves.clear();
                leaves = null;
            }
        }
    }

    /**
     * Appends to segments every stored leaf whose shape contains the point; the bounds test prunes
     * whole subtrees, and the final shape test filters out leaves that only share a quadrant.
     */
    public void getLeaves(Point point, Vector<QuadTreeLeaf> segments) {
        if (bounds.contains(point)) {
            if (children != null) {
                for (int i = 0; i < 4; ++i) {
                    children[i].getLeaves(point, segments);
                }
            } else if (leaves != null) {

                for (int i = 0; i < leaves.size(); ++i) {
                    if (leaves.get(i).mShape.contains(point)) {
                        segments.add(leaves.get(i));
                    }
                }
            }
        }
    }

    /**
     * Removes every entry with the given index from all leaf lists; nodes that have split stay
     * split.
     */
    public void removeLeaf(long index) {
        if (bounds.intersects(bounds)) {
            if (children != null) {
                for (int i = 0; i < 4; i++) {
                    children[i].removeLeaf(index);
                }
            } else if (leaves != null) {

                int i = 0;
                // The index only advances when nothing is removed, because removal shifts the
                // later entries down into slot i.
                while (i < leaves.size()) {
                    if (leaves.get(i).mIndex == index) {
                        leaves.remove(i);
                    } else {

                        ++i;
                    }
                }
            }
        }
    }
}
