// Stand-in for the host: turns one kind of short path (/display/...) into an action path.
package com.atlassian.confluence.servlet.simpledisplay;

public interface PathConverter {
    boolean handles(String path);

    ConvertedPath getPath(String path);
}
