/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.transaction;

import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.errors.OmeaException;

/** Keeps the last error an editable context reported. */
public class ErrorReportingEditableContextListener implements EditableContextListener {
    private volatile OmeaException lastError;

    public void errorOccured(OmeaException error) {
        lastError = error;
    }

    /** The last error reported, or null if none was. */
    public OmeaException getLastError() {
        return lastError;
    }
}
