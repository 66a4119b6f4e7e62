/*
 * Prints taximeter counter snapshots to standard output, showing values kept in thousandths as
 * numbers with two decimals. The run and wait loggers take counters from a CoreMeterState's maps
 * and pass each one to formatCounter, which formats every number through milliFormat.
 */
package com.cyridor.common.taximeter.util;

import com.cyridor.common.taximeter.core.CoreMeterState;

import java.text.DecimalFormat;

public class TaximeterLogUtil {

    static DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Left-aligns the description in 10 characters and right-aligns each number in 10, so
     * successive lines line up as columns under the state name.
     */
    public static String formatCounter(final String description, final CoreMeterState.Counter counter) {
        return String.format("%-10s: %10s m, %10s s, fare: %10s", description, milliFormat(counter.distance), milliFormat(counter.time),
                milliFormat(counter.fare));
    }

    /**
     * Prints the state name, then the run-mode total followed by its split into moving and traffic
     * counters, then a separator line.
     */
    public static void logRunState(final String stateName, final CoreMeterState state) {

        final CoreMeterState.Counter run_counter = state.mode_counters.get(CoreMeterState.Mode.run);

        final CoreMeterState.Counter moving_counter = state.movement_counters.get(CoreMeterState.MovementType.moving);
        final CoreMeterState.Counter traffic_counter = state.movement_counters.get(CoreMeterState.MovementType.traffic);

        System.out.println(String.format("%s%n%s%n%s%n%s", stateName, formatCounter("run", run_counter), formatCounter("moving", moving_counter),
                formatCounter("traffic", traffic_counter)));

        System.out.println("-------------------------------------------------");
    }

    /**
     * Same layout for wait mode: the wait total, then the initial, free and paid wait counters,
     * then the separator.
     */
    public static void logWaitState(final String stateName, final CoreMeterState state) {

        final CoreMeterState.Counter wait_counter = state.mode_counters.get(CoreMeterState.Mode.wait);

        final CoreMeterState.Counter initial_counter = state.wait_counters.get(CoreMeterState.WaitType.initial);
        final CoreMeterState.Counter free_counter = state.wait_counters.get(CoreMeterState.WaitType.free);
        final CoreMeterState.Counter paid_counter = state.wait_counters.get(CoreMeterState.WaitType.paid);

        System.out.println(String.format("%s%n%s%n%s%n%s%n%s", stateName, formatCounter("wait", wait_counter), formatCounter("initial",
                initial_counter), formatCounter("free", free_counter), formatCounter("paid", paid_counter)));

        System.out.println("-------------------------------------------------");
    }

    /**
     * Divides by 1000.0 so the fraction survives before formatting; the shared pattern always
     * prints two decimals, so 1500 becomes 1.50 and 7 becomes 0.01.
     */
    public static String milliFormat(final long number) {
        return decimalFormat.format(number / 1000.0);
    }
}
