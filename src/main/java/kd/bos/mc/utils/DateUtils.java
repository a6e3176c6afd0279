/*
 * Formats dates as text for display and logs.
 */
package kd.bos.mc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /**
     * 当前时间，格式 HH:mm:ss
     */
    public static String getTime() {
        // A new SimpleDateFormat is made per call because that class is not safe to share between
        // threads.
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /**
     * 按 SimpleDateFormat 格式的时间文本
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

}
