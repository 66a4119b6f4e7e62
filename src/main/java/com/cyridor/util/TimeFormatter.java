/*
 * Turns second counts into clock and duration strings, and epoch-millisecond times into date and
 * time strings, all through static state. init(String, String) picks pattern sets from the two
 * lookup maps and rebuilds the clock and day-of-month formatters used by getClock, getFineClock
 * and jobWhenToString. setupDateAndTime builds the formatters behind the jobWhenString methods,
 * and those methods return null until it has run. init(ResourceProxy) supplies the localized words
 * that jobWhenToString and longDurationToString read, so it must run before either of them.
 */
package com.cyridor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Versatile helper class to format durations and times for presenting to the
 * user. The class is not exactly optimized to get rid of all possible String
 * allocations, but provides a robust way of formatting times.
 */
public class TimeFormatter {

    /**
     * Pattern pair for clock output; the field defaults are the 24-hour patterns, which is why the
     * "24H" entry is a bare instance.
     */
    public static class TimeFormats {
        String mFineClock = "HH:mm:ss";
        String mMinuteClock = "HH:mm";
    }

    public static class DateFormats {
        public String mFullDate = "dd/MM/yyyy";
        public String mDayOfMonth = "dd/MM";
    }

    /**
     * Keyed by the time setting passed to init; only "24H" and "12H" are registered, and any other
     * key falls back to a default 24-hour instance.
     */
    static HashMap<String, TimeFormats> sTimeFormatsMap = new HashMap<>();

    static {
        TimeFormats twentyfour = new TimeFormats();
        sTimeFormatsMap.put("24H",twentyfour);
        TimeFormats twelveHour = new TimeFormats();
        twelveHour.mFineClock = "hh:mm:ss a";
        twelveHour.mMinuteClock = "hh:mm a";
        sTimeFormatsMap.put("12H",twelveHour);
    }

    /**
     * Keyed by the lower-case date setting; for example "dd/mm/yyyy" maps to the pattern
     * "dd/MM/yyyy", because in SimpleDateFormat lower-case mm means minutes.
     */
    static HashMap<String, DateFormats> sDateFormatsMap = new HashMap<>();

    static {
        DateFormats ddmm = new DateFormats();
        ddmm.mFullDate = "dd/MM/yyyy";
        ddmm.mDayOfMonth = "dd/MM";
        sDateFormatsMap.put("dd/mm/yyyy",ddmm);
        DateFormats mmdd = new DateFormats();
        mmdd.mFullDate = "MM/dd/yyyy";
        mmdd.mDayOfMonth = "MM/dd";
        sDateFormatsMap.put("mm/dd/yyyy",mmdd);
        DateFormats dotddmm = new DateFormats();
        dotddmm.mFullDate = "dd.MM.yyyy";
        dotddmm.mDayOfMonth = "dd.MM";
        sDateFormatsMap.put("dd.mm.yyyy",dotddmm);
        DateFormats yymmdd = new DateFormats();
        yymmdd.mFullDate = "yyyy-MM-dd";
        yymmdd.mDayOfMonth = "MM-dd";
        sDateFormatsMap.put("yyyy-mm-dd",yymmdd);
    }

    /**
     * Shared scratch calendar for isDifferentDay; callers lock on it because setting the time and
     * reading the field are separate steps on one object.
     */
    private static final Calendar calendar = Calendar.getInstance();

    public static TimeFormats sTimeFormats = new TimeFormats();
    public static DateFormats sDateFormats = new DateFormats();

    static SimpleDateFormat mFineClock = new SimpleDateFormat("HH:mm:ss");
    static SimpleDateFormat mMinuteClock = new SimpleDateFormat("HH:mm");
    /**
     * Until init runs, this "MM/dd" order differs from the "dd/MM" default in DateFormats, so
     * jobWhenToString prints the month first before configuration.
     */
    static SimpleDateFormat mDayOfMonth = new SimpleDateFormat("MM/dd");

    private static ResourceProxy sResources;

    /**
     * Pinned to UTC by setupDateAndTime and used by the two-argument jobWhenString methods, which
     * add their offset to the time themselves.
     */
    private static SimpleDateFormat mDateFormat;
    private static SimpleDateFormat mTimeFormat;
    private static SimpleDateFormat mPhoneDateFormat;
    private static SimpleDateFormat mPhoneTimeFormat;

    /**
     * Hours are not wrapped at 24, so 90000 seconds gives "25:00"; 3725 seconds gives 62 minutes,
     * then 1 hour and 2 minutes, so "01:02", with the seconds dropped.
     */
    public static String daySecondsToClock(int pDaySeconds)
    {
        int minutes = pDaySeconds/60;
        int hours = minutes/60;
        minutes = minutes % 60;

        return String.format("%s:%s", (hours < 10 ? "0" : "") + hours, (minutes < 10 ? "0" : "") + minutes);
    }

