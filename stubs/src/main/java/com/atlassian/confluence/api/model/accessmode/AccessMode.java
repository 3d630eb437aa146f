// Stand-in for the host: whether the site takes changes.
package com.atlassian.confluence.api.model.accessmode;

public enum AccessMode {
    READ_WRITE, READ_ONLY
}
