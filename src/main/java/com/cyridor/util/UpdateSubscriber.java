package com.cyridor.util;

/**
 * One party's wish to be updated every given number of milliseconds. Identity decides equality, so
 * a subscriber counts once in an UpdateGroup however often it is added.
 */
public class UpdateSubscriber
{
	private final int mInterval;

	public UpdateSubscriber(int intervalMs)
	{
		mInterval = intervalMs;
	}

	public int getInterval()
	{
		return mInterval;
	}
}
