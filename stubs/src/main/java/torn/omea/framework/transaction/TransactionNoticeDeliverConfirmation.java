/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.transaction;

import torn.omea.framework.server.ServerContext;

/**
 * A notice of changes made outside the context (plain SQL), held until the maker of the changes confirms
 * them: then the context's listeners get it. The notice's id can be noted before confirming.
 */
public class TransactionNoticeDeliverConfirmation {
    private final TransactionNotice notice;
    private final ServerContext context;
    private boolean delivered;

    public TransactionNoticeDeliverConfirmation(TransactionNotice notice, ServerContext context) {
        this.notice = notice;
        this.context = context;
    }

    public TransactionNotice getNotice() {
        return notice;
    }

    /** Delivers the notice to the context's listeners (once). */
    public void confirmNoticeDelivered() {
        synchronized (this) {
            if (delivered)
                return;
            delivered = true;
        }
        context.fireTransactionCommited(notice);
    }
}
