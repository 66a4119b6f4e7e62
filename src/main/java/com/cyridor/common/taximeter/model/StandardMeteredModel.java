/*
 * Charges a metered tariff by turning distance and elapsed time into pulses and pricing them stage
 * by stage. buildPulseStages turns the formula's initial price and distance rates into stages.
 * Each stage has a cumulative pulse end, a block of pulses sold at a block price, and a changeover
 * speed used to impute distance from time. consume repeatedly takes the larger of the moving and
 * time-imputed pulse counts, buys a block when no pulses are left, and spends what it can.
 * Spending advances the stage by cumulative consumed pulses. Block prices go to the shared
 * run-mode fare when bought, and a TimeRateModel adds a separate time charge.
 */
package com.cyridor.common.taximeter.model;

import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.data.tariff.formula.components.TimeRate;
import com.cyridor.common.taximeter.core.CoreMeterModel;
import com.cyridor.common.taximeter.core.CoreMeterState;
import com.cyridor.common.taximeter.util.PulseGenerator;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardMeteredModel implements CoreMeterModel {

    final static Logger logger = LoggerFactory.getLogger(StandardMeteredModel.class);

    /**
     * Counts consume calls.
     */
    int ticks;

    /**
     * Prices are stored multiplied by 1000. absoluteStageEnd is cumulative over all earlier
     * stages.
     */
    public static class PulseStage {
        public long absoluteStageEnd=0;
        public long stageSize=0;
        public long blockPrice=0;
        public long blockSize=0;
        public double pricePerPulse=0.;
        public double changeOverSpeed=0.;
    }

    public static ArrayList<PulseStage> buildPulseStages(StandardMeteredFormula formula, PulseGenerator pulseGenerator){
        final ArrayList<PulseStage> stages = new ArrayList<>();
        final PulseStage start=new PulseStage();

        long absoluteStageEnd = 0;

        // Stage size and block size are equal, so the first purchase buys the whole initial
        // distance at the initial price.
        start.stageSize = pulseGenerator.generateForMeter(formula.mInitialDistance);
        start.absoluteStageEnd = absoluteStageEnd + start.stageSize;
        start.blockPrice = (long)(formula.mInitialPrice * 1000.0);
        start.blockSize = start.stageSize;
        if(formula.mInitialTime>0){
            // have to estimate using the initial distance and time
            // speed = distance / time
            start.changeOverSpeed = (formula.mInitialDistance / formula.mInitialTime);
        }
        // A zero-sized initial stage keeps pricePerPulse at 0 instead of dividing by zero.
        if(start.blockSize>0){
            start.pricePerPulse = ((double)start.blockPrice) / ((double)start.blockSize);
        }

        stages.add(start);

        absoluteStageEnd = start.absoluteStageEnd;

        for(int i=0; i<formula.mDistanceRates.size(); i++){

            DistanceRate curRate = formula.mDistanceRates.get(i);

            PulseStage curStage = new PulseStage();

            curStage.stageSize = pulseGenerator.generateForMeter(curRate.mForDistance);
            // Adds the running end, so each stage ends where the next one starts.
            curStage.absoluteStageEnd = curStage.stageSize+absoluteStageEnd;
            curStage.blockPrice = (long)(curRate.mRate*1000.);
            curStage.blockSize = pulseGenerator.generateForMeter(curRate.mPerDistance);

            // Rates with a zero block size are dropped without advancing absoluteStageEnd, so
            // their distance span vanishes from the stage layout.
            if(curStage.blockSize==0)continue;

            if(formula.mWaitRate.mRate>0 && formula.mWaitRate.mPerTime>0 && curRate.mRate>0){

                // speed at which waiting and driving cost the same:
                // distance per time that the distance rate charges like the wait rate
                curStage.changeOverSpeed = ((double)curRate.mPerDistance) / ((double)(formula.mWaitRate.mPerTime * (curRate.mRate / formula.mWaitRate.mRate)));

            }


            curStage.pricePerPulse = ((double)curStage.blockPrice) / ((double)curStage.blockSize);

            stages.add(curStage);

            absoluteStageEnd = curStage.absoluteStageEnd;
        }

        // The last rate stage never ends. With only the initial stage, its end stays finite, so
        // getCurrentPulseStage later returns null and consume stops charging pulses.
        if(stages.size()>1){
            PulseStage lastSegment = stages.get(stages.size()-1);
            lastSegment.stageSize = Long.MAX_VALUE;
            lastSegment.absoluteStageEnd=lastSegment.stageSize;
        }

        // Without an initial time, the initial stage borrows the second stage's changeover speed.
        if(formula.mInitialTime<=0 && stages.size()>1){
            // no elegant way to assume for initial section, try to use second section
            stages.get(0).changeOverSpeed = stages.get(1).changeOverSpeed;
        }

        return stages;
    }



    /**
     * curPulseStage becomes null once every stage is used up. availablePulses counts pulses bought
     * but not yet spent.
     */
    public static class State {
        PulseStage curPulseStage;
        long consumedPulses;
        long availablePulses;
    }

    final TimeRateModel timeRateModel;

    final State state = new State();

    final StandardMeteredFormula formula;
    final CoreMeterState taximeterState;

    final ArrayList<PulseStage> pulseStages;

    final PulseGenerator pulseGenerator = new PulseGenerator(1000);

    public StandardMeteredModel(CoreMeterState taximeterState, StandardMeteredFormula formula){

        this.taximeterState = taximeterState;
        this.formula = formula;

        this.timeRateModel = new TimeRateModel(formula.mTimeRate);

        pulseStages = buildPulseStages(formula, pulseGenerator);

        // Index 0 always exists because buildPulseStages always adds the initial stage.
        state.curPulseStage = pulseStages.get(0);

    }


    /**
     * Time is turned into distance at the stage's changeover speed. For example, speed 8 over 3000
     * ms gives 24 for generateForMeter. The larger pulse count wins, so slow movement is charged
     * as time. The movement type is only updated when a wait rate is set.
     */
    private long calculatePulsesToConsume(long distance, long ms_elapsed){
        long distanceImputedFromTime = pulseGenerator.generateForMeter((state.curPulseStage.changeOverSpeed * ms_elapsed) / 1000.);
        long movingPulses = pulseGenerator.generateForMM(distance);
        long consume =  Math.max(distanceImputedFromTime, movingPulses);

        if(formula.mWaitRate!=null && formula.mWaitRate.mRate>0){
            if(distanceImputedFromTime > movingPulses){
                taximeterState.movement = CoreMeterState.MovementType.traffic;
            } else {
                taximeterState.movement = CoreMeterState.MovementType.moving;
            }
        }

        return consume;
    }

    /**
     * The movement fare uses the current stage's pricePerPulse before the stage is advanced.
     */
    private void consumePulses(long pulsesToConsume, long distance, long ms_elapsed, long timestamp){
        state.consumedPulses+=pulsesToConsume;
        state.availablePulses-=pulsesToConsume;

        final CoreMeterState.Counter movement_counter = taximeterState.movement_counters.get(taximeterState.movement);
        movement_counter.distance+=distance;
        movement_counter.time+=ms_elapsed;
        movement_counter.fare+=(pulsesToConsume*state.curPulseStage.pricePerPulse);
        movement_counter.stampTime(timestamp);

        // May become null after the last finite stage, which ends the consume loop.
        this.state.curPulseStage = getCurrentPulseStage();
    }

    private void purchasePulses(){

        long purchased_pulses=0;
        long purchased_price=0;

        // Pulses left before the current stage's cumulative end.
        final long avaialblePulsesInCurrentStage = state.curPulseStage.absoluteStageEnd - state.consumedPulses;

        // Near a stage end, a partial block is sold at a proportional price. For example,
        // blockSize 100 at price 500 with 40 pulses left gives 0.4, so 40 pulses for 200.
        if(avaialblePulsesInCurrentStage < state.curPulseStage.blockSize && state.curPulseStage.stageSize>0){
            // scale down

            double percentage =  ((double)avaialblePulsesInCurrentStage)/((double)state.curPulseStage.blockSize);

            purchased_pulses = (long)(((double)state.curPulseStage.blockSize) * percentage );
            purchased_price = (long)(((double)state.curPulseStage.blockPrice) * percentage );

        } else {

            purchased_price = state.curPulseStage.blockPrice;
            purchased_pulses = state.curPulseStage.blockSize;
        }

        state.availablePulses += purchased_pulses;

        // The fare rises when a block is bought, not as its pulses are spent, so it moves in block
        // steps.
        taximeterState.mode_counters.get(CoreMeterState.Mode.run).fare+=purchased_price;

    }

    /**
     * Splits the step across blocks and stages until both distance and time are used or no stage
     * remains.
     */
    @Override
    public void consume(long distance, long ms_elapsed, long timestamp){
        ticks++;

        long remaining_ms = ms_elapsed;

        while( (distance > 0 || remaining_ms > 0) && state.curPulseStage != null ){

            long pulsesToConsume = calculatePulsesToConsume(distance, remaining_ms);

            // purchase time
            if(state.availablePulses==0){
                purchasePulses();
            }


            long consumed_pulses = 0;
            long consumed_distance = 0;
            long consumed_time = 0;


            // Uses what is available and charges that share of the step. For example, needing 50
            // with 20 left gives 0.4, so 400 of 1000 distance and 1200 of 3000 ms. The rest goes
            // to the next loop iteration.
            if(pulsesToConsume > state.availablePulses){
                double percentage = (((double)state.availablePulses) / ((double)pulsesToConsume));

                consumed_pulses = state.availablePulses;
                consumed_distance = (long)(((double)distance) * percentage + 0.5);
                consumed_time = (long)(((double)remaining_ms) * percentage + 0.5);
            } else {
                consumed_pulses = pulsesToConsume;
                consumed_distance = distance;
                consumed_time = remaining_ms;
            }

            consumePulses(consumed_pulses, consumed_distance, consumed_time, timestamp);

            // Subtracting at least 1 guarantees progress when rounding yields 0 consumed, so the
            // loop cannot stall.
            distance = Math.max(distance - Math.max(consumed_distance,1), 0);
            remaining_ms = Math.max(remaining_ms - Math.max(consumed_time, 1), 0);
        }

        // The time rate applies to the whole step, apart from the pulses.
        taximeterState.mode_counters.get(CoreMeterState.Mode.run).fare += timeRateModel.consume(ms_elapsed);
    }



    /**
     * Linear scan for the first stage whose cumulative end is past the consumed pulses. Returns
     * null when all stages are used.
     */
    public PulseStage getCurrentPulseStage(){

        for(PulseStage stage : pulseStages){
            if(stage.absoluteStageEnd > state.consumedPulses){
                return stage;
            }
        }

        return null;
    }

    public StandardMeteredFormula getStandardMeteredFormula() {
        return formula;
    }

    /**
     * Returns 0 when either the time rate or its period is 0, avoiding a division by zero.
     */
    public float getPriceForTimeRatioWithTimeDiff(float timeDiffMinutes) {
        if (formula.mTimeRate.mRate != 0 && formula.mTimeRate.mPerTime != 0) {
            return (formula.mTimeRate.mRate / formula.mTimeRate.mPerTime) * timeDiffMinutes;
        }
        return 0f;
    }

    @Override
    public CoreMeterState getState() {
        return this.taximeterState;
    }
}
