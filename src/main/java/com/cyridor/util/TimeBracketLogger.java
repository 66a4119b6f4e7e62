/*
 * Counts response times into buckets bounded by the given limits, plus an overflow bucket, and
 * keeps a total to report the average.
 */
package com.cyridor.util;

public class TimeBracketLogger {
	
	private final long[] mBrackets;
	private final int[] mOccurences;
	
	int mTotalCount = 0;
	long mTotalTime = 0;
	
	public TimeBracketLogger(long[] brackets){
		mBrackets = brackets;
		mOccurences = new int[brackets.length+1];
		for(int i=0; i < mOccurences.length; i++){
			mOccurences[i] = 0;
		}
	}
	
	public String getLogText(){
		if(mTotalCount == 0)
			return "No data";
		StringBuilder b = new StringBuilder();
		// Integer division floors the average. For example, 250 ms over 3 messages shows 83 ms.
		b.append("roundtrip avg: " + (mTotalTime / mTotalCount) + "ms on total: " + mTotalCount + " msgs \n");
		int i=0;
		for(i=0; i  < mBrackets.length; i++){
			b.append(mOccurences[i]);
			b.append(" < ");
			b.append(mBrackets[i]);
			b.append("ms, ");
		}
		// After the loop, i equals the number of brackets, so this prints the overflow count
		// against the last limit. It needs at least one bracket.
		b.append(mOccurences[i] + " > " + mBrackets[i-1] + "ms ");
		return b.toString();
	}
	
	public void logTime(long timeMs){
		mTotalTime += timeMs;
		mTotalCount++;
		for(int i=0; i < mBrackets.length; i++){
			// The first limit above the time wins, so the limits are expected in ascending order.
			// With {100, 500}, 50 counts in bucket 0, 300 in bucket 1 and 700 in bucket 2.
			if(timeMs < mBrackets[i]){
				mOccurences[i]++;
				return;
			}
		}
		mOccurences[mBrackets.length]++;
		
	}
	

}
