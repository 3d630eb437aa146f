// The stand-in host's transaction manager: the host's state lives in memory, so a transaction
// has nothing to begin, commit or roll back.
package host;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class MemoryTransactionManager extends AbstractPlatformTransactionManager {
    protected Object doGetTransaction() { return new Object(); }

    protected void doBegin(Object transaction, TransactionDefinition definition) { }

    protected void doCommit(DefaultTransactionStatus status) { }

    protected void doRollback(DefaultTransactionStatus status) { }
}
