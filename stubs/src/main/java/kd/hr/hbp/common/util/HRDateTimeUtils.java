/*
 * Stand-in for the HR base layer's date helper. Here it cuts a date to the start of its day and
 * formats a date with a pattern, using the JDK.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {

    public static Date truncateDate(Date date) {
        ZoneId zone = ZoneId.systemDefault();
        return Date.from(date.toInstant().atZone(zone).toLocalDate().atStartOfDay(zone).toInstant());
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
