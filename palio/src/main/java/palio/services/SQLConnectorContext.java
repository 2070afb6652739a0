package palio.services;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import palio.PalioException;
import palio.connectors.SQLConnector;

import torn.omea.framework.core.ChangeSet;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.server.ServerContext;

/**
 * Kontekst serwera nad bazą {@link SQLConnectorDatabase}. Transakcja kontekstu jest transakcją
 * konektora w wątku, który ją prowadzi (transactionStart przy pierwszym zapisie, commit i transactionStop
 * na końcu). Jeśli wątek ma już otwartą transakcję konektora, transakcja kontekstu jest w niej zagnieżdżona:
 * commit i rollback zostają wtedy właścicielowi transakcji zewnętrznej.
 * Przed zatwierdzeniem wywoływany jest hak {@link #performLogOperations}.
 */
public class SQLConnectorContext extends ServerContext {
	protected final SQLConnectorDatabase database;
	/**
	 * Per thread, whether the connector already had a transaction when this context began.
	 * rollbackTransaction reads it, and both commit and rollback clear it.
	 */
	private final ThreadLocal<Boolean> nested = new ThreadLocal<Boolean>();

	public SQLConnectorContext(SQLConnectorDatabase database) {
		super(database.getMetaData());
		this.database = database;
	}

	protected List<OmeaObject> loadObjects(OmeaPool pool, Collection<OmeaObjectId> ids) throws OmeaException {
		return database.load(pool, ids);
	}

	protected OmeaObjectId allocateId(OmeaPool pool) throws OmeaException {
		return database.newObjectId(pool);
	}

	protected void beginTransaction() throws OmeaException {
		SQLConnector connector = database.getConnector();
		// Recorded before transactionStart so that it reflects the caller's state.
		nested.set(Boolean.valueOf(connector.isTransaction()));
		try {
			connector.transactionStart();
		} catch (PalioException e) {
			// Cleared on failure so that a stale flag does not reach the thread's next
			// transaction.
			nested.remove();
			throw new OmeaException(e);
		}
	}

	protected void store(ChangeSet changes) throws OmeaException {
		database.store(changes);
	}

	protected void commitTransaction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted) throws OmeaException {
		SQLConnector connector = database.getConnector();
		try {
			// The hook runs inside the same transaction, and an exception from it means commit is
			// never reached.
			performLogOperations(connector, created, changed, deleted);
			connector.commit();
		} catch (PalioException e) {
			throw new OmeaException(e.getMessage(), e);
		}
		nested.remove();
		connector.transactionStop();
	}

	/**
	 * W transakcji zagnieżdżonej wycofanie zostaje właścicielowi transakcji zewnętrznej; po błędzie zapisu
	 * zamykany jest tylko poziom otwarty przez ten kontekst (na żądanie mógł go już zamknąć wywołujący).
	 */
	protected void rollbackTransaction(boolean failed) {
		SQLConnector connector = database.getConnector();
		// Read and cleared before the connector calls, so the flag never outlives this
		// transaction.
		boolean inner = Boolean.TRUE.equals(nested.get());
		nested.remove();
		if (!inner)
			connector.rollback();
		if (!inner || failed)
			connector.transactionStop();
	}

	/**
	 * Wywoływana w transakcji przed jej zatwierdzeniem, z id obiektów utworzonych, zmienionych i usuniętych;
	 * wyjątek wycofuje transakcję. Tu nic nie zapisuje.
	 */
	protected void performLogOperations(SQLConnector connector, Set insertSet, Set databaseUpdatedSet, Set deleteSet)
		throws PalioException {
	}
}
