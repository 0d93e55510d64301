/*
 * Stand-in for the host class kd.bos.formula.platform.api.BaseFormulaFunctions: the platform's formula
 * functions. Each public method is a function scripts call by name (see kd.bos.kscript.runtime.Interpreter);
 * these are the ones filter conditions turn into: newArray, arrayIn, parseDate, parseDateTime and the
 * relative-date tests isToday ... isNextMonth (weeks start on Monday).
 */
package kd.bos.formula.platform.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;

import kd.bos.kscript.runtime.Interpreter;

public class BaseFormulaFunctions {

    public Object[] newArray(Object... items) {
        return items;
    }

    /** Whether value equals (by script equality) an item of the array or collection. */
    public boolean arrayIn(Object value, Object items) {
        Iterable<?> list = items instanceof Object[] ? java.util.Arrays.asList((Object[]) items) : (Collection<?>) items;
        for (Object item : list) {
            if (Interpreter.looseEquals(value, item)) {
                return true;
            }
        }
        return false;
    }

    /** Reads "yyyy-M-d" or "yyyy-M-d H:m:s"; null for a blank text. */
    public Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String pattern = text.contains(":") ? "yyyy-M-d H:m:s" : "yyyy-M-d";
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    public Date parseDateTime(String text) {
        return parseDate(text);
    }

    public boolean isToday(Object date) {
        return isDay(date, 0);
    }

    public boolean isYesterday(Object date) {
        return isDay(date, -1);
    }

    public boolean isTomorrow(Object date) {
        return isDay(date, 1);
    }

    public boolean isThisWeek(Object date) {
        return isWeek(date, 0);
    }

    public boolean isLastWeek(Object date) {
        return isWeek(date, -1);
    }

    public boolean isNextWeek(Object date) {
        return isWeek(date, 1);
    }

    public boolean isThisMonth(Object date) {
        return isMonth(date, 0);
    }

    public boolean isLastMonth(Object date) {
        return isMonth(date, -1);
    }

    public boolean isNextMonth(Object date) {
        return isMonth(date, 1);
    }

    private static boolean isDay(Object date, int offset) {
        LocalDate day = toLocalDate(date);
        return day != null && day.equals(LocalDate.now().plusDays(offset));
    }

    private static boolean isWeek(Object date, int offset) {
        LocalDate day = toLocalDate(date);
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(offset);
        return day != null && !day.isBefore(monday) && day.isBefore(monday.plusWeeks(1));
    }

    private static boolean isMonth(Object date, int offset) {
        LocalDate day = toLocalDate(date);
        return day != null && YearMonth.from(day).equals(YearMonth.now().plusMonths(offset));
    }

    /** Dates of any kind (java.util/java.sql Date, LocalDate, LocalDateTime); null for anything else. */
    private static LocalDate toLocalDate(Object value) {
        if (value instanceof Date) {
            return Instant.ofEpochMilli(((Date) value).getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toLocalDate();
        }
        return value instanceof LocalDate ? (LocalDate) value : null;
    }
}
