/*
 * Picks the first nonzero time among pick-up, scheduled and created, in that order, and formats it
 * with TimeFormatter. It returns null when all three are zero.
 */
package com.cyridor.util;

import com.cyridor.devicetracker.datatypes.BaseJob;

public class JobUtil {

	public static String getDisplayDate(BaseJob job){
		String displayTime = null;
		long t =job.mStateTimes.mTimePickedUp;
		if(t != 0){
			displayTime = TimeFormatter.timeStringFromTimeMillis(t, 0);
		}else{
			t = job.mScheduledWhen;
			if(t != 0){
				displayTime =  TimeFormatter.timeStringFromTimeMillis(t, 0);
			}else{
				t = job.mCreated;
				if(t != 0){
					displayTime =  TimeFormatter.timeStringFromTimeMillis(t, 0);
				}
			}
		}
		return displayTime;
	}
	
}
