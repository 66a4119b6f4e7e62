/*
 * Accumulates elapsed milliseconds and recomputes the whole time fare from the total on each call,
 * returning only the increase. Truncation to long therefore never builds up across many small
 * steps.
 */
package com.cyridor.common.taximeter.model;

import com.cyridor.common.data.tariff.formula.components.TimeRate;

public class TimeRateModel {

    final TimeRate timeRate;

    long totalMillis=0;
    long fare=0;

    final double pricePerMilliSecond;

    public TimeRateModel(TimeRate timeRate){
        this.timeRate = timeRate;

        if(timeRate.mRate > 0 && timeRate.mPerTime>0) {
            // For example, a rate of 6 per 60 gives 6/(60*1000)*1000 = 0.1 per millisecond. A zero
            // rate or period charges nothing.
            this.pricePerMilliSecond = ((double)timeRate.mRate) / (((double)timeRate.mPerTime) * 1000.) * 1000.;
        } else {
            this.pricePerMilliSecond = 0;
        }
    }

    public long getTotalFare(){
        return fare;
    }

    public long consume(long elapsedMs){
        final long previousFare = fare;

        totalMillis+=elapsedMs;
        fare = (long)(pricePerMilliSecond*((double)totalMillis));

        return fare - previousFare;
    }
}
