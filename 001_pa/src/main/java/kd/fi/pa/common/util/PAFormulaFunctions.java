package kd.fi.pa.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Objects;

import kd.bos.exception.KDBizException;

/**
 * Functions that scripts built by ScriptBuilder call, registered on the script interpreter by
 * ScriptEngine: arrayIn/newArray for IN lists, parseDate/parseDateTime for date literals and the
 * isToday ... isNextMonth and isTodayBefore/isTodayAfter tests for relative dates. Each is a public
 * static method named as in the script. Relative tests compare with the current time; a value that
 * is not a Date gives false.
 */
public class PAFormulaFunctions {

    private static final String DATE_TIME_FORMAT = "yyyy-M-d H:m:s";

    private static final String DATE_FORMAT = "yyyy-M-d";

    public static Object[] newArray(Object... items) {
        return items;
    }

    /**
     * Numbers are compared by value, so 5 matches 5L; other values by equals.
     */
    public static boolean arrayIn(Object value, Object[] array) {
        for (Object item : array) {
            if (value instanceof Number && item instanceof Number
                    ? new BigDecimal(value.toString()).compareTo(new BigDecimal(item.toString())) == 0
                    : Objects.equals(value, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads "yyyy-M-d H:m:s", or a bare "yyyy-M-d" as midnight.
     */
    public static Date parseDate(String text) {
        try {
            return parse(text, DATE_TIME_FORMAT);
        } catch (KDBizException e) {
            return parse(text, DATE_FORMAT);
        }
    }

    public static Date parseDateTime(String text) {
        return parse(text, DATE_TIME_FORMAT);
    }

    private static Date parse(String text, String format) {
        try {
            return new SimpleDateFormat(format).parse(text.trim());
        } catch (ParseException | NullPointerException e) {
            throw new KDBizException("invalid date: " + text);
        }
    }

    public static boolean isToday(Object value) {
        return dayDiff(value) == 0;
    }

    public static boolean isYesterday(Object value) {
        return dayDiff(value) == -1;
    }

    public static boolean isTomorrow(Object value) {
        return dayDiff(value) == 1;
    }

    public static boolean isThisWeek(Object value) {
        return weekDiff(value) == 0;
    }

    public static boolean isLastWeek(Object value) {
        return weekDiff(value) == -1;
    }

    public static boolean isNextWeek(Object value) {
        return weekDiff(value) == 1;
    }

    public static boolean isThisMonth(Object value) {
        return monthDiff(value) == 0;
    }

    public static boolean isLastMonth(Object value) {
        return monthDiff(value) == -1;
    }

    public static boolean isNextMonth(Object value) {
        return monthDiff(value) == 1;
    }

    /**
     * The value falls on one of the given number of days before today (today not included).
     */
    public static boolean isTodayBefore(Object value, int days) {
        long diff = dayDiff(value);
        return diff < 0 && diff >= -days;
    }

    /**
     * The value falls on one of the given number of days after today (today not included).
     */
    public static boolean isTodayAfter(Object value, int days) {
        long diff = dayDiff(value);
        return diff > 0 && diff <= days;
    }

    /**
     * Calendar days from today to the value's day; Long.MIN_VALUE when the value is not a Date.
     */
    private static long dayDiff(Object value) {
        return value instanceof Date ? day((Date) value).toEpochDay() - LocalDate.now().toEpochDay() : Long.MIN_VALUE;
    }

    /**
     * Weeks start on Monday.
     */
    private static long weekDiff(Object value) {
        if (!(value instanceof Date)) {
            return Long.MIN_VALUE;
        }
        return ChronoUnit.WEEKS.between(LocalDate.now().with(DayOfWeek.MONDAY), day((Date) value).with(DayOfWeek.MONDAY));
    }

    private static long monthDiff(Object value) {
        if (!(value instanceof Date)) {
            return Long.MIN_VALUE;
        }
        return ChronoUnit.MONTHS.between(LocalDate.now().withDayOfMonth(1), day((Date) value).withDayOfMonth(1));
    }

    /**
     * The day of a Date (java.sql dates included) in the default time zone.
     */
    private static LocalDate day(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
