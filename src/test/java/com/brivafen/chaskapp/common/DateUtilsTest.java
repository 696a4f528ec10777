/*
 * Robolectric tests of DateUtils: ages computed just before, on and just after an eighteenth
 * birthday, and the relative labels given for today, yesterday, older days and a null date.
 */
package com.brivafen.chaskapp.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives now moved back by whole years and then shifted by plusDays; for example, yearsAgo(18,
     * 1) lies one day short of eighteen years ago.
     */
    private static Calendar yearsAgo(int years, int plusDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        calendar.add(Calendar.DAY_OF_YEAR, plusDays);
        return calendar;
    }

    @Test
    public void ageTurnsOnTheBirthdayItself() {
        assertEquals(18, DateUtils.getAge(yearsAgo(18, 0)));
        // The birthday is then tomorrow, so the age is expected to be 17. The next line passes
        // epoch milliseconds to the long overload instead of a Calendar.
        assertEquals(17, DateUtils.getAge(yearsAgo(18, 1)));
        assertEquals(18, DateUtils.getAge(yearsAgo(18, -1).getTimeInMillis()));
    }

    @Test
    public void relativeDates() {
        Date now = new Date();
        assertEquals("Today", DateUtils.formatRelativeDate(now, context, false));
        // With the flag true, today's date is expected to be shown as the default locale's short
        // time rather than "Today".
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(now),
                DateUtils.formatRelativeDate(now, context, true));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("Yesterday", DateUtils.formatRelativeDate(yesterday.getTime(), context, true));

        Calendar older = Calendar.getInstance();
        older.add(Calendar.DAY_OF_YEAR, -2);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(older.getTime()),
                DateUtils.formatRelativeDate(older.getTime(), context, false));

        assertEquals("", DateUtils.formatRelativeDate(null, context, true));
    }
}
