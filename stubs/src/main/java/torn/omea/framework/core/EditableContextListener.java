/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/** Told of the errors of an EditableContext: bad edits, and failed safepoints, commits and rollbacks. */
public interface EditableContextListener {
    void errorOccured(OmeaException error);
}
