package palio.application.util;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;

/**
 * An editable context over a (cached) context used like business objects: new and edited objects
 * are kept here until {@link #commitChanges()} stores them all (a failure is thrown) or
 * {@link #cancelChanges()} drops them.
 */
public class BOLikeContext extends TransactionContext {

	public BOLikeContext(OmeaContext context) {
		super(context);
	}

	/**
	 * Errors reported during the commit are collected by a listener added for this call only; the
	 * last one is thrown after it.
	 */
	public void commitChanges() throws OmeaException {
		ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
		addEditableContextListener(errors);
		try {
			commit();
		} finally {
			// Removed even when commit throws, so listeners don't pile up over commits.
			removeEditableContextListener(errors);
		}
		if (errors.getLastError() != null)
			throw errors.getLastError();
	}

	public void cancelChanges() {
		rollback();
	}
}
