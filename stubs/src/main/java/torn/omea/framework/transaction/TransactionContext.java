/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.transaction;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;

/**
 * A transaction over a context: edit objects (newTransitoryObject, getEditable), then {@link #safepoint()}
 * to store the edits so far in the open transaction, {@link #commit()} to make all durable, or
 * {@link #rollback()}. Failures are reported to the EditableContextListeners (ErrorReportingEditableContextListener).
 * After commit or rollback the context can be used for a next transaction.
 */
public class TransactionContext extends EditableContext {

    public TransactionContext(OmeaContext context) {
        super(context);
    }

    /** Stores the edits made so far in the open transaction; later reads of this thread see them. */
    public void safepoint() {
        writeChanges(false);
    }

    /** Stores the remaining edits and ends the transaction durably. */
    public void commit() {
        writeChanges(true);
    }

    /** Drops the edits, those stored by safepoints too. */
    public void rollback() {
        dropChanges();
    }

    /** Ends the use of this context; edits not committed are dropped. */
    public void dispose() {
        dropChanges();
    }
}
