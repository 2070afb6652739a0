/*
 * Writes a DS_HISTORY row for each non-administrative object that a designer user's transaction
 * inserts, deletes or updates. Logging is skipped when all three sets hold only admin-pool ids. It
 * fails when the caller is not a DesignerUser or when the user's current patch has an end date.
 * Each row gets an id from DS_HISTORY_S, the pool id, the formatted object id, a type of C, D or
 * U, the user id and the current patch id.
 */
package palio.services;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.designer.DesignerServices;
import palio.services.users.DesignerUser;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.net.ServerUtils;
import torn.omea.net.User;
import torn.omea.utils.JavaUtils;

/**
 * Modyfikuje domyślny kontekst z funkcjonalnością zapisu historii operacji.
 * Klasa nie zapisuje informacji o modyfikacjach na pulach administracyjnych.
 */
public class PalioConnectorContext extends SQLConnectorContext {
    public PalioConnectorContext(SQLConnectorDatabase database) {
        super(database);
    }

	/**
	 * Do DS_HISTORY logowane są zmiany w bazie dokonywane przez zalogowanego
	 * użytkownika Designera.
	 */
	protected void performLogOperations(SQLConnector connector, Set insertSet, Set databaseUpdatedSet, Set deleteSet)
		throws PalioException
	{
		// Zmiany dotyczące wyłącznie pul administracyjnych nie są logowane
		if (containsOnlyAdminObjects(insertSet) && containsOnlyAdminObjects(databaseUpdatedSet) && containsOnlyAdminObjects(deleteSet))
			return;

		// The timestamp is taken once, before any writes, so every row from this call shares the
		// same operation_date.
		final Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());

		User user = ServerUtils.getUser();
		if (user instanceof DesignerUser) {
		    Long userId    = ((DesignerUser) user).getId();
            // Pobierz aktualne id patcha, w którym pracuje użytkownik, i sprawdź, czy nie jest zakończony
	        Object patchInf[] = connector.readLine("select ID, END_DATE from DS_PATCHES where ID = (select CURRENT_PATCH_ID from DS_USERS where ID = "
	            + userId + ")"
	        );

            final Long currentPatchId;
            // A null patchInf means no patch row was found, so the rows are written with a null
            // patch_id.
            if (patchInf != null) {
                // Patch zakończony
                if (patchInf[1] != null)
                    throw new PalioException("Cannot perform transaction: Patch process, that you had selected, have been completed");
                currentPatchId = (Long) patchInf[0];
            }
            else
                // Brak patcha
                currentPatchId = null;

		    // Zapis logów
		    performLogs(insertSet, 'C', connector, curTimestamp, userId, currentPatchId);
		    performLogs(deleteSet, 'D', connector, curTimestamp, userId, currentPatchId);
		    performLogs(databaseUpdatedSet, 'U', connector, curTimestamp, userId, currentPatchId);
		}
		else
		    throw new PalioException("Operation not associated with logged designer user");
    }

    /**
     * Sprawdza, czy wszystkie id obiektów należą do pul administracyjnych.
     */
    private boolean containsOnlyAdminObjects(Set set) {
        // A null set counts as admin-only so that it does not force logging. An empty set also
        // returns true, because the loop never runs.
        if (set == null)
            return true;

        final Iterator it = set.iterator();
        while(it.hasNext()) {
            final OmeaObjectId id = (OmeaObjectId) it.next();
            if (!DesignerServices.isAdminPool(id.getPool().getId()))
            	return false;
        }
        return true;
    }

    /**
     * Zapisz listę zmian.
     */
    private void performLogs(Set changeSet, char operationType, SQLConnector connector, Date curTimesampt, Long userId, Long patchId)
        throws PalioException
    {
        if (changeSet == null || changeSet.isEmpty())
            return;

        // Only the operation type is written into the SQL as a literal, and every other value is
        // bound as a parameter.
        final String SQL = "insert into DS_HISTORY(id, object_pool, object_id, operation_type, operation_date, user_id, patch_id) values (?, ?, ?, '" + operationType + "', ?, ?, ?)";

        final Iterator it = changeSet.iterator();
        while(it.hasNext()) {
            final OmeaObjectId id = (OmeaObjectId) it.next();
			// The filtering happens per row because a set that mixes admin and non-admin ids
			// passes the earlier check.
			if (DesignerServices.isAdminPool(id.getPool().getId()))
                continue;
            connector.write(SQL,
                new Object[] {
                    connector.getSequence("DS_HISTORY_S"), id.getPool().getId(), JavaUtils.format(id),
                    curTimesampt, userId, patchId
            });
        }
    }

}
