/*
 * Stand-in for the talent module's common helper: whole days between two dates, and an average
 * with its fraction cut off, as a string ("0" when there is nothing to divide by).
 */
package kd.tdc.tdcs.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CommonUtils {

    public static long dayDiff(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }

    public static String substringInteger(long total, int count) {
        return count == 0 ? "0" : String.valueOf(total / count);
    }

    public static String substringInteger(int total, int count) {
        return count == 0 ? "0" : String.valueOf(total / count);
    }

    public static String substringInteger(double total, int count) {
        return count == 0 ? "0" : String.valueOf((long) (total / count));
    }
}
