// Stand-in for the host: runs a callback in a transaction; the host keeps everything in memory, so
// there is nothing to commit.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> callback);
}
