// Stand-in for the host: the ActiveObjects the host hands in, run by an AO 0.8.2 EntityManager over
// the database the host gives it (host.Database). An entity's table is made (migrated) by migrate, or
// the first time the type is used.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class EntityManagerActiveObjects implements ActiveObjects {
    private final EntityManager entityManager;
    private final Set<Class<?>> migrated = new HashSet<>();
    private final ThreadLocal<Boolean> inTransaction = ThreadLocal.withInitial(() -> false);

    public EntityManagerActiveObjects(EntityManager entityManager) { this.entityManager = entityManager; }

    @SafeVarargs
    public final synchronized void migrate(Class<? extends RawEntity<?>>... entities) {
        // AO drops the tables of entities it is not given, so every entity known so far goes along.
        for (Class<?> entity : entities) migrated.add(entity);
        try {
            entityManager.migrate(migrated.toArray(new Class[0]));
        } catch (SQLException e) {
            throw new IllegalStateException("migrate failed: " + e.getMessage(), e);
        }
    }

    /** AO's Transaction only rolls back on SQLException and closes the thread's connection when it ends,
     *  so a callback's RuntimeException is carried through as one, and a nested call joins the outer. */
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (inTransaction.get()) return callback.doInTransaction();
        inTransaction.set(true);
        try {
            return new Transaction<T>(entityManager) {
                protected T run() throws SQLException {
                    try {
                        return callback.doInTransaction();
                    } catch (RuntimeException e) {
                        throw new CallbackFailure(e);
                    }
                }
            }.execute();
        } catch (CallbackFailure e) {
            throw e.failure;
        } catch (SQLException e) {
            throw new IllegalStateException("transaction failed: " + e.getMessage(), e);
        } finally {
            inTransaction.remove();
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        migrateOnce(type);
        try {
            return entityManager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw new IllegalStateException("find " + type.getSimpleName() + " failed: " + e.getMessage(), e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        migrateOnce(type);
        try {
            // AO 0.8.2 can't hash a parameter whose value is null; the column is null without it.
            return entityManager.create(type, java.util.Arrays.stream(params).filter(p -> p.getValue() != null).toArray(DBParam[]::new));
        } catch (SQLException e) {
            throw new IllegalStateException("create " + type.getSimpleName() + " failed: " + e.getMessage(), e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException("delete failed: " + e.getMessage(), e);
        }
    }

    private synchronized void migrateOnce(Class<? extends RawEntity<?>> type) {
        if (!migrated.contains(type)) migrate(type);
    }

    private static class CallbackFailure extends SQLException {
        private final RuntimeException failure;

        CallbackFailure(RuntimeException failure) {
            super(failure);
            this.failure = failure;
        }
    }
}
