// Stand-in for the host: a plug-in's ActiveObjects, its entities kept in the host's database.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    /** Makes or updates the tables of these entity types. */
    void migrate(Class<? extends RawEntity<?>>... entities);

    /** Runs the callback in one transaction, rolled back if it throws; a call inside another runs in it. */
    <T> T executeInTransaction(TransactionCallback<T> callback);

    /** The rows of the type that match the criteria (a WHERE clause with ? for each parameter). */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    void delete(RawEntity<?>... entities);
}
