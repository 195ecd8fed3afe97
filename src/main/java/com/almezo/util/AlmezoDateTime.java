package com.almezo.util;

import java.util.Calendar;
import java.util.Date;

public class AlmezoDateTime {

    // Compares the times of day only, whatever the dates: 05:00 today is before 06:00 of 1 January 1970.
    public static boolean timeIsBefore(Date a, Date b) {
        return millisOfDay(a) < millisOfDay(b);
    }

    private static long millisOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60
                + calendar.get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND);
    }
}
