/*
 * Keeps a subscriber list without duplicates and caches the smallest interval the subscribers
 * report, recomputed on every add and remove. An interval a subscriber changes later is picked up
 * only at the next membership change, and an empty group reports Integer.MAX_VALUE.
 */
package com.cyridor.util;

import java.util.ArrayList;

public class UpdateGroup
{
    ArrayList<UpdateSubscriber> mSubscribers = new ArrayList<>();
    private int                 mInterval    = Integer.MAX_VALUE;

    private void refreshInterval()
    {
        mInterval = Integer.MAX_VALUE;
        for (UpdateSubscriber s : mSubscribers)
        {
            mInterval = Math.min(s.getInterval(), mInterval);
        }
    }

    public void addSubscriber(UpdateSubscriber pSubscriber)
    {
        if (!mSubscribers.contains(pSubscriber))
        {
            mSubscribers.add(pSubscriber);
            refreshInterval();
        }
    }

    public int getInterval()
    {
        return mInterval;
    }

    public boolean isEmpty()
    {
        return mSubscribers.isEmpty();
    }

    public void removeSubscriber(UpdateSubscriber pSubscriber)
    {
        mSubscribers.remove(pSubscriber);
        refreshInterval();
    }

}
