// Stand-in for the host: the scheduler's request to run a job once.
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}
