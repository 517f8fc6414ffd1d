package de.lanvevik.wbpro.model.workcycle;

import java.util.Calendar;
import java.util.Date;

/**
 * Moves a date to a fixed hour of its day. Package starts are stored at hour 1 and ends at hour 23,
 * and a queried day at hour 12, so a package covers its whole first and last day.
 */
public class DateNormalizer {

    /**
     * @return epoch milliseconds of the date's day at hourOfDay:00:00.000, local time
     */
    public long normalizeDate(Date date, int hourOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
