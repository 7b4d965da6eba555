package helpers;

import java.util.Calendar;
import java.util.Date;

/**
 * Wall-clock time in one place.
 */
public class Clock {
    /** The current time in ms since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** Local midnight at the start of the day of the given date. */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
