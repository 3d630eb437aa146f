// Stand-in for the host: a message an upgrade task gives back to report a problem.
package com.atlassian.sal.api.message;

public interface Message {
}
