/*
 * Formats, parses and compares dates using a new SimpleDateFormat or Calendar on each call, so no
 * state is shared between calls. dateToStr always formats in GMT+8, while strToDate and formatDate
 * parse in the device's default zone. getDate chains the two to build a Date for today. secondDiff
 * counts whole seconds, minutes, hours or calendar days between two dates, and hourDiff is its
 * hour form.
 */
package com.velderex.machine.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static final String DATE_FORMAT = "yyyyMMdd";
    public static final String DATETIME_DOT_FORMAT = "yyyy.MM.dd";
    public static final String DATETIME_ZH_FORMAT = "yyyy.MM.dd";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A null date gives an empty string. Otherwise the text is in GMT+8 whatever the device zone
     * is.
     */
    public static String dateToStr(Date d, String formatStr) {
        String returnValue = "";

        if (d == null) {
            return returnValue;
        }

        SimpleDateFormat format = new SimpleDateFormat(formatStr);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        returnValue = format.format(d);

        return returnValue;
    }

    /**
     * Today's date is taken in GMT+8, joined with timeStr (for example "08:30"), and parsed as
     * "yyyy-MM-dd HH:mm" in the default zone. The result is null when timeStr does not fit that
     * pattern.
     */
    public static Date getDate(String timeStr) {
        String date = dateToStr(new Date(), "yyyy-MM-dd");
        return strToDate(date + " " + timeStr, "yyyy-MM-dd HH:mm");
    }

    /**
     * On a parse failure the message is logged and null is returned, so callers must check for
     * null.
     */
    public static Date strToDate(String strDate, String formatStr) {
        SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
        Date strtodate = null;

        try {
            strtodate = formatter.parse(strDate);
        } catch (ParseException e) {
            Log.e("DateUtils", e.getMessage());
        }

        return strtodate;
    }

    /**
     * 时间差
     *
     * @param newd   结束时间
     * @param origin 开始时间
     * @param type   是按什么时间维度来计算间隔，目前支持：时、日、分
     */
    public static int secondDiff(Date newd, Date origin, int type) {
        if (origin == null || newd == null) return 0;
        Calendar orgCal = Calendar.getInstance();
        orgCal.setTime(origin);
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(newd);

        // This divisor of 1000 gives seconds for any type other than MINUTE, HOUR or DATE.
        int result = 1000;

        switch (type) {
            case Calendar.MINUTE:
                result = 1000 * 60;
                break;
            case Calendar.HOUR:
                result = 1000 * 60 * 60;
                break;
            case Calendar.DATE:
                result = 1000 * 60 * 60 * 24;
                // For DATE, origin moves to 00:00:01 and newd to 23:59:59 of their own days, so
                // the result counts calendar days. The same day gives 86398000/86400000 = 0, and
                // the next day gives 172798000/86400000 = 1.
                orgCal.set(Calendar.HOUR_OF_DAY, 0);
                orgCal.set(Calendar.MINUTE, 0);
                orgCal.set(Calendar.SECOND, 1);

                newCal.set(Calendar.HOUR_OF_DAY, 23);
                newCal.set(Calendar.MINUTE, 59);
                newCal.set(Calendar.SECOND, 59);
                break;
        }

        long orgTime = orgCal.getTime().getTime();
        long newTime = newCal.getTime().getTime();
        // Long division truncates toward zero, so 90 minutes with HOUR gives 1. The result is
        // negative when newd is earlier than origin.
        long secondDiff = (newTime - orgTime) / result;
        return new Long(secondDiff).intValue();
    }

    /**
     * 计算两个日期之间的小时相差多少个小时。
     *
     * @param now     更大的时间
     * @param preview 更小的时间
     * @return 两个日期之间相差多少个小时。
     */
    public static int hourDiff(Date now, Date preview) {
        return secondDiff(now, preview, Calendar.HOUR);
    }


    /**
     * 格式化日期
     *
     * @param dateTime
     */
    public static Date formatDate(Date dateTime, String inFormat) {
        // Formats with inFormat and parses the text back, which drops every field the pattern
        // lacks. For example, "yyyyMMdd" yields midnight of that day. If parsing fails, the input
        // date is returned unchanged.
        if (dateTime == null) return null;

        Date date = dateTime;
        DateFormat format = new SimpleDateFormat(inFormat);
        String ddate = format.format(dateTime);
        try {
            date = format.parse(ddate);
        } catch (ParseException e) {

        }

        return date;
    }

    public static boolean isSameDate(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        // Year, month and day are compared in the default zone, so the time of day is ignored.
        boolean isSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean isSameMonth = cal1.get(Calendar.MONTH) == cal2
                .get(Calendar.MONTH);
        boolean isSameDate = cal1.get(Calendar.DAY_OF_MONTH) == cal2
                .get(Calendar.DAY_OF_MONTH);

        if (isSameYear && isSameMonth && isSameDate) {
            return true;
        } else {
            return false;
        }
    }


    public static int getDayOfWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which maps to 0 through 6.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (day < 0) day = 0;
        return day;
    }
}
