/*
 * Keeps one global flag for EULA acceptance, persisted in Bandana under the global Confluence
 * context and cached in memory. getInstance lazily creates a shared instance and autowires its
 * managers from the container. getEula reads the cache before Bandana. setEula updates the cache
 * and writes the value inside a Spring transaction through EulaTransaction.
 */
package com.zaldaria.confluence.builder.licensing;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.spring.container.ContainerManager;
import com.thoughtworks.xstream.XStream;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class EulaManager {

    public static final String pluginKey = "com.zaldaria.confluence.themes.sitebuilder";

    // the key used to store acceptance of EULA in bandana
    private static final String BANDANA_KEY = pluginKey + ".accepted.beta";

    private PlatformTransactionManager transactionManager;
    private BandanaManager bandanaManager;
    // lets cache this, so we don't need to query bandana every time we call getEula()
    private Boolean accepted;
    private static EulaManager eulaManager;

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    private BandanaManager getBandanaManager() {
        // Falls back to a by-name container lookup when autowiring supplied no bean, and keeps the
        // result for later calls.
        if(bandanaManager == null) {
            bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        }

        return bandanaManager;
    }

    /**
     * Wraps the Bandana write so TransactionTemplate can run it; doInTransaction returns null
     * because the write yields no result.
     */
    private class EulaTransaction implements TransactionCallback {

        private String key;
        private Boolean accepted;
        private BandanaManager bandanaManager;
        private XStream xStream;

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

    /**
     * Only a stored Boolean is cached; if Bandana holds nothing or another type, false is returned
     * uncached, so the next call queries Bandana again.
     */
    public boolean getEula() {
        if (accepted != null) {
            return accepted;
        }
        Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(), BANDANA_KEY);
        if (data instanceof Boolean) {
            accepted = (Boolean) data;
            return accepted;
        }
        return false;
    }

    public void setEula(boolean accepted) {
        setEula(Boolean.valueOf(accepted));
    }

    /**
     * The cache is set before the transaction runs; a null argument stores null, which getEula
     * then reports as false.
     */
    public void setEula(Boolean accepted) {
        this.accepted = accepted;
        TransactionTemplate tt = new TransactionTemplate();
        tt.setTransactionManager(transactionManager);
        tt.execute(new EulaTransaction(BANDANA_KEY, accepted, getBandanaManager()));
    }

    public static EulaManager getInstance() {
        if (eulaManager == null) {
            eulaManager = new EulaManager();
            ContainerManager.autowireComponent(eulaManager);
        }
        return eulaManager;
    }
}
