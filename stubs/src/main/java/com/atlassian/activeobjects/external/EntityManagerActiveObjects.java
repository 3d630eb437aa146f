// Stand-in for the host: the ActiveObjects the host hands in, run by an AO 0.8.2 EntityManager over
// the database the host gives it. An entity's table is made (migrated) the first time it is used.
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

    public EntityManagerActiveObjects(EntityManager entityManager) { this.entityManager = entityManager; }

    public EntityManager getEntityManager() { return entityManager; }

    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        try {
            return new Transaction<T>(entityManager) {
                protected T run() { return callback.doInTransaction(); }
            }.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("transaction failed: " + e.getMessage(), e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        migrate(type);
        try {
            return entityManager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw new IllegalStateException("find " + type.getSimpleName() + " failed: " + e.getMessage(), e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        migrate(type);
        try {
            return entityManager.create(type, params);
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

    @SuppressWarnings("unchecked")
    private synchronized void migrate(Class<? extends RawEntity<?>> type) {
        if (migrated.contains(type)) return;
        try {
            entityManager.migrate(type);
        } catch (SQLException e) {
            throw new IllegalStateException("migrate " + type.getSimpleName() + " failed: " + e.getMessage(), e);
        }
        migrated.add(type);
    }
}
