/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

/** Follows a context: its opening (connection), closing and each committed transaction. */
public interface ContextListener {
    void contextOpened();

    void contextClosed();

    void transactionCommited(TransactionNotice notice);
}
