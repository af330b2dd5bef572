package com.elsavia.tagent;

import java.util.HashMap;
import java.util.Map;

final class ParamKeys {
    private static final Map<String, String> values = new HashMap<String, String>();

    static synchronized void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Returns the value followed by a tab, so every field of a record ends with a tab. A missing
     * or null value gives an empty field.
     */
    static synchronized String get(String key) {
        String value = values.get(key);
        return (value == null ? "" : value) + "\t";
    }
}
