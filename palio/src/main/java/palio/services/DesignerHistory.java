package palio.services;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import palio.Instance;
import palio.PalioException;
import palio.modules.Sql;
import palio.services.designer.PalioMetaData;
import palio.services.portal.FilteredExportDelegate;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.utils.QueryUtils;

/**
 * Udostępnia API historii zmian systemu Palio w Designerze. Dane pobierane są z tabeli DS_HISTORY. Wyniki udostępniane są
 * przez interfejs <tt>FilteredExportDelegate</tt>.
 */
public class DesignerHistory {
    private static final String CREATED = "C";
    private static final String UPDATED = "U";
    private static final String DELETED = "D";

    /**
     * Pobiera wszystkie obiekty zmodyfikowane w chwili <tt>date</tt> lub później.
     */
    public static FilteredExportDelegate getModifiedElements(Instance instance, Date date) throws PalioException {
        // Ordered by date because getExportDelegate folds each object's operations in sequence.
        return getExportDelegate(instance.getPalioConnector().read(
        	"select object_pool, object_id, operation_type from DS_HISTORY where operation_date >= ? order by operation_date",
        	new Object[] {new Timestamp(date.getTime())}
        ));
    }

    /**
     * Proces patchowania. Pobrane są wszystkie obiekty zmienione we wskazanym patchu
     * oraz we wszystkich patchach od niego zależnych.
     */
    public static FilteredExportDelegate getPatchedElements(Instance instance, Long basePatchId) throws PalioException {
        // Collects the base patch and, level by level, every patch descending from it through
        // parent_id.
        ArrayList patchIds = new ArrayList(7);
        patchIds.add(basePatchId);

        Object ids[] = new Object[] {basePatchId};

        // O ile są nowe patche wyszukuj zmiany od nich
        while (ids != null) {
	        // Each pass reads the children of the ids found in the previous pass.
	        LinkedList list = instance.getPalioConnector().read("select id from DS_PATCHES where parent_id in "
	            + Sql.toInQuery(ids)
	        );

	        // The loop ends at the first level that has no children.
	        if (list.isEmpty())
	            ids = null;
	        else {
	            // Przekonwertuj nowe id patchów
	            ids = new Object[list.size()];
	            int i = 0;
	            for (Iterator it = list.iterator(); it.hasNext();) {
	                Object[] row = (Object[]) it.next();
	                ids[i++] = row[0];
	                patchIds.add(row[0]);
	            }
	        }
	    }

	    // Pobieranie id zmienionych i usuniętych elementów
	    LinkedList list = instance.getPalioConnector().read(
	        	"select object_pool, object_id, operation_type from DS_HISTORY where patch_id in " + Sql.toInQuery(patchIds.toArray())
	        		+ " order by operation_date"
	        );

	    // The history rows are ordered by date, as the folding in getExportDelegate requires.
	    return getExportDelegate(list);
    }

