/*
 * Computes seat occupancy along a route from bookings that board at one stop index and alight at a
 * later one. Each Booking becomes a +seats and a -seats CountChange. addBooking keeps these in one
 * list and marks it unsorted, and each query sorts the list first, then walks it once with a
 * running seat count. Adding a booking whose id is already present swaps its old changes for the
 * new ones.
 */
package com.cyridor.devicetracker.bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Tracks seat count changes of bookings along stop indices.
 */
public class SpaceCalculator {
    /**
     * Set by addBooking and cleared after a sort, so the sort runs only when changes were added.
     */
    boolean dirty = true;

    public CountStats mStats = new CountStats();
    ArrayList<CountChange> mCountChanges = new ArrayList<>();
    HashMap<Long, Booking> mBookings = new HashMap<>();


    public static class Booking {
        public Long mId;
        CountChange mIn = new CountChange();
        CountChange mOut = new CountChange();

        public Booking(long id, int seats, int stopIndexIn, int stopIndexOut) {
            mId = id;
            mIn.mIndex = stopIndexIn;
            mIn.mDelta = seats;
            mOut.mIndex = stopIndexOut;
            mOut.mDelta = -seats;
        }
    }

    /**
     * Ordered and compared by index, then by delta, so alightings at an index come before
     * boardings. Two changes with the same index and delta are equal.
     */
    public static class CountChange implements Comparable<CountChange> {
        int mIndex;
        int mDelta;

        public boolean equals(Object other) {
            return other instanceof CountChange && compareTo((CountChange) other) == 0;
        }

        @Override
        public int compareTo(CountChange other) {
            if (mIndex != other.mIndex) {
                return mIndex - other.mIndex;
            }
            return mDelta - other.mDelta;
        }
    }

    public static class CountStats {
        public int mTotal;
        public int mMax;
        public int mStops;
    }


    private void fixDirty() {
        if (dirty) {
            Collections.sort(mCountChanges);
            dirty = false;
        }
    }

    public void addBooking(Booking booking) {
        Booking existingBooking = mBookings.put(booking.mId, booking);

        if (existingBooking != null) {
            removeChange(existingBooking.mIn);
            removeChange(existingBooking.mOut);
        }

        mCountChanges.add(booking.mIn);
        mCountChanges.add(booking.mOut);

        dirty = true;
    }

    /**
     * Matches by identity rather than equals, because two bookings with the same stops and seats
     * have equal changes and equals could remove the other booking's entry.
     */
    private void removeChange(CountChange change) {
        for (int i = 0; i < mCountChanges.size(); i++) {
            if (mCountChanges.get(i) == change) {
                mCountChanges.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the peak seat count over stops i1 to i2-1, counting the load that crosses i1 even
     * when no change lands on i1. Example: 2 seats from 0 to 5 with i1=2 and i2=4: at the change
     * at 5, prevIndex 0 < 2, 5 > 2 and count is 2, so the result is 2.
     */
    public int calculateMaxBetween(int i1, int i2) {
        if (dirty) {
            Collections.sort(mCountChanges);
            dirty = false;
        }
        int max = 0;
        if (!mCountChanges.isEmpty()) {
            int count = 0;
            int prevIndex = 0;

            for (CountChange cc : mCountChanges) {
                // Before cc is applied, count is the load between prevIndex and cc.mIndex, and
                // this records it when that span covers i1. prevIndex starts at 0, so this never
                // fires for i1 <= 0.
                if (prevIndex < i1 && cc.mIndex > i1 && count > max) {
                    max = count;
                }
                count += cc.mDelta;
                if (cc.mIndex >= i1 && cc.mIndex < i2 && count > max) {
                    max = count;
                }
                prevIndex = cc.mIndex;
            }
        }
        return max;
    }


    /**
     * Example: 1 seat from 0 to 3 and 2 seats from 3 to 5 sort to (0,+1),(3,-1),(3,+2),(5,-2). The
     * counts are 1,0,2,0, giving mMax 2, mTotal 3 and mStops 3. mMax is not 3 because alightings
     * sort first.
     */
    public void calculateStats() {
        fixDirty();
        mStats.mMax = 0;
        mStats.mTotal = 0;
        mStats.mStops = 0;
        if (!mCountChanges.isEmpty()) {
            int count = 0;
            int prevStop = -1;
            for (CountChange cc : mCountChanges) {
                count += cc.mDelta;
                if (count > mStats.mMax) {
                    mStats.mMax = count;
                }
                if (cc.mDelta > 0) {
                    mStats.mTotal += cc.mDelta;
                }
                // The list is sorted, so each distinct index is counted once, and prevStop -1 lets
                // index 0 count.
                if (cc.mIndex > prevStop) {
                    mStats.mStops++;
                    prevStop = cc.mIndex;
                }
            }
        }
    }

    public int firstStopIndex() {
        fixDirty();
        return mCountChanges.isEmpty() ? 0 : mCountChanges.get(0).mIndex;
    }

    public int lastStopIndex() {
        fixDirty();
        return mCountChanges.isEmpty() ? 0 : mCountChanges.get(mCountChanges.size() - 1).mIndex;
    }

    /**
     * Treats the ranges as half-open, so ranges that only touch, such as 0–3 and 3–5, do not
     * overlap.
     */
    public boolean overlaps(int start1, int end1, int start2, int end2) {
        return start2 < end1 && end2 > start1;
    }
}
