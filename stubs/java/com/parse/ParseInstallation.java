// Stand-in for Parse's installation record, which cannot be had here: values are kept in memory.
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseInstallation {
    private static final ParseInstallation CURRENT = new ParseInstallation();
    private final Map<String, Object> values = new HashMap<String, Object>();

    public static ParseInstallation getCurrentInstallation() {
        return CURRENT;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
