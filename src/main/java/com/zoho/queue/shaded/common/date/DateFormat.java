/*
 * Converts between date-time text and epoch milliseconds, using a fixed set of named patterns plus
 * parsers for loosely formatted user input. Each enum constant builds one java.time
 * DateTimeFormatter during class initialization through getFormatter. getFormatter fills absent
 * fields with year 1970, month 1, day 1 and midnight, and binds the system default zone unless the
 * pattern has a zone letter. The instance parse and format methods route through the static
 * getEpochMilli and getFormatted helpers. The user-date methods use SimpleDateFormat or DateUtil
 * instead, picking a layout from the input's length or shape; dateFormatCheck normalizes loose
 * text before getTimeInMillisForSearchUserDate reads it, which is the path parseTimeToMilliseconds
 * takes.
 */
package com.zoho.queue.shaded.common.date;

import com.zoho.queue.shaded.common.exception.LogException;
import com.zoho.queue.shaded.common.util.NumberUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.TimeZone;

/**
 * Each pattern string uses DateTimeFormatter letters, and its formatter is built once per
 * constant.
 */
public enum DateFormat {
    /**
     * ZZZZZ prints the offset with a colon, or Z at zero offset. When parsing, the offset comes
     * from the text, so getFormatter binds no default zone here.
     */
    ISO_DATE_TIME("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"),
    ISO_DATE_TIME_RFC_3339("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ"),
    /**
     * VV reads a zone ID between brackets. The pattern has no Z or z, so the default zone is
     * bound, but a zone parsed from the text takes precedence over that bound zone.
     */
    RFC_3339_EXTENDED("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'['VV']'"),

