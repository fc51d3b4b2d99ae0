/*
 * Tests DateFormat's parsing and formatting with the JVM default zone set to UTC, so calls with a
 * null zone or no zone read in UTC. They pin exact millisecond results for search dates, including
 * filling the end of a range, a day shortened by daylight saving, a repeated hour and explicit
 * offsets, and they check the INVALID_DATE_FORMAT error on rejected input.
 */
package com.zoho.queue.shaded.common.date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zoho.queue.shaded.common.exception.LogException;

import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class DateFormatTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * 2024-01-05 10:30:00 UTC in epoch milliseconds; the 1704412800000 used below is the same
     * day's 00:00 UTC, 37800000 ms (10.5 hours) earlier.
     */
    private static final long JAN_5_2024_1030_UTC = 1704450600000L;

    @BeforeClass
    public static void defaultZoneIsUtc() {
        TimeZone.setDefault(UTC);
    }

    @Test
    public void parsesAndFormatsWithAndWithoutAZone() {
        DateFormat format = DateFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss;
        assertEquals(JAN_5_2024_1030_UTC, format.parse("2024-01-05 10:30:00"));
        // 19800000 ms is 5.5 hours, the +05:30 offset of Asia/Kolkata, so 10:30 there is 05:00
        // UTC.
        assertEquals(JAN_5_2024_1030_UTC - 19800000, format.parse("2024-01-05 10:30:00", TimeZone.getTimeZone("Asia/Kolkata")));
        assertEquals("2024-01-05 16:00:00", format.format(JAN_5_2024_1030_UTC, TimeZone.getTimeZone("Asia/Kolkata")));
        assertEquals("2024-01-05 10:30:00", format.format(JAN_5_2024_1030_UTC, null));
        assertEquals(JAN_5_2024_1030_UTC - 19800000,
                DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z.parse("05-01-2024 10:30:00 +0530"));
        assertEquals("-", DateFormat.getReadableTimeWithTimeZone(0));
    }

    @Test
    public void searchDatesAreReadByLengthAndEndTimesFilledUp() throws Exception {
        assertArrayEquals(new Object[]{1704412800000L, "2024-01-05", "00:00"},
                DateFormat.getTimeInMillisForSearchUserDate("05/01/2024", UTC, false));
        // 1704499199999 is the day's start plus 86399999 ms, i.e. 23:59:59.999 UTC.
        assertEquals(1704499199999L, DateFormat.getTimeInMillisForSearchUserDate("05/01/2024", UTC, true)[0]);
        // A date alone ends at 23:59:59.999 local time, also on a 23-hour DST change day.
        assertEquals(1710133199999L, DateFormat.getTimeInMillisForSearchUserDate("10/03/2024", TimeZone.getTimeZone("America/Chicago"), true)[0]);
        // With no seconds given, the end adds 59.999 s; with seconds given, only 0.999 s; with
        // milliseconds given, nothing is added.
        assertEquals(JAN_5_2024_1030_UTC + 59999, DateFormat.getTimeInMillisForSearchUserDate("05/01/2024 10:30", null, true)[0]);
        assertEquals(JAN_5_2024_1030_UTC + 15999, DateFormat.getTimeInMillisForSearchUserDate("05/01/2024 10:30:15", UTC, true)[0]);
        // The +05:30 in the text overrides the UTC argument.
        assertEquals(JAN_5_2024_1030_UTC - 19800000, DateFormat.getTimeInMillisForSearchUserDate("2024-01-05T10:30+05:30", UTC, false)[0]);
        assertEquals(JAN_5_2024_1030_UTC + 15250, DateFormat.getTimeInMillisForSearchUserDate("05/01/2024 10:30:15.250", UTC, true)[0]);
        // "5/1/2024" lacks the leading zeros that the accepted dates carry, and is refused.
        LogException wrongLength = assertThrows(LogException.class,
                () -> DateFormat.getTimeInMillisForSearchUserDate("5/1/2024", UTC, false));
        assertEquals(LogException.LogErrorCodes.INVALID_DATE_FORMAT, wrongLength.getErrorCode());
    }

    @Test
    public void ambiguousDstTimeGivesTheEarlierStartAndTheLaterEnd() throws Exception {
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        long edt = 1730611800000L; // 2024-11-03 01:30 EDT
        // 01:30 occurs twice on that day, and the start of a range takes the first reading, EDT.
        assertEquals(edt, DateFormat.getTimeInMillisForSearchUserDate("03/11/2024 01:30", newYork, false)[0]);
        // The end takes the later reading, EST, an hour on, plus the filled-in 59.999 s.
        assertEquals(edt + 3600000 + 59999, DateFormat.getTimeInMillisForSearchUserDate("03/11/2024 01:30", newYork, true)[0]);
        assertEquals(JAN_5_2024_1030_UTC + 5 * 3600000, DateFormat.getTimeInMillisForSearchUserDate("05/01/2024 10:30", newYork, false)[0]);
        // That wall time falls in Chicago's repeated hour, yet the explicit +09:00 decides it:
        // 2025-11-01 16:15 UTC.
        assertEquals(1762013700000L, DateFormat.getTimeInMillisForSearchUserDate("2025-11-02T01:15+09:00", TimeZone.getTimeZone("America/Chicago"), false)[0]);
    }

    @Test
    public void userDatesAreNormalisedAndBadMonthsRejected() throws Exception {
        assertEquals("05/01/2024", DateFormat.dateFormatCheck("5-Jan-2024"));
        assertEquals("01/01/2024", DateFormat.dateFormatCheck("1-1-2024"));
        LogException badMonth = assertThrows(LogException.class, () -> DateFormat.dateFormatCheck("05-Abc-2024"));
        assertEquals(LogException.LogErrorCodes.INVALID_DATE_FORMAT, badMonth.getErrorCode());
        assertEquals(JAN_5_2024_1030_UTC + 15000, DateFormat.getTimeInMillisForUserDate("2024-01-05 10:30:15"));
        assertEquals(0, DateFormat.getTimeInMillisForUserDate("2024-01"));
    }

    @Test
    public void timeValuesBecomeMilliseconds() throws Exception {
        // 12.9 is cut to 12, not rounded.
        assertEquals(12L, DateFormat.parseTimeToMilliseconds(12.9));
        assertEquals(1704412800000L, DateFormat.parseTimeToMilliseconds("1704412800000"));
        // Digit-only text is taken as milliseconds, while a date string is read as that day's
        // midnight in UTC.
        assertEquals(1704412800000L, DateFormat.parseTimeToMilliseconds("5-Jan-2024"));
        assertThrows(LogException.class, () -> DateFormat.parseTimeToMilliseconds(true));
    }
}
