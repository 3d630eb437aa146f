// Stand-in for the host: storage format that could not be read or converted.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message) { super(message); }
}