    ss("ss"),
    mm("mm"),
    HH("HH"),
    dd("dd"),
    EEE("EEE"),
    MM("MM"),
    MMM("MMM"),
    yyyy("yyyy"),
    ss_SSS("ss_SSS"),
    yyyy_MM("yyyy_MM"),
    yyyy_bracket_MMM_hyphen("yyyy(MMM-"),
    yyyy_MM_W("yyyy_MM_W"),
    yyyy_Q("yyyy_Q"),
    yyyy_QQQ("yyyy QQQ"),
    yyyy_MM_dd("yyyy_MM_dd"),
    yyyy_MM_dd_HH("yyyy_MM_dd_HH"),
    yyyy_MM_dd_HH_mm("yyyy_MM_dd_HH_mm"),
    yyyy_MM_dd_HH_mm_ss("yyyy_MM_dd_HH_mm_ss"),
    MMM_space_dd_space_yyyy_space_HH_colon_mm_colon_ss("MMM dd yyyy HH:mm:ss"),
    MMM_space_dd_space_HH_colon_mm("MMM dd HH:mm"),
    yyyy_slash_MM("yyyy/MM"),
    yyyy_slash_MM_slash_dd("yyyy/MM/dd"),
    dd_slash_MM_slash_yyyy("dd/MM/yyyy"),
    yyyy_slash_MM_slash_dd_slash_HH("yyyy/MM/dd/HH"),
    yyyy_slash_MM_slash_dd_slash_HH_slash_mm("yyyy/MM/dd/HH/mm"),
    MM_hyphen_yyyy("MM-yyyy"),
    MMM_hyphen_yyyy("MMM-yyyy"),
    MMM_space_yyyy("MMM yyyy"),
    MMM_hyphen_dd_hyphen_yyyy("MMM-dd-yyy"),
    yyyy_hyphen_MM_hyphen_dd("yyyy-MM-dd"),
    dd_hyphen_MM_hyphen_yyyy("dd-MM-yyyy"),
    dd_hyphen_MM_hyphen_yyyy_space_z("dd-MM-yyyy z"),
    HH_colon_mm("HH:mm"),
    HH_colon_mm_colon_ss_colon_SSS("HH:mm:ss:SSS"),
    E_space_M_slash_dd_slash_yyyy("E M/dd/yyyy"),
    MMM_space_dd_space_Bracket_EEE_Bracket("MMM dd (EEE)"),
    yyyy_hyphen_MM_hyphen_dd_space_HH("yyyy-MM-dd HH"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm("dd/MM/yyyy HH:mm"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_space_z("dd/MM/yyyy HH:mm z"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm("yyyy-MM-dd HH:mm"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss("yyyy-MM-dd HH:mm:ss"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm("dd-MM-yyyy HH:mm"),
    dd_space_MMM_space_yyyy("dd MMM yyyy"),
    EEE_comma_space_dd_space_MMM_space_yyyy("EEE, dd MMM yyyy"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH("EEE, dd MMM yyyy HH"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH_colon_mm("EEE, dd MMM yyyy HH:mm"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH_colon_mm_colon_ss("EEE, dd MMM yyyy HH:mm:ss"),
    EEE_space_MMM_space_dd_space_HH_colon_mm_colon_ss_space_yyyy("EEE MMM dd HH:mm:ss yyyy"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss("dd-MM-yyyy HH:mm:ss"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z("dd-MM-yyyy HH:mm:ss Z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z("dd-MM-yyyy HH:mm:ss z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS("dd-MM-yyyy HH:mm:ss:SSS"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_Z("dd-MM-yyyy HH:mm:ss:SSS Z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_z("dd-MM-yyyy HH:mm:ss:SSS z"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_colon_ss("dd/MM/yyyy HH:mm:ss"),
    yyyy_hyphen_MM_hyphen_dd_T_HH_colon_mm_colon_ss_dot_SSSz("yyyy-MM-dd'T'HH:mm:ss.SSSz"),
    yyyyMMdd("yyyyMMdd"),
    HHmmssSSS("HHmmssSSS"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_colon_ss_dot_SSS("dd/MM/yyyy HH:mm:ss.SSS"),
    MM_dd("MM_dd"),
    MMMyyyy("MMMyyyy"),
    ddMMMyyyy_underscore_HH("ddMMMyyyy_HH"),
    ddMMMyyyy_underscore_HH_underscore_mm("ddMMMyyyy_HH_mm"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_space_z("dd-MM-yyyy HH:mm z"),
    MMM_space_dd_space_HH_colon_mm_colon_ss_space_yyyy("MMM dd HH:mm:ss yyyy"),
    yyyy_slash_MM_slash_dd_space_HH_colon_mm_colon_ss("yyyy/MM/dd HH:mm:ss");

    /**
     * For zone-less patterns, the bound zone is the default zone at enum initialization, so parse
     * ignores later default-zone changes; the format methods reapply getZoneId at call time.
     */
    private final DateTimeFormatter formatter;
    public final String pattern;

    DateFormat(String dateTimePattern) {
        this.pattern = dateTimePattern;
        formatter = getFormatter(dateTimePattern);
    }

    /**
     * Text without a zone is read in the bound zone, and missing fields take the defaults. For
     * example, HH_colon_mm.parse("10:30") gives 10:30 on day 1, month 1, year 1970 in that zone.
     * Mismatching text throws DateTimeParseException.
     */
    public long parse(String dateTimeString) {
        return getEpochMilli(formatter,dateTimeString);
    }

    /**
     * The given zone replaces the bound one for any text that carries no zone of its own.
     */
    public long parse(String dateTimeString, TimeZone timeZone) {
        return getEpochMilli(formatter.withZone(timeZone.toZoneId()),dateTimeString);
    }

    /**
     * Formats the current instant in the current default zone.
     */
    public String format() {
        return formatter.withZone(getZoneId()).format(Instant.now());
    }

    public String format(long epochMilli) {
        return getFormatted(formatter.withZone(getZoneId()),epochMilli);
    }

    /**
     * A null zone falls back to the current default zone.
     */
    public String format(long epochMilli, TimeZone timeZone) {
        if ( timeZone == null ) {
            return format(epochMilli);
        }
        return getFormatted(formatter, epochMilli, timeZone);
    }

    public static String getReadableTimeWithTimeZone(long value){
        return getReadableTimeWithTimeZone("dd-MM-yyyy HH:mm:ss z",value);
    }

    /**
     * Values of zero or below give "-". A new formatter is built on every call because the pattern
     * is arbitrary.
     */
    public static String getReadableTimeWithTimeZone(String format,long value){
        if(value <= 0){
            return "-";
        }
        return getFormatted(format,value);
    }

    /**
     * parseDefaulting only takes effect when the pattern lacks that field, so "yyyy_MM" parses to
     * midnight on the first of the month.
     */
    public static DateTimeFormatter getFormatter(String format) {
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        builder.appendPattern(format);
        builder.parseDefaulting(ChronoField.YEAR_OF_ERA, 1970)
                .parseDefaulting(ChronoField.MONTH_OF_YEAR,1)
                .parseDefaulting(ChronoField.DAY_OF_MONTH,1);
        builder.parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                .parseDefaulting(ChronoField.MINUTE_OF_HOUR,0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE,0);
        // With a zone letter the formatter stays zoneless, so the parsed offset decides the
        // instant. Formatting then needs a zone, which getFormatted supplies.
        if(format.contains("Z") || format.contains("z")) {
            return builder.toFormatter();
        }
        return builder.toFormatter().withZone(getZoneId());
    }

    private static ZoneId getZoneId(){
        return ZoneId.systemDefault();
    }

    /**
     * Instant.from needs a full date, a time and a zone or offset. The defaults and the bound zone
     * supply whatever the text lacks.
     */
    public static long getEpochMilli(DateTimeFormatter dateTimeFormatter, String str) {
        TemporalAccessor accessor = dateTimeFormatter.parse(str);
        return Instant.from(accessor).toEpochMilli();
    }

    public static String getFormatted(DateTimeFormatter dateTimeFormatter, long epochMilli) {
        // Only formatters built from zone-letter patterns, or ones passed in from elsewhere, lack
        // a zone; those get the current default zone.
        return dateTimeFormatter.getZone() == null ?
                dateTimeFormatter.withZone(getZoneId()).format(Instant.ofEpochMilli(epochMilli)) :
                dateTimeFormatter.format(Instant.ofEpochMilli(epochMilli));
    }

    public static String getFormatted(DateTimeFormatter dateTimeFormatter, long epochMilli, TimeZone timeZone) {
        return getFormatted(dateTimeFormatter.withZone(timeZone.toZoneId()),epochMilli);
    }

    /**
     * The formatter is rebuilt for each call.
     */
    public static String getFormatted(String pattern, long epochMilli){
        DateTimeFormatter formatter = getFormatter(pattern);
        return getFormatted(formatter,epochMilli);
    }
    public static String getFormatted(String pattern, long epochMilli, TimeZone timeZone){
        DateTimeFormatter formatter = getFormatter(pattern);
        return getFormatted(formatter,epochMilli,timeZone);
    }

    public static long getTimeInMillisForUserDate(String date_String) {
        return getTimeInMillisForUserDate(date_String, TimeZone.getDefault());
    }

    /**
     * The fields from DateUtil are used by position: year, month, day, then an optional hour,
     * minute and second. For example, four fields set the hour from index 3 and leave minute and
     * second at 0. A null result or fewer than three fields returns 0.
     */
    public static long getTimeInMillisForUserDate(String date_String, TimeZone timezone) {
        String[] dateParams = DateUtil.parseUserDateString(date_String);

        if (dateParams == null || dateParams.length < 3) {
            return 0;
        }

        int year = NumberUtil.parseInt(dateParams[0]);
        int month = NumberUtil.parseInt(dateParams[1]);
        int day = NumberUtil.parseInt(dateParams[2]);
        int hour = 0;
        int min = 0;
        int sec = 0;

        if (dateParams.length >= 6) {
            sec = NumberUtil.parseInt(dateParams[5]);
            min = NumberUtil.parseInt(dateParams[4]);
            hour = NumberUtil.parseInt(dateParams[3]);
        } else if (dateParams.length >= 5) {
            min = NumberUtil.parseInt(dateParams[4]);
            hour = NumberUtil.parseInt(dateParams[3]);
        } else if (dateParams.length >= 4) {
            hour = NumberUtil.parseInt(dateParams[3]);
        }

        return DateUtil.getTimeInMillis(year, month, day, hour, min, sec, timezone);
    }

    /**
     * Pads one-digit day and month and turns a three-letter month into its number. The input needs
     * at least five characters, or charAt throws; it needs six when the month is given as letters.
     */
    public static String dateFormatCheck(String dateString) throws LogException {
        if (!Character.isDigit(dateString.charAt(1))) {
            // "5-07-…" has '-' at index 1, so it becomes "05-07-…".
            dateString = "0" + dateString;
        }
        if (!Character.isLetterOrDigit(dateString.charAt(4))) {
            // "05-7-…" has '-' at index 4, so a 0 goes in before index 3, giving "05-07-…". A
            // lettered month such as "05-Jul" has a letter there and is left alone.
            dateString = dateString.substring(0, 3) + "0" + dateString.substring(3);
        }
        if (Character.isLetter(dateString.charAt(3))) {
            String month = dateString.substring(3, 6);
            month = DateUtil.getMonthNumberAsStr(month);
            // An unrecognized month name stops the conversion instead of passing letters on.
            if (month == null) {
                throw new LogException(LogException.LogErrorCodes.INVALID_DATE_FORMAT, "Invalid month format");
            }
            dateString = dateString.substring(0, 3) + month + dateString.substring(6);
        }
        // '_' and '-' are not special in a regex, so every one becomes '/', giving the dd/MM/yyyy
        // form the search layouts expect.
        dateString = dateString.replaceAll("_", "/");
        dateString = dateString.replaceAll("-", "/");
        return dateString;
    }


    /**
     * The input length alone selects the layout. Returns the millis as a Long, then the date as
     * yyyy-MM-dd and the time as HH:mm, both rendered in the chosen zone. Any other length throws
     * LogException.
     */
    public static Object[] getTimeInMillisForSearchUserDate(String dateString, TimeZone timeZone, boolean isEndTime) throws LogException, ParseException {
        String userDateFormat;
        long miliToAdd = 0;
        timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;

        switch (dateString.length()) {
            case 10:
                // An end date alone is read as 23:59 of that day. For end times, the precision
                // missing from the input is filled up: 59999 ms where seconds are missing, 999 ms
                // where milliseconds are missing, and nothing when milliseconds are given.
                dateString = isEndTime ? dateString + " 23:59" : dateString;
                userDateFormat = isEndTime ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy";
                miliToAdd = isEndTime ? 59999 : 0;
                break;
            case 16:
                userDateFormat = "dd/MM/yyyy HH:mm";
                miliToAdd = isEndTime ? 59999 : 0;
                break;
            case 19:
                userDateFormat = "dd/MM/yyyy HH:mm:ss";
                miliToAdd = isEndTime ? 999 : 0;
                break;
            // 22 characters fit an ISO value with a colon offset: 10 for the date, 1 for T, 5 for
            // the time and 6 for an offset such as +05:30.
            case 22:
                userDateFormat = "yyyy-MM-dd'T'HH:mmXXX";
                miliToAdd = isEndTime ? 59999 : 0;
                break;
            // Milliseconds are given, so miliToAdd stays 0 even for end times.
            case 23:
                userDateFormat = "dd/MM/yyyy HH:mm:ss.SSS";
                break;
            default:
                throw new LogException(LogException.LogErrorCodes.INVALID_DATE_FORMAT, "Invalid date format");
        }

        // The zone applies to text without an offset; in the 22-character case the offset in the
        // text wins.
        SimpleDateFormat sdformat = new SimpleDateFormat(userDateFormat);
        sdformat.setTimeZone(timeZone);
        long timeInMillis = getTimeInMillisWithDstChange(dateString, userDateFormat, isEndTime, timeZone, isEndTime, sdformat);
        // For example, an end time of 10:15 in the 16-character form becomes 10:15:59.999.
        timeInMillis = miliToAdd > 0 ? timeInMillis + miliToAdd : timeInMillis;

        return new Object[]{timeInMillis, yyyy_hyphen_MM_hyphen_dd.format(timeInMillis, timeZone), HH_colon_mm.format(timeInMillis, timeZone)};
    }

    public static long getTimeInMillisForAlertDate(String dateString) throws ParseException {
        // SimpleDateFormat is built per call, which avoids sharing its mutable state; the text is
        // read in the default zone.
        SimpleDateFormat sdformat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        sdformat.setTimeZone(TimeZone.getDefault());
        return sdformat.parse(dateString).getTime();
    }

    public static long getTimeInMillisForUploadDate(String dateString) throws ParseException {
        String[] dateSplit = dateString.split(" ");
        SimpleDateFormat sdformat = null;
        // Exactly one space means no zone token, so the default zone is used. Otherwise the z
        // pattern reads the zone from the third token, as in "… 10:00:00 UTC".
        if (dateSplit.length == 2) {
            sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdformat.setTimeZone(TimeZone.getDefault());
        } else {
            sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        }
        return sdformat.parse(dateString).getTime();
    }

    public static long getTimeInMillisForDate(String dateString) throws ParseException {
        return getTimeInMillisForDate(dateString, TimeZone.getDefault());
    }

    /**
     * Yields the start of that day in the given zone.
     */
    public static long getTimeInMillisForDate(String dateString, TimeZone timeZone) throws ParseException {
        SimpleDateFormat sdformat = new SimpleDateFormat("dd-MM-yyyy");
        sdformat.setTimeZone(timeZone);
        return sdformat.parse(dateString).getTime();
    }

    /**
     * Numbers are truncated with longValue, and all-digit strings are taken as epoch millis. Other
     * strings are normalized by dateFormatCheck, then read as a start time in the default zone.
     */
    public static long parseTimeToMilliseconds(Object timeValue) throws Exception {
        if (timeValue instanceof Number) {
            return ((Number) timeValue).longValue();
        } else if (timeValue instanceof String) {
            String timeValueStr = (String) timeValue;

            if (timeValueStr.matches("\\d+")) {
                return Long.parseLong(timeValueStr);
            }
            timeValueStr = dateFormatCheck(timeValueStr);
            return (Long) getTimeInMillisForSearchUserDate(timeValueStr, null, false)[0];

        } else {
            throw new LogException(LogException.LogErrorCodes.INVALID_DATE_FORMAT, "Unsupported time format: " + timeValue.getClass().getName());
        }
    }

    // During an ambiguous DST transition, end times take the later instant and start times the earlier one
    private static long getTimeInMillisWithDstChange(String dateString, String userDateFormat, boolean addEndTime, TimeZone timeZone, boolean isEndTime, SimpleDateFormat sdformat) throws ParseException {
        // A zone with no daylight time has no ambiguous local times, so a plain parse is enough.
        if (!timeZone.useDaylightTime()) {
            return sdformat.parse(dateString).getTime();
        }
        Long[] timeWithDifferentTZNames = DateUtil.getTimeInMillisWithDifferentTZNames(dateString, userDateFormat, timeZone);
        // When DateUtil reports the time as falling in the DST transition, one of its two
        // candidate instants is picked; otherwise the formatter's own parse is used.
        return !DateUtil.isTimeDuringDst(timeWithDifferentTZNames, timeZone) ? sdformat.parse(dateString).getTime() : isEndTime ? Math.max(timeWithDifferentTZNames[0], timeWithDifferentTZNames[1]) : Math.min(timeWithDifferentTZNames[0], timeWithDifferentTZNames[1]);
    }


}
