/*
 * Converts between formatted date strings and epoch milliseconds with SimpleDateFormat. It also
 * describes how long before time1 the moment time2 lies, as a localized "N units ago" string. The
 * method picks the largest unit that applies, trying years, months, weeks, days, hours and minutes
 * in turn, and returns at the first match.
 */
package com.evvidor.melonclient.utils;

import android.content.Context;

import com.evvidor.melonclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    private static final long MILLI_SECONDS_ONE_WEEK = (long)1000 * 60 * 60 * 24 * 7;
    private static final long MILLI_SECONDS_ONE_DAY = (long)1000 * 60 * 60 * 24;
    private static final long MILLI_SECONDS_ONE_HOUR = (long)1000 * 60 * 60;
    /**
     * Plain int arithmetic is enough here because 60000 fits, while the larger constants cast to
     * long first.
     */
    private static final long MILLI_SECONDS_ONE_MINUTE = 1000 * 60;

    public static long convertDateTimeToTimestamp(String date, String format) {
        Date d;
        long timestamp = 0;
        try {
            SimpleDateFormat sf = new SimpleDateFormat(format);
            d = sf.parse(date);
            timestamp = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }
    
    public static String convertTimestampToDateTime(long time, String format) {
        Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }
    
    /**
     * Expects time1 to be the later of the two times.
     */
    public static String getHumanReadableTimeDiff(Context context, long time1, long time2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(time2);
        
        long year = -1, month = -1, week = -1, day = -1, hour = -1, minute = -1;
        
        // calculate years diff
        long dayYear1 = calendar1.get(Calendar.DAY_OF_YEAR), dayYear2 = calendar2.get(Calendar.DAY_OF_YEAR);
        long milliSecondYear1 = dayYear1 * MILLI_SECONDS_ONE_DAY + time1 % MILLI_SECONDS_ONE_DAY;
        long milliSecondYear2 = dayYear2 * MILLI_SECONDS_ONE_DAY + time2 % MILLI_SECONDS_ONE_DAY;
        long year1 = calendar1.get(Calendar.YEAR), year2 = calendar2.get(Calendar.YEAR);
        long compareYear1 = year1, compareYear2 = year2;
        // A full year counts only if time1's position within its year has reached time2's.
        // Example: years Y+1 and Y at day-of-year 60 and 153 give compareYear1 = Y, so there is no
        // year difference and the code falls through to months.
        if (milliSecondYear1 < milliSecondYear2) {
        	compareYear1 -= 1;
        }
        if (compareYear1 > compareYear2) {
        	year = compareYear1 - compareYear2;
        	return year + " " + context.getResources().getString(R.string.years_ago);
        }
        
        // calculate months diff
        long dayMonth1 = calendar1.get(Calendar.DAY_OF_MONTH), dayMonth2 = calendar2.get(Calendar.DAY_OF_MONTH);
        long milliSecondMonth1 = dayMonth1 * MILLI_SECONDS_ONE_DAY + time1 % MILLI_SECONDS_ONE_DAY;
        long milliSecondMonth2 = dayMonth2 * MILLI_SECONDS_ONE_DAY + time2 % MILLI_SECONDS_ONE_DAY;
        long month1 = calendar1.get(Calendar.MONTH), month2 = calendar2.get(Calendar.MONTH);
        // Continuing the example, zero-based months 2 and 5 become 2 + 12 = 14 against 5; an equal
        // day-of-month keeps 14, giving 14 - 5 = 9 months ago. Adding 12 once is enough, because a
        // gap of two or more calendar years has already returned above.
        if (year1 > year2) {
            month1 += 12;
        }
        if (milliSecondMonth1 < milliSecondMonth2) {
            month1 -= 1;
        }
        if (month1 > month2) {
            month = month1 - month2;
            return month + " " + context.getResources().getString(R.string.months_ago);
        }
        
        long milliSecond = time1 - time2;
        
        // calculate weeks diff
        if (milliSecond > MILLI_SECONDS_ONE_WEEK) {
            week = milliSecond / MILLI_SECONDS_ONE_WEEK;
            return week + " " + context.getResources().getString(R.string.weeks_ago);
        }
        
        // calculate days diff
        if (milliSecond > MILLI_SECONDS_ONE_DAY) {
            day = milliSecond / MILLI_SECONDS_ONE_DAY;
            return day + " " + context.getResources().getString(R.string.days_ago);
        }
        
        // calculate hours diff
        if (milliSecond > MILLI_SECONDS_ONE_HOUR) {
            hour = milliSecond / MILLI_SECONDS_ONE_HOUR;
            return hour + " " + context.getResources().getString(R.string.hours_ago);
        }
        
        // calculate minutes diff
        minute = milliSecond / MILLI_SECONDS_ONE_MINUTE;
        return minute + " " + context.getResources().getString(R.string.minutes_ago);
    }
}
