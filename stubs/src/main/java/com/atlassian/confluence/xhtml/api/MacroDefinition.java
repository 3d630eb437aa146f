// Stand-in for the host: one macro found in storage format, with its parameters.
package com.atlassian.confluence.xhtml.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroDefinition {
    private final String name;
    private final Map<String, String> parameters;

    public MacroDefinition(String name, Map<String, String> parameters, String bodyText) {
        this.name = name;
        this.parameters = new LinkedHashMap<>(parameters);
    }

    public String getName() { return name; }

    public String getParameter(String name) { return parameters.get(name); }

    public String toString() { return name + parameters; }
}
