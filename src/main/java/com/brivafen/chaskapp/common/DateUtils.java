package com.brivafen.chaskapp.common;

import android.content.Context;

import com.brivafen.chaskapp.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Ages from birthdays, and dates told relative to today.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Whole years from the birthday until now.
     */
    public static int getAge(Calendar birthday) {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static int getAge(long birthdayMillis) {
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(birthdayMillis);
        return getAge(birthday);
    }

    /**
     * "Today" (or, with showTimeToday, the time), "Yesterday", else the short date; empty without a
     * date.
     */
    public static String formatRelativeDate(Date date, Context context, boolean showTimeToday) {
        if (date == null) {
            return "";
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today)) {
            return showTimeToday ? DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
                    : context.getString(R.string.today);
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) {
            return context.getString(R.string.yesterday);
        }
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
