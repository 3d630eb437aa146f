/*
 * Keeps the accepted-or-not flag for the agreement in Confluence's Bandana store under a global
 * context, cached in memory after the first successful read or any write. Callers reach one lazily
 * built instance via getInstance, which autowires the transaction and Bandana managers from the
 * container. Writes update the cache first and then persist the value inside a Spring transaction.
 */
package com.zaldaria.confluence.builder.managers;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.spring.container.ContainerManager;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class EulaManager {

    public static final String pluginKey = "com.zaldaria.confluence.themes.sitebuilder";
    private static final String BANDANA_KEY = pluginKey + ".accepted.beta";
    private PlatformTransactionManager transactionManager;
    private BandanaManager bandanaManager;
    /**
     * Cached flag; null means not yet loaded or stored, so getEula falls through to the store.
     */
    private Boolean accepted;

    private static EulaManager manager;

    public EulaManager() {
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    private BandanaManager getBandanaManager() {
        if (bandanaManager == null) {
            // Falls back to a container lookup when no manager was injected.
            bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        }
        return bandanaManager;
    }

    /**
     * Callback that writes one Bandana value when run by a TransactionTemplate; doInTransaction
     * delegates the write and returns null because there is no result.
     */
    private static class EulaTransaction implements TransactionCallback {
        private String key;
        private Boolean accepted;
        private BandanaManager bandanaManager;

        public EulaTransaction(String key, Boolean accepted, BandanaManager bandanaManager) {
            this.key = key;
            this.accepted = accepted;
            this.bandanaManager = bandanaManager;
        }

        public Object doInTransaction(TransactionStatus transactionStatus) {
            doInTransactionWithoutResult(transactionStatus);
            return null;
        }

        protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
            bandanaManager.setValue(new ConfluenceBandanaContext(), key, accepted);
        }
    }

    public boolean getEula() {
        if (accepted != null) return accepted;
        Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(), BANDANA_KEY);
        if (data instanceof Boolean) {
            accepted = (Boolean) data;
            return accepted;
        }
        // A missing or non-Boolean stored value reads as false and is not cached, so the store is
        // queried again on the next call.
        return false;
    }

    public void setEula(boolean accepted) {
        setEula(Boolean.valueOf(accepted));
    }

    public void setEula(Boolean accepted) {
        // The cache is set before the transaction runs, so it holds the new value even if the
        // write fails.
        this.accepted = accepted;
        TransactionTemplate tt = new TransactionTemplate();
        tt.setTransactionManager(transactionManager);
        tt.execute(new EulaTransaction(BANDANA_KEY, accepted, getBandanaManager()));
    }

    public static EulaManager getInstance() {
        if (manager == null) {
            synchronized (EulaManager.class) {
                if (manager == null) {
                    manager = new EulaManager();
                    ContainerManager.autowireComponent(manager);
                }
            }
        }
        return manager;
    }

}
