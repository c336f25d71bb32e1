/*
 * Stand-in for the HR base layer's string helper. Here it hands on to Guava and the JDK.
 */
package kd.hr.hbp.common.util;

import java.util.Objects;

import com.google.common.base.Strings;

public class HRStringUtils {

    public static boolean isEmpty(String str) {
        return Strings.isNullOrEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String str1, String str2) {
        return Objects.equals(str1, str2);
    }
}
