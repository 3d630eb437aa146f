// Stand-in for the host: a short path turned into the parameters of the action it names.
package com.atlassian.confluence.servlet.simpledisplay;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertedPath {
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public ConvertedPath(String path) { }

    public void addParameter(String name, Object value) { parameters.put(name, value); }

    public Map getParameters() { return parameters; }
}