    /**
     * The hour field is dropped below one hour: 59 gives "00:59", while 3725 gives "01:02:05".
     */
    public static String digitalDurationToString(int pDurationSeconds)
    {
        int minutes = pDurationSeconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        int seconds = pDurationSeconds % 60;
        if (hours > 0)
        {

            return String.format("%s:%s:%s", (hours < 10 ? "0" : "") + hours, (minutes < 10 ? "0" : "") + minutes, (seconds < 10 ? "0" : "") + seconds);
        }
        else
        {
            return String.format("%s:%s", (minutes < 10 ? "0" : "") + minutes, (seconds < 10 ? "0" : "") + seconds);
        }
    }

    /**
     * Always includes hours, so 59 gives "00:00:59".
     */
    public static String digitalLongDurationToString(int pDurationSeconds)
    {
        int minutes = pDurationSeconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        int seconds = pDurationSeconds % 60;

        return String.format("%s:%s:%s",
                (hours < 10 ? "0" : "") + hours,
                (minutes < 10 ? "0" : "") + minutes,
                (seconds < 10 ? "0" : "") + seconds);
    }

    /**
     * Seconds are truncated, so 3725 gives "1h 2min" and anything under 60 gives "0min".
     */
    public static String durationToString(int pDurationSeconds)
    {
        int minutes = pDurationSeconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        if (hours > 0)
        {
            return String.format("%dh %dmin", hours, minutes);
        }
        else
        {
            return String.format("%dmin", minutes);
        }
    }

    /**
     * Precision falls as the duration grows: 3725 gives "1h 2m"; 600 gives "10m", because seconds
     * are dropped from ten minutes up; 125 gives "2m 5s"; and 45 gives "45s".
     */
    public static String fineDurationToString(int pDurationSeconds)
    {
        int minutes = pDurationSeconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        int seconds = pDurationSeconds % 60;
        if (hours > 0)
        {
            return String.format("%dh %dm", hours, minutes);
        }
        else if (minutes > 9)
        {
            return String.format("%dm", minutes);
        }
        else if (minutes > 0)
        {
            return String.format("%dm %ds", minutes, seconds);
        }
        else
        {
            return String.format("%ds", seconds);
        }
    }

    public static synchronized String getClock(Date pDate)
    {
        synchronized (mMinuteClock)
        {
            return mMinuteClock.format(pDate);
        }
    }

    public static synchronized String getFineClock(Date pDate)
    {
        synchronized (mFineClock)
        {
            return mFineClock.format(pDate);
        }
    }

    /**
     * Unknown or null keys fall back to default instances, a 24-hour clock and dd/MM dates. The
     * method is synchronized on the class like getClock, getFineClock and jobWhenToString, so
     * those calls never run while the formatters are being replaced.
     */
    public static synchronized void init(String datefmt,String timefmt) {
        sTimeFormats = sTimeFormatsMap.get(timefmt);
        sTimeFormats = (sTimeFormats != null)?sTimeFormats:new TimeFormats();
        mFineClock   = new SimpleDateFormat(sTimeFormats.mFineClock);
        mMinuteClock = new SimpleDateFormat(sTimeFormats.mMinuteClock);
        sDateFormats = sDateFormatsMap.get(datefmt);
        sDateFormats = (sDateFormats != null)?sDateFormats:new DateFormats();
        mDayOfMonth  = new SimpleDateFormat(sDateFormats.mDayOfMonth);
    }

    /**
     * Compares the day-of-year field of both times in the default time zone, reusing the shared
     * calendar under its lock; the year field is not read.
     */
    public static boolean isDifferentDay(long pFirst, long pSecond)
    {
        synchronized (calendar)
        {
            calendar.setTimeInMillis(pFirst);
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTimeInMillis(pSecond);
            return day != calendar.get(Calendar.DAY_OF_YEAR);
        }
    }

    public static String jobWhenStringDate(long pTime)
    {
        return mPhoneDateFormat != null ? mPhoneDateFormat.format(new Date(pTime)) : null;
    }

    public static String jobWhenStringTime(long pTime)
    {
        return mPhoneTimeFormat != null ? mPhoneTimeFormat.format(new Date(pTime)) : null;
    }

