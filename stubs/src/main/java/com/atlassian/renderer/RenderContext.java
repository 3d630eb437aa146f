// Stand-in for the host: what a render knows of where it renders, its parameters, the render modes
// pushed for nested renders, and the kind of output ("display" for a page shown in a browser).
package com.atlassian.renderer;

import com.atlassian.renderer.v2.RenderMode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class RenderContext {
    private final Map<Object, Object> params = new HashMap<>();
    private final Deque<RenderMode> renderModes = new ArrayDeque<>();
    private String outputType = "display";

    public Map getParams() { return params; }

    public void addParam(Object key, Object value) { params.put(key, value); }

    public Object getParam(Object key) { return params.get(key); }

    public void pushRenderMode(RenderMode mode) { renderModes.push(mode); }

    public RenderMode popRenderMode() { return renderModes.poll(); }

    /** The mode last pushed, else everything. */
    public RenderMode getRenderMode() { return renderModes.isEmpty() ? RenderMode.ALL : renderModes.peek(); }

    public String getOutputType() { return outputType; }

    public void setOutputType(String outputType) { this.outputType = outputType; }
}
