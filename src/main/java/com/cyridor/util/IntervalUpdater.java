/*
 * Repeats a ticketed task on a Handler. start bumps the ticket and runs the task at once. The task
 * must call doContinue with its ticket to schedule the next run after the subscribers' interval,
 * or after the constructor interval when there are none. An interval of 0 or less, stop, or a
 * newer ticket ends the chain.
 */
package com.cyridor.util;

import android.os.Handler;

public class IntervalUpdater {

	protected TicketRunner mRunnable;
	Handler mHandler;
	int mInterval;
	boolean mRunning = false;
	int mRunningTicket = 0;
	
	public static interface TicketRunner {
		void run(Integer ticket);
	}
	
	public IntervalUpdater(Handler handler, int intervalMs, TicketRunner run){
		mHandler = handler;
		mRunnable = run;
		mInterval = intervalMs;
	}
	
	public void addUpdateSubscriber(UpdateSubscriber sub){
		mUpdateGroup.addSubscriber(sub);
		if(!mRunning)
			start(false);
	}
	
	public void doContinue(Integer ticket){
		// Stale tickets from an earlier start are dropped here, so only one chain keeps posting.
		if(isTicketValid(ticket) == false)
			return;
		int interval = mInterval;
		
		if(mUpdateGroup.isEmpty() == false){
			interval = mUpdateGroup.getInterval();
		}
		if(interval > 0)
			mHandler.postDelayed(new DelayedStart(ticket), interval);
		else
			stop();
	}
	
	public boolean isTicketValid(Integer ticket){
		// The ticket is unboxed for the comparison, so a null ticket throws NullPointerException.
		return mRunning && ticket == mRunningTicket;
	}
	
	public void removeUpdateSubscriber(UpdateSubscriber sub){
		mUpdateGroup.removeSubscriber(sub);
		if(mUpdateGroup.isEmpty())
			stop();
	}
	
	public void start(boolean critical){
		// critical forces a restart while running. The new ticket makes any pending DelayedStart
		// from the old chain do nothing.
		if(mRunning == false || critical){
			mRunningTicket++;
			mRunning = true;
			mRunnable.run(mRunningTicket);
		}
	}
	
	public void stop(){
		mRunning = false;
	}
	
	UpdateGroup mUpdateGroup = new UpdateGroup();
	
	class DelayedStart implements Runnable {
		final int mTicket;
		DelayedStart(int ticket){
			mTicket = ticket;
		}
		@Override
		public void run(){
			// The checks run again when the delay ends, so a stop or a restart during the wait
			// cancels this run.
			if(mRunning){
				if(mTicket == mRunningTicket)
					mRunnable.run(mTicket); 
			}
		}
	}
}
