/*
 * Plain data holder pairing tariff and units text with a meter state.
 */
package com.cyridor.common.taximeter.core;

public class MeterReport {
    public String tariff;
    public String units;
    public CoreMeterState state;
}
