// Stand-in for the host: thrown when a plug-in's descriptor or one of its modules cannot be read.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) { super(message); }
}
