// Stand-in for the host: the icon of a web item.
package com.atlassian.plugin.web.model;

public interface WebIcon {
    WebLink getUrl();

    int getWidth();

    int getHeight();
}
