/*
 * Stand-in for the talent module's status label colours. Here buildStyleMap gives the control
 * metadata {"fc": colour, "type": type} for a status label.
 */
package kd.tdc.tdcs.enums.common;

import java.util.HashMap;
import java.util.Map;

public enum StatusStyleEnum {
    BLUE("#276FF5"),
    GREEN("#1BA854"),
    GREY("#999999"),
    ORANGE("#FF991C");

    private final String colour;

    StatusStyleEnum(String colour) {
        this.colour = colour;
    }

    public static Map<String, Object> buildStyleMap(StatusStyleEnum style, int type, Object unused) {
        Map<String, Object> styleMap = new HashMap<>(2);
        styleMap.put("fc", style.colour);
        styleMap.put("type", type);
        return styleMap;
    }
}
