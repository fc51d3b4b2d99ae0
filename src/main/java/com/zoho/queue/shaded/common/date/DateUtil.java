/*
 * Date helpers built on Calendar and SimpleDateFormat: splitting a user date into its numbers,
 * building an instant from fields in a zone, mapping month names, and resolving a wall time that
 * may fall in the hour that repeats when daylight saving ends. getTimeInMillisWithDifferentTZNames
 * and isTimeDuringDst work as a pair: the first reads one wall time both ways, and the second
 * tells whether the two readings are distinct instants of the same local time. No state is kept
 * between calls.
 */
package com.zoho.queue.shaded.common.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateUtil {

    /**
     * A month's number is its index plus one, so the order must stay January to December.
     */
    private static final String[] MONTHS = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Splits a user date such as "2024-01-05 10:30:00" or "2024/1/5" into its numbers, largest unit
     * first. Null or blank input gives null.
     */
    public static String[] parseUserDateString(String dateString) {
        if (dateString == null || dateString.isBlank()) {
            return null;
        }
        // "\\D+" treats any run of non-digits as one separator, so "2024-01-05 10:30:00" gives six
        // parts and "2024/1/5" gives three.
        return dateString.trim().split("\\D+");
    }

    /**
     * The month is 1 for January.
     */
    public static long getTimeInMillis(int year, int month, int day, int hour, int minute, int second, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        // clear drops the current time and any leftover fields that getInstance filled in, so the
        // result always ends in 000 milliseconds.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /**
     * A three-letter month in any case, e.g. "Jan" gives "01". Anything else gives null.
     */
    public static String getMonthNumberAsStr(String month) {
        for (int i = 0; i < MONTHS.length; i++) {
            if (MONTHS[i].equalsIgnoreCase(month)) {
                return String.format("%02d", i + 1);
            }
        }
        return null;
    }

    /**
     * The wall time read twice in the zone, once with its standard name and once with its daylight
     * name, e.g. "03/11/2024 01:30" as "EST" and as "EDT" in America/New_York. The name is read
     * before the text, so an offset in the text wins over it.
     */
    public static Long[] getTimeInMillisWithDifferentTZNames(String dateString, String pattern, TimeZone timeZone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("z " + pattern);
        format.setTimeZone(timeZone);
        String standardName = timeZone.getDisplayName(false, TimeZone.SHORT);
        String daylightName = timeZone.getDisplayName(true, TimeZone.SHORT);
        return new Long[]{format.parse(standardName + " " + dateString).getTime(),
                format.parse(daylightName + " " + dateString).getTime()};
    }

    /**
     * True when the two instants differ but show the same wall time in the zone, as in the hour
     * that repeats when daylight saving ends.
     */
    public static boolean isTimeDuringDst(Long[] times, TimeZone timeZone) {
        // Adding each instant's own offset gives its local wall-clock millis; for 01:30 EDT and
        // 01:30 EST on 2024-11-03 in New York, the two sums match although the instants are an
        // hour apart.
        return !times[0].equals(times[1])
                && times[0] + timeZone.getOffset(times[0]) == times[1] + timeZone.getOffset(times[1]);
    }
}
