/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;

/** A query result holding its objects. */
public class ListQueryResult implements QueryResult, Serializable {
    private static final long serialVersionUID = 1L;

    private final List<OmeaObject> objects;
    private int position;

    public ListQueryResult(Collection<OmeaObject> objects) {
        this.objects = new ArrayList<OmeaObject>(objects);
    }

    public boolean hasNext() {
        return position < objects.size();
    }

    public OmeaObject next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return objects.get(position++);
    }
}
