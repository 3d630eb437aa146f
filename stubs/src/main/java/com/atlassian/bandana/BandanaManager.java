// Stand-in for the host: key-value settings per context, held in memory for one run.
package com.atlassian.bandana;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BandanaManager {
    private final Map<BandanaContext, Map<String, Object>> values = new LinkedHashMap<>();

    public Object getValue(BandanaContext context, String key) {
        return values.getOrDefault(context, Map.of()).get(key);
    }

    public void setValue(BandanaContext context, String key, Object value) {
        if (value == null) {
            removeValue(context, key);
        } else {
            values.computeIfAbsent(context, c -> new LinkedHashMap<>()).put(key, value);
        }
    }

    public void removeValue(BandanaContext context, String key) {
        Map<String, Object> map = values.get(context);
        if (map != null) map.remove(key);
    }

    /** The keys set in the context itself. */
    public Iterable<String> getKeys(BandanaContext context) { return new ArrayList<>(values.getOrDefault(context, Map.of()).keySet()); }

    public Map<BandanaContext, Map<String, Object>> getAll() { return values; }
}
