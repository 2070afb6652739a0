/*
 * Declares the per-pool id sets that restrict an export to a selected subset of objects.
 */
package palio.services.portal;

import java.util.Set;

import torn.omea.framework.core.OmeaPool;

public interface FilteredExportDelegate {

  Set getCreatedOrUpdatedObjects(OmeaPool pool);
  Set getDeletedObjects(OmeaPool pool);

}
