/*
 * Charges a metered tariff by re-evaluating the formula's full fare on running totals of distance
 * and time at each call. Only the increase since the previous call is added to the run-mode fare.
 * The step's speed against a fixed changeover classifies it as moving or traffic, and that
 * movement counter gets the step's distance, time and fare increase. A TimeRateModel adds a
 * separate time charge.
 */
package com.cyridor.common.taximeter.model;

import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.taximeter.core.CoreMeterModel;
import com.cyridor.common.taximeter.core.CoreMeterState;

public class StandardMeteredModelLegacy implements CoreMeterModel {

    final TimeRateModel timeRateModel;

    final StandardMeteredModel.State state = new StandardMeteredModel.State();

    final StandardMeteredFormula formula;
    final CoreMeterState taximeterState;

    long totalMilliMeters=0;
    long totalMilliSeconds=0;

    /**
     * Compared against this step's distance per elapsed millisecond.
     */
    double changeOverSpeed = 30 / 3.6;

    long lastCalculatedFare = 0;

    public StandardMeteredModelLegacy(CoreMeterState taximeterState, StandardMeteredFormula formula){

        this.taximeterState = taximeterState;
        this.formula = formula;

        this.timeRateModel = new TimeRateModel(formula.mTimeRate);

    }

    @Override
    public void consume(long distance, long ms_elapsed, long timestamp){

        totalMilliMeters+=distance;
        totalMilliSeconds+=ms_elapsed;

        // A step with no elapsed time gets speed 0 and is counted as traffic.
        double speed =  ms_elapsed > 0 ? ((double)distance)/((double)ms_elapsed) : 0;

        CoreMeterState.Counter run_counter = taximeterState.mode_counters.get(CoreMeterState.Mode.run);

        taximeterState.movement = speed > changeOverSpeed ? CoreMeterState.MovementType.moving : CoreMeterState.MovementType.traffic;
        final CoreMeterState.Counter movement_counter = taximeterState.movement_counters.get(taximeterState.movement);
        // Totals are divided by 1000 before the formula, and its result is scaled by 1000 to match
        // the counters.
        long fare = (long)(1000. * formula.getFare((float)(((double)totalMilliMeters) / 1000.), (float)(((double)totalMilliSeconds) / 1000.), 0));


        // Only the difference is added. For example, a previous fare of 5000 and a new fare of
        // 5600 add 600.
        run_counter.fare += fare - lastCalculatedFare;

        run_counter.fare += timeRateModel.consume(ms_elapsed);

        movement_counter.distance += distance;
        movement_counter.time += ms_elapsed;
        movement_counter.fare += (fare - lastCalculatedFare);
        movement_counter.stampTime(timestamp);


        // Must be updated last, so the next call's increase is measured from this fare.
        lastCalculatedFare=fare;
    }

    @Override
    public CoreMeterState getState() {
        return this.taximeterState;
    }
}
