/*
 * Steps a date to the neighbouring work day (Monday to Friday) or to the previous or next Monday,
 * using one German-locale Calendar whose week starts on Monday. Each call overwrites that
 * calendar, and the time of day is kept.
 */
package de.lanvevik.wbpro.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A class for getting +/-1 day dates, +/-1 work week dates.
 */

public class DateSwitcher {
    private Calendar calendar;

    public DateSwitcher() {
        calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.setLenient(true);
    }

    public Date prevWorkDay(Date date) {
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Monday goes back 3 days to Friday, Sunday goes back 2, and Saturday and midweek days go
        // back 1.
        if (day == calendar.getFirstDayOfWeek())
            calendar.add(Calendar.DAY_OF_WEEK, -3);
        else if (day == Calendar.SUNDAY)
            calendar.add(Calendar.DAY_OF_WEEK, -2);
        else
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        return calendar.getTime();
    }

    public Date nextWorkDay(Date date) {
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Friday and Saturday (values 6 and 7, at least Monday + 4) jump to next Monday; Sunday
        // (1) moves one day ahead to Monday.
        if (day >= calendar.getFirstDayOfWeek() + 4)
            return nextMonday(date);
        else {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            return calendar.getTime();
        }
    }

    public Date prevMonday(Date date) {
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Any other day snaps to this week's Monday; for example, Sunday goes back 6 days.
        if (day == calendar.getFirstDayOfWeek())
            calendar.add(Calendar.DAY_OF_WEEK, -7);
        else
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return calendar.getTime();
    }

    public Date nextMonday(Date date) {
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Adds 7 minus the days since Monday: Monday adds 7, Friday (4 days in) adds 3, and Sunday
        // (6 days in) adds 1.
        calendar.add(Calendar.DAY_OF_WEEK, 7 - (day - calendar.getFirstDayOfWeek() + 7) % 7);
        return calendar.getTime();
    }
}
