package com.pririlin.util;

import android.content.Context;
import android.content.res.Resources;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;
import com.pririlin.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for date/time formatting with Arabic Hijri calendar support.
 */
public final class DateUtils {
    
    /**
     * Returns current timestamp in "yyyy-MM-dd HH:mm:ss" format (US locale).
     */
    public static String getCurrentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        // Locale.US keeps ASCII digits whatever the device locale.
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return mdformat.format(calendar.getTime());
    }
    
    /**
     * Formats a date as a relative time string in Arabic,
     * or as a short Hijri date when it is further in the past.
     * 
     * @param context Context for accessing Arabic resources
     * @param someDate The date to format
     * @return Arabic relative time string
     */
    public static String getRelativeTime(Context context, Date someDate) {
        Calendar someCalendar = Calendar.getInstance();
        someCalendar.setTime(someDate);
        Calendar now = Calendar.getInstance();
        
        // The absolute difference is used, so future dates read like past ones.
        long seconds = Math.abs((now.getTimeInMillis() - someCalendar.getTimeInMillis()) / 1000);
        boolean isYesterday = isYesterday(someCalendar, now);
        
        // Yesterday is checked first, so 23:50 seen at 00:05 reads as yesterday, not as 15
        // minutes.
        if (isYesterday) {
            return ArabicUtils.getArabicResources(context).getString(R.string.yesterday);
        } else if (seconds < 60) {
            Resources resources = ArabicUtils.getArabicResources(context);
            // The cast to int fits because seconds is below 60 here. The count also selects the
            // plural form.
            return resources.getQuantityString(R.plurals.seconds, (int) seconds, (int) seconds);
        } else if (seconds < 3600) {
            Resources resources = ArabicUtils.getArabicResources(context);
            int minutes = (int) (seconds / 60);
            return resources.getQuantityString(R.plurals.minutes, minutes, minutes);
        } else if (seconds < 86400) {
            // Less than one day
            Resources resources = ArabicUtils.getArabicResources(context);
            int hours = (int) (seconds / 3600);
            return resources.getQuantityString(R.plurals.hours, hours, hours);
        } else {
            int daysAgo = daysBefore(someCalendar, now);
            // Dates 2 to 6 days back show a weekday name. One day back is handled as yesterday,
            // and 7 or more (or -1) fall through to the Hijri date.
            if (daysAgo >= 2 && daysAgo < 7) {
                // Day of week
                int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1;
                String[] daysOfWeek = ArabicUtils.getArabicResources(context).getStringArray(R.array.days_of_week);
                // Adding 7 keeps the value non-negative before the modulo: Monday (1) and 3 days
                // back give (1+7-3)%7 = 5, Friday.
                int previousDayOfWeek = (dayOfWeek + 7 - daysAgo) % 7;
                return daysOfWeek[previousDayOfWeek];
            } else {
                // 1 selects the short format.
                return getHijriDate(context, someDate, 1);
            }
        }
    }

    /**
     * Formats a date using the Umm Al-Qura calendar system.
     * 
     * @param context Context for accessing resources
     * @param date The date to format
     * @param format 2 for long format, any other value for short format
     * @return Hijri date string
     */
    public static String getHijriDate(Context context, Date date, int format) {
        UmmalquraCalendar calendar = new UmmalquraCalendar();
        calendar.setTime(date);

        if (format == 2) {
            // Long format: day, month name, year
            String longHijriFormat = context.getString(R.string.long_hijri_date);
            int hijriYear = calendar.get(Calendar.YEAR);
            // The month name is always Arabic, whatever the device locale.
            String hijriMonthOfYear = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ar"));
            int hijriDate = calendar.get(Calendar.DATE);
            return String.format(longHijriFormat, hijriDate, hijriMonthOfYear, hijriYear);
        } else {
            // Short format: year, month, day
            String shortHijriFormat = context.getString(R.string.short_hijri_date);
            int hijriYear = calendar.get(Calendar.YEAR);
            // MONTH is 0-based, so adding 1 gives 1 to 12.
            int hijriMonthOfYear = calendar.get(Calendar.MONTH) + 1;
            int hijriDate = calendar.get(Calendar.DATE);
            return String.format(shortHijriFormat, hijriYear, hijriMonthOfYear, hijriDate);
        }
    }
    
    /**
     * Checks if the given date was yesterday.
     */
    public static boolean isYesterday(Calendar date, Calendar now) {
        // Both values are cut to midnight and the date is moved ahead one day; equality means it
        // fell on the previous calendar day. compareTo compares instants, so both calendars must
        // share a time zone.
        Calendar yesterday = (Calendar) now.clone();
        clearTimeOfDay(yesterday);
        
        Calendar dateClone = (Calendar) date.clone();
        clearTimeOfDay(dateClone);
        dateClone.add(Calendar.DAY_OF_MONTH, 1);
        
        return yesterday.compareTo(dateClone) == 0;
    }
    
    /**
     * Returns how many days (1 to 7) the given date lies before now.
     * Returns -1 if it lies further back.
     */
    private static int daysBefore(Calendar date, Calendar now) {
        // Steps the date forward one day at a time, up to 7 times, until it reaches today's
        // midnight. A date 3 days ago returns 3, while today or any future date returns -1.
        Calendar today = (Calendar) now.clone();
        clearTimeOfDay(today);
        
        Calendar day = (Calendar) date.clone();
        clearTimeOfDay(day);
        
        for (int i = 0; i < 7; i++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            if (today.compareTo(day) == 0) {
                return i + 1;
            }
        }
        return -1;
    }
    
    private static void clearTimeOfDay(Calendar calendar) {
        // HOUR_OF_DAY is used, not HOUR, so afternoon times also go to midnight.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
    }

    /**
     * Converts GMT time string to local timezone.
     * 
     * @param givenDateString GMT date in "yyyy-MM-dd HH:mm:ss" format
     * @return Local date string, or empty string on parse error
     */
    public static String convertGmtToLocal(String givenDateString) {
        // The output uses the device's default zone at call time; e.g. 10:00:00 GMT becomes
        // 13:00:00 in a zone three hours ahead.
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date myDate = sourceFormat.parse(givenDateString);
            String localTimeZoneId = TimeZone.getDefault().getID();
            TimeZone toTimeZone = TimeZone.getTimeZone(localTimeZoneId);
            SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            targetFormat.setTimeZone(toTimeZone);
            return targetFormat.format(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}
