// Stand-in for the host: a change made to content before it is saved as a new version.
package com.atlassian.confluence.core;

public interface Modification<T> {
    void modify(T content);
}
