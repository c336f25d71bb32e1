/*
 * Stand-in for the HR base layer's map helper: null or no entries counts as empty.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

public class HRMapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
