package com.ro.lib.util;

import java.util.HashMap;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Builds a map from alternating keys and values: asMap("a", 1, "b", 2).
     */
    public static Map<String, Object> asMap(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys must be Strings and their count even, because an odd count throws on the last
            // key; a repeated key keeps its last value.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
