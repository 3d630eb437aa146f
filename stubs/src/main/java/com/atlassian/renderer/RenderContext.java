// Stand-in for the host: what a render knows of where it renders, and its parameters.
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

public class RenderContext {
    private final Map<Object, Object> params = new HashMap<>();

    public Map getParams() { return params; }

    public void addParam(Object key, Object value) { params.put(key, value); }

    public Object getParam(Object key) { return params.get(key); }
}
