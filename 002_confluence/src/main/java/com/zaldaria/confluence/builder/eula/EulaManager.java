package com.zaldaria.confluence.builder.eula;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.spring.container.ContainerManager;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * <p>
 *  Manages the EULA information that is added around the plugin for the beta release.
 *  Beta information is stored within bandana manager
 * </p>
 */
public class EulaManager {

    /** The plug-in key. */
    public static final String pluginKey = "com.zaldaria.confluence.themes.sitebuilder";

    /** The key which we are going to save the information against. */
    private static final String BANDANA_KEY = pluginKey + ".accepted.beta";

    private PlatformTransactionManager transactionManager;

    private BandanaManager bandanaManager;

    private Boolean accepted;

    public void setTransactionManager(
            PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }
    
    private BandanaManager getBandanaManager() {
        if (bandanaManager == null) bandanaManager = (BandanaManager)ContainerManager.getComponent("bandanaManager");
        return bandanaManager;
    }

    /**
     * Wrapper class which enables users to save values within transactions
     */
    private static class EulaTransaction implements TransactionCallback {

        private String key;
        private Boolean accepted;
        private BandanaManager bandanaManager;

        public EulaTransaction(String key, Boolean accepted,
                BandanaManager bandanaManager) {
            this.key = key;
            this.accepted = accepted;
            this.bandanaManager = bandanaManager;
        }

        /** {@inheritDoc} */
        public Object doInTransaction(TransactionStatus transactionStatus) {
            doInTransactionWithoutResult(transactionStatus);
            return null;
        }

        protected void doInTransactionWithoutResult(
                TransactionStatus transactionStatus) {
            bandanaManager.setValue(new ConfluenceBandanaContext(), key,
                    accepted);
        }
    }

    /**
     * Checks whether the EULA has been accepted
     *
     * @return true if the EULA has been accepted
     */
    public boolean getEula() {
        if (accepted != null)
            return accepted;

        Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(), BANDANA_KEY);

        if (data instanceof Boolean) {
            accepted = (Boolean) data;
            return accepted;
        } else {
            return false;
        }

    }

    /**
     * Changes the EULA
     *
     * @param accepted
     *            true if the EULA has been accepted
     */
    public void setEula(boolean accepted) {
        setEula(Boolean.valueOf(accepted));
    }

    public void setEula(Boolean accepted) {
        this.accepted = accepted;
        TransactionTemplate tt = new TransactionTemplate();
        tt.setTransactionManager(transactionManager);
        tt.execute(new EulaTransaction(BANDANA_KEY, accepted, getBandanaManager()));
    }

    private static EulaManager manager;

    public static EulaManager getInstance() {
        if( manager == null ) {
            synchronized(EulaManager.class) {
                if( manager == null ) {
                    manager = new EulaManager();
                    ContainerManager.autowireComponent(manager);
                }

            }
        }
        return manager;
    }

}
