// Stand-in for the host: the ThreadLocalDelegateExecutorFactory the host hands in; each task runs
// as the user who handed it in, and the worker thread's user is put back afterwards.
package com.atlassian.sal.api.executor;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class UserCarryingExecutorFactory implements ThreadLocalDelegateExecutorFactory {
    public ExecutorService createExecutorService(ExecutorService delegate) {
        return new AbstractExecutorService() {
            public void execute(Runnable task) {
                ConfluenceUser caller = AuthenticatedUserThreadLocal.get();
                delegate.execute(() -> {
                    ConfluenceUser before = AuthenticatedUserThreadLocal.get();
                    AuthenticatedUserThreadLocal.set(caller);
                    try {
                        task.run();
                    } finally {
                        AuthenticatedUserThreadLocal.set(before);
                    }
                });
            }

            public void shutdown() { delegate.shutdown(); }

            public List<Runnable> shutdownNow() { return delegate.shutdownNow(); }

            public boolean isShutdown() { return delegate.isShutdown(); }

            public boolean isTerminated() { return delegate.isTerminated(); }

            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return delegate.awaitTermination(timeout, unit);
            }
        };
    }
}
