/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.models;

import java.util.LinkedHashMap;
import java.util.Map;

import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Space;

/** A content made of the functions added under slot names; it passes their changes on. */
public class DefaultContentModel<T> extends ObjectChangesSupport implements ObjectContentModel<T> {
    private final Space<T> space;
    private final Map<String, ObjectFunctionModel> slots = new LinkedHashMap<String, ObjectFunctionModel>();

    public DefaultContentModel(Space<T> space) {
        this.space = space;
    }

    public Space<T> getSpace() {
        return space;
    }

    public void add(String slot, ObjectFunctionModel function) {
        slots.put(slot, function);
        forwardChangesOf(function);
    }

    public ObjectFunctionModel extractSlot(String slot) {
        return slots.get(slot);
    }

    public boolean containsSlot(String slot) {
        return slots.containsKey(slot);
    }
}
