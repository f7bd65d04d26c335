package com.oblevik.pet.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as the screens show them.
 */
public class TimeUtil {

    /** 生日 text: written by the date picker and convertTimeToCnTime, parsed by the pet screens. */
    public static final String YMD_CN = "yyyy年MM月dd日";

    /** The form friendlyTime takes. */
    private static final String YMD_HM = "yyyy-MM-dd HH:mm";

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** A date in YMD_CN, e.g. 2015年06月01日. */
    public static String convertTimeToCnTime(Date date) {
        return new SimpleDateFormat(YMD_CN).format(date);
    }

    /**
     * time in the form yyyy-MM-dd HH:mm as convertTimeToFriendlyTime words it; text that does not
     * parse comes back unchanged.
     */
    public static String friendlyTime(String time) {
        try {
            return convertTimeToFriendlyTime(new SimpleDateFormat(YMD_HM).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * 刚刚 within a minute, N分钟前 within an hour, N小时前 within a day, 昨天 for the day before
     * today, else the date (MM-dd this year, yyyy-MM-dd before).
     */
    public static String convertTimeToFriendlyTime(Date date) {
        long now = System.currentTimeMillis();
        long diff = now - date.getTime();
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        }
        if (diff < DAY) {
            return diff / HOUR + "小时前";
        }
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天";
        }
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd").format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
