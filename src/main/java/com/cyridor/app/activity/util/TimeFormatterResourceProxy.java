/*
 * Supplies localized unit labels to TimeFormatter by mapping each StringId to an Android string
 * resource, read from the Resources passed in at construction.
 */
package com.cyridor.app.activity.util;

import android.content.res.Resources;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.util.TimeFormatter;

public class TimeFormatterResourceProxy implements TimeFormatter.ResourceProxy {
    Resources mResources;

    public TimeFormatterResourceProxy(Resources r) {
        mResources = r;
    }

    /**
     * A null id throws NullPointerException from the switch. Ids not listed here return an empty
     * string instead of failing.
     */
    public String getString(StringId _id) {
        switch (_id) {
            case hour_short:
                return mResources.getString(R.string.time_hour_short);
            case hour_long:
                return mResources.getString(R.string.time_hour_long);
            case hours_long:
                return mResources.getString(R.string.time_hours_long);
            case minute_short:
                return mResources.getString(R.string.time_minute_short);
            case minute_long:
                return mResources.getString(R.string.time_minute_long);
            case minutes_long:
                return mResources.getString(R.string.time_minutes_long);
            case second_short:
                return mResources.getString(R.string.time_second_short);
            case second_long:
                return mResources.getString(R.string.time_second_long);
            case seconds_long:
                return mResources.getString(R.string.time_seconds_long);
            case asap:
                return mResources.getString(R.string.time_ASAP);
            // The day-of-month pattern is the only value taken from branding settings rather than
            // from the Resources object.
            case format_day_of_month:
                return CyriDorBrandingSettings.getDayOfMonthFormat();
            default: {
                return "";
            }
        }
    }
}
