/*
 * Transaction callback that serializes one object to XML with the given XStream and stores the
 * text under a key in the Bandana context built from a space key, which may be null.
 * BuilderPermissionManager runs it through a transaction template to save its permission map.
 */
package com.zaldaria.confluence.builder;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.thoughtworks.xstream.XStream;

import org.springframework.transaction.TransactionStatus;

public class BuilderTransaction implements TransactionCallback {
    private String spacekey;
    private String key;
    private Object obj;
    private BandanaManager bandanaManager;
    private XStream xStream;

    public BuilderTransaction(String spacekey, String key, Object obj, BandanaManager bandanaManager, XStream xStream) {
        this.spacekey = spacekey;
        this.key = key;
        this.obj = obj;
        this.bandanaManager = bandanaManager;
        this.xStream = xStream;
    }

    public Object doInTransaction(TransactionStatus transactionStatus) {
        doInTransactionWithoutResult(transactionStatus);
        return null;
    }

    protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
        // Serialization happens when the callback runs, so the stored XML reflects the object at
        // that moment; readers must expect a String.
        bandanaManager.setValue(new ConfluenceBandanaContext(spacekey), key, xStream.toXML(obj));
    }

    /**
     * Passes a null status, which the write never reads.
     */
    public Object doInTransaction() {
        doInTransactionWithoutResult(null);
        return null;
    }
}
