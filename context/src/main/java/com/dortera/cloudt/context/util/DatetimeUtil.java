/*
 * Formats the current time as text and converts between Date and LocalDateTime using a fixed UTC+8
 * offset instead of the host's zone. The two conversions are inverses, so a Date taken through
 * both comes back as the same instant.
 */
package com.dortera.cloudt.context.util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

public class DatetimeUtil {

    // 日期时间格式
    public static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // 日期格式
    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    // 时间格式
    public static final DateTimeFormatter FORMATTER_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    // 日期长整型
    public static final DateTimeFormatter FORMATTER_DATETIME_LONG = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    // 返回当前时间 yyyy-MM-dd HH:mm:ss
    public static String currentTimeStr() {
        // LocalDateTime.now() reads the JVM default zone, not SYS_ZONE_OFFSET, so this string
        // follows the host clock's zone.
        return FORMATTER_DATETIME.format(LocalDateTime.now());
    }

    // 返回当前时间 yyyyMMddHHmmssSSS
    public static String currentTimeLong() {
        // Yields 17 digits, including milliseconds, with no separators.
        return FORMATTER_DATETIME_LONG.format(LocalDateTime.now());
    }

    // 系统时区
    public static final ZoneOffset SYS_ZONE_OFFSET = ZoneOffset.of("+8");
    /**
     * Fixed offset, so no daylight-saving shifts occur.
     */
    public static final TimeZone SYS_TIME_ZONE = TimeZone.getTimeZone(SYS_ZONE_OFFSET);

    // Date 转 LocalDateTime
    public static LocalDateTime date2LocalDateTime(Date date) {
        // A null date throws NullPointerException; an instant at 00:00 UTC becomes 08:00 local.
        return date.toInstant().atOffset(SYS_ZONE_OFFSET).toLocalDateTime();
    }

    // LocalDateTime 转 Date
    public static Date localDateTime2Date(LocalDateTime localDateTime) {
        // A fixed offset has no gaps or overlaps, so each local value maps to one instant; digits
        // below milliseconds are dropped.
        return Date.from(localDateTime.atZone(SYS_ZONE_OFFSET).toInstant());
    }
}
