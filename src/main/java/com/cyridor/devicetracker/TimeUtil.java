/*
 * Turns lowercase three-letter weekday names into numbers from 1 for Monday to 7 for Sunday,
 * unpacks yyyyMMdd integers into midnight milliseconds, and steps a weekday number forward with
 * wrap-around.
 */
package com.cyridor.devicetracker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class TimeUtil {
    public static String[] sShortWeekdays = { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };
    
    private final static HashMap<String, Integer> sWeekdayStringToNumber = new HashMap<String, Integer>();
    
    // Monday is 1, Sunday is 7
    static {
        sWeekdayStringToNumber.put("mon", 1);
        sWeekdayStringToNumber.put("tue", 2);
        sWeekdayStringToNumber.put("wed", 3);
        sWeekdayStringToNumber.put("thu", 4);
        sWeekdayStringToNumber.put("fri", 5);
        sWeekdayStringToNumber.put("sat", 6);
        sWeekdayStringToNumber.put("sun", 7);
    }

    /**
     * Returns null for any name not in the map, including capitalised forms such as "Mon".
     */
    public static Integer getDayOfWeek(String weekDay) {
        return sWeekdayStringToNumber.get(weekDay);
    }
    
    /**
     * The int packs year*10000 + month*100 + day. Month is reduced by one because
     * GregorianCalendar months start at 0, and the result is midnight in the default time zone.
     */
    public static long getDateMidnightMillis(int date) {
        int year = date / 10000;
        int month = (date - year * 10000) / 100;
        int day = date - year * 10000 - month * 100;
        
        Calendar c = new GregorianCalendar(year, month - 1, day);
        return c.getTimeInMillis();
    }
    
    public static int getNextDayOfWeek(int dayOfWeek) {
        // 7 % 7 + 1 gives 1, so Sunday wraps to Monday, while 3 gives 4.
        return (dayOfWeek % 7) + 1;
    }
}
