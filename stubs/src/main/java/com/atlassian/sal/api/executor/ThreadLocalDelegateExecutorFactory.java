// Stand-in for the host: wraps executors so that a task runs with the thread-local state (such as
// the current user) of the thread that handed it in.
package com.atlassian.sal.api.executor;

import java.util.concurrent.ExecutorService;

public interface ThreadLocalDelegateExecutorFactory {
    ExecutorService createExecutorService(ExecutorService delegate);
}
