package de.lanvevik.wbpro.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The day and week buttons of the work package list: work days skip the week-end, weeks go to Mondays. */
public class DateSwitcherTest {

    private final DateSwitcher switcher = new DateSwitcher();

    /** A day of December 2026: 14 is a Monday, 18 a Friday, 19 a Saturday, 20 a Sunday. */
    private static Date dec(int day) {
        return new GregorianCalendar(2026, Calendar.DECEMBER, day, 9, 30).getTime();
    }

    @Test
    public void workDaysSkipTheWeekEnd() {
        assertEquals(dec(21), switcher.nextWorkDay(dec(18)));
        assertEquals(dec(21), switcher.nextWorkDay(dec(19)));
        assertEquals(dec(21), switcher.nextWorkDay(dec(20)));
        assertEquals(dec(16), switcher.nextWorkDay(dec(15)));
        assertEquals(dec(11), switcher.prevWorkDay(dec(14)));
        assertEquals(dec(18), switcher.prevWorkDay(dec(20)));
        assertEquals(dec(18), switcher.prevWorkDay(dec(19)));
        assertEquals(dec(15), switcher.prevWorkDay(dec(16)));
    }

    @Test
    public void weeksMoveToTheNextOrPreviousMonday() {
        assertEquals(dec(21), switcher.nextMonday(dec(14)));
        assertEquals(dec(21), switcher.nextMonday(dec(16)));
        assertEquals(dec(21), switcher.nextMonday(dec(20)));
        assertEquals(dec(7), switcher.prevMonday(dec(14)));
        assertEquals(dec(14), switcher.prevMonday(dec(16)));
        assertEquals(dec(14), switcher.prevMonday(dec(20)));
    }
}
