/*
 * Turns periodic time and location samples from a MetricsSource into distance and time charges on
 * meter models. Each tick compares the current sample with the last trigger point. Time is due
 * once min_trigger_interval has passed since the last trigger, and distance once the sample lies
 * at least trigger_radius from the trigger location. On a trigger in run mode, the run model
 * consumes that distance and the time since the last trigger. Separately, every tick adds the time
 * since the previous tick to the current mode's counters and, in wait mode, passes it to the wait
 * model. State holds the last trigger and last tick, and Meta holds running counts.
 */
package com.cyridor.common.taximeter.driver;

import com.cyridor.common.taximeter.core.CoreMeterModel;
import com.cyridor.common.taximeter.core.CoreMeterState;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.geo.GeoHelper;

public class GPSDriver implements TaximeterDriver {

    /**
     * Counters only. totalDistance sums movement between ticks, and processedDistance sums only
     * movement accepted at distance triggers.
     */
    public static class Meta {
        public long totalDistance=0;
        public long processedDistance=0;
        public long triggeredTotal=0;
        public long triggeredLocation;
        public long triggeredTime;
    }

    /**
     * lastTrigger is where distance and time were last consumed, and lastTick is the previous
     * sample. A timestamp of 0 means none yet.
     */
    static class State {
        Measure lastTrigger = new Measure();
        Measure lastTick = new Measure();
        boolean doneInitialTrigger;
    }

    public static class Measure {
        public long timestamp;
        LocationMeasurement location;
    }

    public static class LocationMeasurement {
        public Coords coords;
        public double accuracy;
        public long timestamp;
        public boolean valid;
    }

    public static interface MetricsSource {
        public LocationMeasurement getLocation();
        public long getTime();
    }

    static Config DEFAULT_CONFIG = new Config();

    static {
        // Uses the scaled units of distance_diff. A max_movement of 0 turns off jump rejection,
        // and the minimum trigger interval is 10*1000 milliseconds.
        DEFAULT_CONFIG.trigger_radius = 75000;
        DEFAULT_CONFIG.max_movement = 0;
        DEFAULT_CONFIG.min_trigger_interval = 10*1000;
    }

    public static class Config {

        long trigger_radius = 0;
        long max_movement = 0;
        long min_trigger_interval = 1000;

    }

    final CoreMeterModel waitModel;
    final CoreMeterModel runModel;

    final State state = new State();
    final Meta meta = new Meta();

    final Config config;
    final MetricsSource metrics;

    /**
     * waitModel may be null, in which case wait-mode time is only counted, never charged.
     */
    public GPSDriver(Config config, MetricsSource metrics, CoreMeterModel runModel, CoreMeterModel waitModel){
        this.config = config;
        this.metrics = metrics;
        this.runModel = runModel;
        this.waitModel = waitModel;
    }

    public GPSDriver(MetricsSource metrics, CoreMeterModel runModel, CoreMeterModel waitModel){
        this(DEFAULT_CONFIG, metrics, runModel, waitModel);
    }

    public void tick(){
        boolean consume_time=false;
        boolean consume_distance=false;
        long elapsed_millis=0;

        long timestamp = metrics.getTime();
        LocationMeasurement curLoc = metrics.getLocation();

        // With no trigger yet, time is consumed at once with elapsed_millis still 0.
        if(state.lastTrigger.timestamp>0){
            // A clock that goes backwards is clamped to 0 elapsed rather than a negative charge.
            elapsed_millis = Math.max(timestamp - state.lastTrigger.timestamp, 0);
            consume_time = (elapsed_millis >= config.min_trigger_interval);
        } else {
            consume_time=true;
        }

        final LocationMeasurement lastLoc = state.lastTrigger.location;
        long lastDistanceConsumed = 0;
        long distance_diff=0;

        if(curLoc!=null && curLoc.valid){
            if(lastLoc!=null && lastLoc.valid) {
                // Measured from the last trigger location, not the last tick, so small moves below
                // the radius add up until one sample is far enough away.
                distance_diff = (long)(1000. * GeoHelper.getDistance(lastLoc.coords, curLoc.coords));

                if(distance_diff>=config.trigger_radius){

                    // A step at or beyond max_movement is treated as a jump. The trigger location
                    // moves to the new fix and nothing is charged. For example, with max_movement
                    // 500000 and a diff of 600000, consume_distance stays false.
                    if(config.max_movement>0 && distance_diff>=config.max_movement){
                        // jump
                        state.lastTrigger.location = curLoc;
                        lastDistanceConsumed = 0;
                    } else {
                        meta.processedDistance += distance_diff;
                        lastDistanceConsumed = distance_diff;
                        consume_distance=true;
                    }
                } else {
                    lastDistanceConsumed=0;
                }
                final LocationMeasurement prevTickLoc = state.lastTick.location;
                // Uses the tick-to-tick distance when the previous tick had a valid fix, and
                // otherwise falls back to distance_diff.
                meta.totalDistance += (prevTickLoc!=null && prevTickLoc.valid)
                        ? (long)(1000. * GeoHelper.getDistance(prevTickLoc.coords, curLoc.coords))
                        : distance_diff;
            } else {
                // First valid fix with no valid trigger location. This triggers with 0 distance
                // only so the current fix becomes the trigger location.
                consume_distance=true;
            }
        } else {
            lastDistanceConsumed=0;
        }


        final CoreMeterState meterState = runModel.getState();
        // Both the mode and its counter come from the run model's state, even while in wait mode.
        final CoreMeterState.Counter cur_meter_counter = meterState.mode_counters.get(meterState.mode);

        // In run mode the first tick always triggers once, even if neither time nor distance is
        // due.
        if( (state.doneInitialTrigger==false && meterState.mode == CoreMeterState.Mode.run) || consume_distance || consume_time){

            if(consume_time){
                meta.triggeredTime++;
            }

            if(consume_distance){
                state.lastTrigger.location = curLoc;
                meta.triggeredLocation++;
                // Distance goes to the current mode's counter and the total whatever the mode, but
                // only run mode charges it below.
                cur_meter_counter.distance += lastDistanceConsumed;
                meterState.total_counter.distance += lastDistanceConsumed;
            }

            if(meterState.mode == CoreMeterState.Mode.run) {
                state.doneInitialTrigger = true;
                runModel.consume(lastDistanceConsumed, elapsed_millis, timestamp);
            }

            // Set on every trigger, including pure distance triggers, so the time interval
            // restarts from here.
            state.lastTrigger.timestamp = timestamp;
            meta.triggeredTotal++;
        }

        long elapsed_millis_tick=0;

        // Tick time is counted on every tick after the first, independent of triggers.
        if(state.lastTick.timestamp>0){
            elapsed_millis_tick = Math.max(timestamp - state.lastTick.timestamp, 0);
            cur_meter_counter.time += elapsed_millis_tick;
            cur_meter_counter.stampTime(timestamp);
            meterState.total_counter.time += elapsed_millis_tick;
        }

        if(meterState.mode == CoreMeterState.Mode.wait && waitModel != null){
            // The wait model gets the time since the previous tick, not since the last trigger.
            waitModel.consume(lastDistanceConsumed, elapsed_millis_tick, timestamp);
        }

        // Saved last so the next tick measures its elapsed time and distance from this sample.
        state.lastTick.timestamp = timestamp;
        state.lastTick.location = curLoc;
    }
}
