/*
 * Splits waiting into initial, free and paid phases relative to a reference timestamp and records
 * it in the shared wait counters. Time before the reference is set or reached is initial. After
 * that, waiting time accumulates and stays free until mDelay seconds have passed. Once paid, the
 * paid counter's fare is recomputed from the formula for the total waited seconds and copied to
 * the wait-mode fare.
 */
package com.cyridor.common.taximeter.model;

import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.taximeter.core.CoreMeterModel;
import com.cyridor.common.taximeter.core.CoreMeterState;

public class WaitRateModel implements CoreMeterModel {

    final CoreMeterState coreState;
    long referenceTimestamp;
    long elapsedWaitMillis=0;

    public WaitRateModel(CoreMeterState coreState, StandardWaitFormula formula){
        this.formula = formula;
        this.coreState = coreState;
    }

    public void setReferenceTime(long timestamp){
        this.referenceTimestamp = timestamp;
    }

    /**
     * The argument is ignored, and the stored reference is returned.
     */
    public long getReferenceTime(long timestamp){
        return this.referenceTimestamp;
    }

    final StandardWaitFormula formula;

    @Override
    public void consume(long distance, long ms_elapsed, long timestamp) {
        final CoreMeterState.WaitType waitType;
        // A reference of 0 means unset, so all time counts as initial.
        if(this.referenceTimestamp==0 || timestamp <= this.referenceTimestamp){
            waitType = CoreMeterState.WaitType.initial;
        } else {
            // The phase is chosen before this step is added, so the step that crosses the delay
            // still counts as free.
            if(elapsedWaitMillis < (this.formula.mDelay * 1000L)){
                waitType = CoreMeterState.WaitType.free;
            } else {
                waitType = CoreMeterState.WaitType.paid;
            }
            // waiting time only counts once past the reference time
            elapsedWaitMillis+=ms_elapsed;
        }

        final CoreMeterState.Counter waitCounter = this.coreState.wait_counters.get(waitType);

        waitCounter.time+=ms_elapsed;
        waitCounter.distance+=distance;

        waitCounter.stampTime(timestamp);

        if(waitType== CoreMeterState.WaitType.paid){
            // Assigned, not added, because the formula prices the whole wait so far. Seconds are
            // truncated and the result is scaled by 1000.
            waitCounter.fare = (long)(1000.0*formula.getWaitPrice((int) (elapsedWaitMillis /1000L)));

            CoreMeterState.Counter curMeterCounter = this.coreState.mode_counters.get(CoreMeterState.Mode.wait);
            curMeterCounter.fare = waitCounter.fare;
        }
    }

    @Override
    public CoreMeterState getState() {
        return this.coreState;
    }
}
