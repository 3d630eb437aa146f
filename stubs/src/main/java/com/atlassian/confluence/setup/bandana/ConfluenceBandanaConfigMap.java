// Stand-in for the host: the values of one Bandana scope as the host writes them to a file.
package com.atlassian.confluence.setup.bandana;

import java.util.HashMap;
import java.util.Map;

public class ConfluenceBandanaConfigMap {
    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(String key) { return values.get(key); }

    public void setValue(String key, Object value) { values.put(key, value); }
}
