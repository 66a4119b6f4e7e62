/*
 * Converts elapsed milliseconds or travelled meters into pulse counts at a fixed rate; with 500
 * per unit, 1500 ms gives 750 pulses.
 */
package com.cyridor.common.taximeter.util;

public class PulseGenerator {
    final long pulsesPerLengthUnit;

    public PulseGenerator(long pulses_per_length_unit) {
        super();

        pulsesPerLengthUnit = pulses_per_length_unit;
    }

    public long generateForMM(long ms) {
        return pulsesPerLengthUnit * ms / 1000;
    }

    public long generateForMeter(double meters) {
        return (long) (pulsesPerLengthUnit * meters);
    }
}
