/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.utils;

import java.util.Collections;

import torn.omea.framework.core.OmeaObject;

/** The result of a query that selects nothing. */
public class EmptyQueryResult extends ListQueryResult {
    private static final long serialVersionUID = 1L;

    public EmptyQueryResult() {
        super(Collections.<OmeaObject>emptyList());
    }
}
