// Stand-in for the host: a plug-in's ActiveObjects, its entities kept in the host's database.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    <T> T executeInTransaction(TransactionCallback<T> callback);

    /** The rows of the type that match the criteria (a WHERE clause with ? for each parameter). */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    void delete(RawEntity<?>... entities);
}
