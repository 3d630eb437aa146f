// Stand-in for the host: a JSON answer that carries one error: its i18n key, the arguments of its
// text, and the text itself.
package com.atlassian.confluence.json;

import host.Host;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public class SingleErrorJSONResult {
    private final String key;
    private final Object[] args;

    public SingleErrorJSONResult(String key) { this(key, new Object[0]); }

    public SingleErrorJSONResult(String key, Object[] args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public String getErrorKey() { return key; }

    public List<Object> getArgs() { return Arrays.asList(args); }

    public String getError() { return MessageFormat.format(Host.get().i18n.getText(key), args); }
}
