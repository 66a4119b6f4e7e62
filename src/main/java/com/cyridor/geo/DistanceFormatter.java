/*
 * Turns a distance in meters into display text in the current unit system. distanceToString picks
 * a unit, either from the caller's preference or by the size of the distance, and then passes the
 * meters and the unit to a formatter. The default formatter prints the number with one decimal or
 * none, followed by the unit's short name. The unit system is a single static setting shared by
 * every caller and defaults to METRIC, so changing it affects all later formatting.
 */
package com.cyridor.geo;

import com.cyridor.geo.distance.BaseUnitSystem;
import com.cyridor.geo.distance.DistanceUnit;

import java.util.Locale;

public class DistanceFormatter {

    /**
     * The callback receives the raw meters together with the chosen unit, so it must do its own
     * conversion.
     */
    public interface DistanceStringFormatter {
        String toDistanceString (double meters, DistanceUnit distanceUnit);
    }

    public enum PreferredDistanceUnit {
        NONE,
        SHORTEST,
        LONGEST
    }

    private static final DistanceStringFormatter defaultDistanceStringFormatter = new DistanceStringFormatter(){
        @Override
        public String toDistanceString(double meters, DistanceUnit distUnit) {
            double dist = distUnit.convertMeters(meters);
            // Values below 100 in any unit other than the shortest get one decimal, so 1.25 prints
            // as 1.3. Values of 100 or more, and every value in the shortest unit, print as whole
            // numbers.
            if (dist < 100 && !getBaseUnitSystem().getShortestDistanceUnit().equals(distUnit)){
                return String.format("%.1f %s", dist, distUnit.getShortName());
            } else {
                return String.format("%.0f %s", dist, distUnit.getShortName());
            }
        }};

    private static BaseUnitSystem baseUnitSystem = BaseUnitSystem.METRIC;

    private static DistanceUnit getDistanceUnit(double distanceInMeters, PreferredDistanceUnit preferredDistanceUnit){
        DistanceUnit distanceUnit = null;
        // A null preference is treated as NONE.
        if (preferredDistanceUnit == null) preferredDistanceUnit = PreferredDistanceUnit.NONE;

        switch (preferredDistanceUnit) {
            case SHORTEST:
                distanceUnit = getBaseUnitSystem().getShortestDistanceUnit();
                break;
            case LONGEST:
                distanceUnit = getBaseUnitSystem().getLongestDistanceUnit();
                break;
            case NONE:
            default:
                //determine the appropriate distance unit
                DistanceUnit[] unitValues = getBaseUnitSystem().getDistanceUnits();
                // Scans the units from the highest index down and stops at the first whose
                // converted value is at least 1. If none reaches 1, the loop ends holding index 0.
                // An empty list leaves null, which distanceToString replaces with METER.
                for (int i = unitValues.length-1; i>=0; i--){
                    distanceUnit = unitValues[i];
                    if (distanceUnit.convertMeters(distanceInMeters) >= 1){
                        break;
                    }
                }
                break;
        }
        return distanceUnit;
    }

    public static BaseUnitSystem getBaseUnitSystem() {
        return baseUnitSystem;
    }

    /**
     * Null restores METRIC, so the static setting is never left null.
     */
    public static void setBaseUnitSystem(BaseUnitSystem baseUnitSystem){
        if (baseUnitSystem != null){
            DistanceFormatter.baseUnitSystem = baseUnitSystem;
        } else {
            //base metric is the default
            DistanceFormatter.baseUnitSystem = BaseUnitSystem.METRIC;
        }
    }

    public static void setBaseUnitSystem(String baseUnitSystemName){
        BaseUnitSystem baseUnitSystem = null;
        if (baseUnitSystemName != null){
            // The name is upper-cased with the root locale, so matching does not depend on the
            // device's case rules; a null name falls through to METRIC.
            baseUnitSystem = BaseUnitSystem.valueOf(baseUnitSystemName.toUpperCase(Locale.ROOT));
        }
        setBaseUnitSystem(baseUnitSystem);
    }

    /**
     * Returns the short name of the longest unit, which can label the output of
     * distanceToLargestUnitString because that output has no unit name.
     */
    public static String getDistanceUnitString() {
        return getBaseUnitSystem().getLongestDistanceUnit().getShortName();
    }

    public static String distanceToLargestUnitString(double distanceInMeters) {
        // Always uses the longest unit and prints only the number, with one decimal below 100, for
        // example 1.5 or 250.
        return distanceToString(distanceInMeters, PreferredDistanceUnit.LONGEST, new DistanceStringFormatter() {
            @Override
            public String toDistanceString(double meters, DistanceUnit distanceUnit) {
                double dist = distanceUnit.convertMeters(meters);
                if (dist < 100){
                    return String.format("%.1f", dist);
                } else {
                    return String.format("%.0f", dist);
                }
            }
        });
    }

    public static String distanceToString(double distanceInMeters) {
        return distanceToString(distanceInMeters, PreferredDistanceUnit.NONE);
    }

    public static String distanceToString(double distanceInMeters, PreferredDistanceUnit preferredDistanceUnit) {
        return distanceToString(distanceInMeters, preferredDistanceUnit, null);
    }

    public static String distanceToString(double distanceInMeters, PreferredDistanceUnit preferredDistanceUnit, DistanceStringFormatter distanceStringFormatter){
        DistanceUnit distanceUnit = getDistanceUnit(distanceInMeters, preferredDistanceUnit);
        // Fallback for when no unit could be chosen.
        if (distanceUnit == null){
            distanceUnit = DistanceUnit.METER;
        }
        if (distanceStringFormatter == null){
            distanceStringFormatter = defaultDistanceStringFormatter;
        }
        return distanceStringFormatter.toDistanceString(distanceInMeters, distanceUnit);
    }
}