    /**
     * Zwraca <tt>FilteredExportDelegate</tt> po przetworzeniu informacji o zmianach z tabeli DS_HISTORY.
     * Przetwarzanie polega głównie na ominięciu wpisów nadmiarowych. W tabeli mogą występować nadmiarowe
     * poniższe pary zdarzeń :
     * <ul>
     * <li>  Utworzony → Usunięty w dowolnej odległości czasowej</li>
     * <li>  Kolejne modyfikacje jednego obiektu</li>
     * </ul>
     */
    private static FilteredExportDelegate getExportDelegate(LinkedList changes) throws PalioException {
        // Przetwórz informacje z DS_HISTORY
        Map trackedChanges = new HashMap(17);

        // Na posortowanej liscie każda kolejna operacja w danej instancji modyfikuje bieżący stan
        for (Iterator it = changes.iterator(); it.hasNext();) {
            Object changeInf[] = (Object[]) it.next();

            // Pobierz mape obiektów zmienionych czy też nowych
            OmeaPool pool = PalioMetaData.getInstance().getPool((String) changeInf[0]);

            // There is one map per pool, keyed by object id in the pool's order, holding the
            // folded operation.
            TreeMap map = (TreeMap) trackedChanges.get(pool);
            if (map == null) {
                map = new TreeMap(pool.getDefaultComparator());
                trackedChanges.put(pool, map);
            }

            // Parsuj informację o obiekcie i wyszukaj poprzedni stan w mapie
            OmeaObjectId id;
            try {
                // One unparsable id aborts the whole export.
                id = QueryUtils.parseId(pool, (String) changeInf[1]);
            }
            catch (ParseException ex) {
                throw new PalioException("Cannot parse OmeaObjectId from DS_HISTORY.object_id: " + changeInf[1], ex);
            }

            String prev = (String) map.get(id);
            // Upper-cased so that lower-case codes also match the C/U/D constants.
            String current = ((String) changeInf[2]).toUpperCase();
            String next;

            // The first operation is kept as it is. After C, a D removes the entry and anything
            // else keeps C. After U or D, a D gives D and anything else gives U. Examples: C,U,D
            // leaves nothing; U,D gives D; D,C gives U.
            if (prev == null)
                next = current;
            else {
                if (prev.equals(CREATED))
                    // Obiekt został utworzony a następnie usunięty
                    next = current.equals(DELETED) ? null : CREATED;
                else
                    // Obiekt został zmodyfikowany a następnie usunięty
                    next = current.equals(DELETED) ? DELETED : UPDATED;
            }

            // Removing the entry means an object created and deleted within the range is not
            // exported at all.
            if (next != null)
                map.put(id, next);
            else
                map.remove(id);
        }

        // Zmiany tagów obiektów są modelowane jako zmiana obiektu nadrzędnego
        applyLobUpdates(trackedChanges, "objects", "object tags");

        // Zmiany treści mediów są modelowane jako zmiana nadrzędnego obiektu mediów
        applyLobUpdates(trackedChanges, "media", "media contents");

        // Utwórz listy w/w dwu kategorii
        final Map changePools = new HashMap(17);
        final Map deletePools = new HashMap(17);

        // Splits every pool's folded map into deleted ids and created-or-updated ids. Only pools
        // with at least one such id get a set.
        for (Iterator poolIt = trackedChanges.entrySet().iterator(); poolIt.hasNext();) {
        	Map.Entry entry = (Map.Entry) poolIt.next();
        	OmeaPool pool = (OmeaPool) entry.getKey();

        	Set deletes = null;
        	Set updates = null;

        	for (Iterator it = ((Map) entry.getValue()).entrySet().iterator(); it.hasNext();) {
        		Map.Entry e = (Map.Entry) it.next();
            	OmeaObjectId id = (OmeaObjectId) e.getKey();
            	Object operation = e.getValue();
            	assert operation != null;

        		if (operation.equals(DELETED)) {
            		if (deletes == null) {
            			deletes = new TreeSet(pool.getDefaultComparator());
            			// The unmodifiable wrapper is a view, so ids added later are still visible
            			// through it.
            			deletePools.put(pool, Collections.unmodifiableSet(deletes));
            		}
            		deletes.add(id);
            	}
            	else {
            		if (updates == null) {
            			updates = new TreeSet(pool.getDefaultComparator());
            			changePools.put(pool, Collections.unmodifiableSet(updates));
            		}
            		updates.add(id);
            	}
        	}
        }

        // Pools with no recorded changes yield an empty set, never null.
        return new FilteredExportDelegate() {
        	public Set getCreatedOrUpdatedObjects(OmeaPool pool) {
        		Set objects = (Set) changePools.get(pool);
        		return objects != null ? objects : Collections.EMPTY_SET;
        	}

        	public Set getDeletedObjects(OmeaPool pool) {
        		Set objects = (Set) deletePools.get(pool);
        		return objects != null ? objects : Collections.EMPTY_SET;
        	}
        };
    }

    /**
     * Wpisy puli podrzędnej (tagów obiektów czy treści mediów) są traktowane
     * jako zmiany obiektu nadrzędnego, a sama pula podrzędna jest usuwana z mapy zmian.
     */
    private static void applyLobUpdates(Map trackedChanges, String pool, String lobPool) {
    	// Both pools are cast to SimplePool, because ids are carried across them by key.
    	SimplePool lob = (SimplePool) PalioMetaData.getInstance().getPool(lobPool);
        Map lobMap = (Map) trackedChanges.get(lob);
        if (lobMap == null)
        	return;

        // Mapa zmian puli nadrzędnej może jeszcze nie istnieć, wtedy jest tworzona
        SimplePool poolObj = (SimplePool) PalioMetaData.getInstance().getPool(pool);
        Map targetMap = (Map) trackedChanges.get(poolObj);
        if (targetMap == null) {
        	targetMap = new TreeMap(poolObj.getDefaultComparator());
        	trackedChanges.put(poolObj, targetMap);
        }

        // Each child id becomes the parent id with the same key. Even a child delete is recorded
        // only as an UPDATE of the parent. An existing parent entry such as C or D is kept.
        for (Iterator it = lobMap.keySet().iterator(); it.hasNext();) {
            SimplePool.Id objectId = (SimplePool.Id) it.next();
            objectId = (SimplePool.Id) poolObj.getObjectId(objectId.getKey());

            // Jeśli istnieje już wpis dla obiektu nadrzędnego, to go nie zmieniaj
            if (targetMap.get(objectId) != null)
            	continue;

            // Nie istnieje - traktuj jako zmianę (UPDATE) obiektu nadrzędnego
            targetMap.put(objectId, UPDATED);
        }

        // Wpisy puli podrzędnej zostały już zastąpione
        trackedChanges.remove(lob);
    }
}
