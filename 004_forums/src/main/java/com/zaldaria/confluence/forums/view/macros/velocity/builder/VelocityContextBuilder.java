/*
 * Accumulates named values for a Velocity template and, when built, layers them over Confluence's
 * default Velocity context.
 */
package com.zaldaria.confluence.forums.view.macros.velocity.builder;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;

import java.util.HashMap;
import java.util.Map;

public class VelocityContextBuilder {

    /**
     * Holds only the caller's entries; the defaults are added during build.
     */
    private final Map<String, Object> contextMap;

    private VelocityContextBuilder() {
        this(new HashMap<String, Object>());
    }

    private VelocityContextBuilder(Map<String, Object> contextMap) {
        this.contextMap = contextMap;
    }

    public static VelocityContextBuilder contextBuilder() {
        return new VelocityContextBuilder();
    }

    /**
     * Keeps a reference to the given map, so put and remove also change the caller's map.
     */
    public static VelocityContextBuilder contextBuilder(Map<String, Object> contextMap) {
        return new VelocityContextBuilder(contextMap);
    }

    public VelocityContextBuilder put(String name, Object value) {
        contextMap.put(name, value);
        return this;
    }

    /**
     * Removes only a builder entry; a key supplied by the default context still appears in the
     * built map.
     */
    public VelocityContextBuilder remove(String name) {
        contextMap.remove(name);
        return this;
    }

    public Map<String, Object> build() {
        // Builder entries are copied after the defaults, so a key present in both ends up with the
        // builder's value.
        Map<String, Object> context = MacroUtils.defaultVelocityContext();

        for (String param : contextMap.keySet()) {
            context.put(param, contextMap.get(param));
        }
        return context;
    }
}
