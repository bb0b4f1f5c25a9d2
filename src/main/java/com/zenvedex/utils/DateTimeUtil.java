/*
 * Turns millisecond timestamps into formatted text in GMT, ignoring the device's own time zone,
 * and logs each value it formats. Each call builds its own SimpleDateFormat, so no formatter
 * instance is shared between calls.
 */
package com.zenvedex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {
    /**
     * 通过日期值，格式字符串拿到日期对应的字符串
     *
     * @param value  1479380775000
     * @param format yyyy-MM-dd HH:mm:ss
     * @return
     */
    public static String formatDateTime(long value, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date = new Date(value);
        LogUtil.d("datetime："+value+"=="+date.getTime());
        return sdf.format(date);
    }

    /**
     * Same as formatDateTime but with English names, so "MMM" always yields values like "Jan".
     */
    public static String formatDateTimeEnglish(long value, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date = new Date(value);
        LogUtil.d("datetime："+value+"=="+date.getTime());
        return sdf.format(date);
    }

}