    /**
     * Zero means the job has no set time and returns the localized asap word. Times on another day
     * get the day-of-month prefix, for example "05/03 14:30", while times today show only the
     * clock.
     */
    public static synchronized String jobWhenToString(long pJobWhen)
    {
        if (pJobWhen == 0)
        {
            return sResources.getString(ResourceProxy.StringId.asap);
        }

        boolean notToday = isDifferentDay(pJobWhen, System.currentTimeMillis());
        Date when = new Date(pJobWhen);

        if (notToday)
        {
            return mDayOfMonth.format(when) + " " + mMinuteClock.format(when);
        }
        else
        {
            return mMinuteClock.format(when);
        }
    }

    /**
     * The singular or plural word is chosen by count greater than 1: 3660 gives "1" plus the
     * hour_long string and "1" plus minute_long; 7200 gives "2" plus hours_long with the minutes
     * omitted; 0 gives "0" plus the singular minute word, because hours is zero.
     */
    public static String longDurationToString(int pDurationSeconds)
    {
        int minutes = pDurationSeconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;

        String result = "";
        if (hours > 0)
        {
            result += String.format("%d %s", hours, sResources.getString((hours > 1 ? ResourceProxy.StringId.hours_long : ResourceProxy.StringId.hour_long)));
            if (minutes > 0)
            {
                result += " ";
            }
        }
        if (minutes > 0 || hours == 0)
        {
            result += String.format("%d %s", minutes, sResources.getString((minutes > 1 ? ResourceProxy.StringId.minutes_long : ResourceProxy.StringId.minute_long)));
        }
        return result;
    }

    /**
     * Both pairs use the same patterns; the UTC pair serves callers that pass an explicit offset,
     * and the other pair formats in the device time zone.
     */
    public static void setupDateAndTime(String pDateFormat, String pTimeFormat)
    {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        mDateFormat = new SimpleDateFormat(pDateFormat);
        mTimeFormat = new SimpleDateFormat(pTimeFormat);
        mDateFormat.setTimeZone(timeZone);
        mTimeFormat.setTimeZone(timeZone);

        mPhoneDateFormat = new SimpleDateFormat(pDateFormat);
        mPhoneTimeFormat = new SimpleDateFormat(pTimeFormat);
    }

    /**
     * With a nonzero base, the index is taken as relative to it and shifted by the zone's raw
     * offset, which ignores daylight saving. For example, index 500, base 1000 and offset 3600000
     * give -3598500. The result reads "null null" if setupDateAndTime has not run.
     */
    public static String timeStringFromTimeMillis(long pTimeIndex, long pBase)
    {
        GregorianCalendar phoneCal = new GregorianCalendar();
        TimeZone timezone = phoneCal.getTimeZone();
        int timezoneOffset = timezone.getRawOffset();

        if (pBase != 0)
        {
            pTimeIndex = (pTimeIndex + pBase) - timezoneOffset;
        }


        return jobWhenStringDate(pTimeIndex) + " " + jobWhenStringTime(pTimeIndex);
    }

    /**
     * The offset is added before formatting in UTC, so an offset of 3600000 shows a time one hour
     * later than UTC.
     */
    public static String jobWhenStringDate(long pTimeIndex, int pServerOffset) {
        return mDateFormat != null ? mDateFormat.format(new Date(pTimeIndex + pServerOffset)) : null;
    }

    public static String jobWhenStringTime(long pTimeIndex, int pServerOffset) {
        return mTimeFormat != null ? mTimeFormat.format(new Date(pTimeIndex + pServerOffset)) : null;
    }

    /**
     * Each entry counts server minutes: an entry of 5 with 60 seconds per minute becomes 300
     * seconds and formats as "5" plus the plural minute word.
     */
    public static String[] longDurationToString(int[] pSubscriptions, int pServerMinuteSeconds)
    {
        String[] subscriptionNames = new String[pSubscriptions.length];
        for (int i = 0; i < pSubscriptions.length; i++)
        {
            int subscriptionTimeSeconds = pSubscriptions[i] * pServerMinuteSeconds;
            subscriptionNames[i] = TimeFormatter.longDurationToString(subscriptionTimeSeconds);
        }
        return subscriptionNames;
    }

    public interface ResourceProxy {
        String getString(StringId pId);

        static enum StringId {
            second_short,
            second_long,
            seconds_long,
            minute_short,
            minute_long,
            minutes_long,
            hour_short,
            hour_long,
            hours_long,
            asap,
            format_day_of_month
        }
    }

    /**
     * Must run before jobWhenToString is called with zero and before longDurationToString, because
     * both dereference sResources.
     */
    public static void init(ResourceProxy resources)
    {
        sResources = resources;
    }


    public static long getActualDate(long pBase, int pServerTimeOffset)
    {
        return pBase + pServerTimeOffset;
    }

}
