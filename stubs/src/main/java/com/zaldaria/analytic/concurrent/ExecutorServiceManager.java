// Stand-in for outside code that isn't served: the analytics library's executor, on which tracking runs off
// the caller's thread (one daemon worker, carrying the caller's thread-local state).
package com.zaldaria.analytic.concurrent;

import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorServiceManager {
    private final ExecutorService executorService;

    public ExecutorServiceManager(ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory) {
        ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "analytics");
            thread.setDaemon(true);
            return thread;
        });
        this.executorService = threadLocalDelegateExecutorFactory.createExecutorService(worker);
    }

    public ExecutorService getExecutorService() { return executorService; }
}
