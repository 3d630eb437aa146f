// Stand-in for the host: the values a blueprint's templates are rendered with.
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlueprintContext {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public BlueprintContext(Map<String, Object> values) { map.putAll(values); }

    public Map<String, Object> getMap() { return map; }

    public Object get(String key) { return map.get(key); }

    public void put(String key, Object value) { map.put(key, value); }
}
