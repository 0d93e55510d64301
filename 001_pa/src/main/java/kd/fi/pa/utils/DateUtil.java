package kd.fi.pa.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar arithmetic in the default time zone. Shifting methods keep the time of day of the
 * given date; the "first day" and "current date" methods return midnight.
 */
public class DateUtil {

    private DateUtil() {
    }

    private static Calendar calendar(Date date) {
        // Calendar.getInstance takes the default time zone and locale on every call, so results
        // follow the JVM's settings.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = calendar(date);
        // Calendar.add clamps the day when the target month is shorter: 31 January plus one month
        // gives the last day of February.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static Date startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Milliseconds are cleared too, or a time compared with a stored midnight could differ by
        // a fraction of a second.
        return calendar.getTime();
    }

    /**
     * Today at 00:00:00.000.
     */
    public static Date getCurrentDate() {
        return startOfDay(Calendar.getInstance());
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * Month arithmetic clamps the day, so 31 March minus one month gives 28 or 29 February.
     */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static Date getLastQuarter(Date date, int quarters) {
        // A quarter is three months, so the same day clamping as getLastMonth applies.
        return add(date, Calendar.MONTH, -3 * quarters);
    }

    public static Date getLastYear(Date date, int years) {
        // 29 February minus one year gives 28 February.
        return add(date, Calendar.YEAR, -years);
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /**
     * 1 to 12.
     */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * 1 to 4: January to March is 1.
     */
    public static int getQuarter(Date date) {
        // Calendar.MONTH is 0-based and the division is integer: March (2) gives 1 and April (3)
        // gives 2.
        return calendar(date).get(Calendar.MONTH) / 3 + 1;
    }

    /**
     * The first day of the date's month at midnight.
     */
    public static Date getMinMonthDate(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return startOfDay(calendar);
    }

    public static boolean isFirstDayOfMonth(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH) == 1;
    }

    /**
     * The first day of the month after the date's month, at midnight.
     */
    public static Date getNextMonthFirstDay(Date date) {
        // The result stays at midnight because the month shift keeps the time of getMinMonthDate.
        return getNextMonth(getMinMonthDate(date), 1);
    }

    /**
     * The last day of next month at 23:59:59, so that any time on that day is not later.
     */
    public static Date getNextMonthLastDay() {
        // Two first-of-next-month steps reach the first of the month after next at midnight. One
        // second back gives 23:59:59.000 on next month's last day.
        Calendar calendar = calendar(getNextMonthFirstDay(getNextMonthFirstDay(new Date())));
        calendar.add(Calendar.SECOND, -1);
        return calendar.getTime();
    }
}
