// Stand-in for the host: marks an action only administrators may run.
package com.atlassian.confluence.core;

public interface Administrative {
}
