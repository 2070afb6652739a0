/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;

/**
 * The content of the objects of a set read from a context: Omea functions added to it are read through
 * the context (see OmeaToFunctionBridge); its transfer state is the set's.
 */
@SuppressWarnings("unchecked")
public class OmeaContentModel extends DefaultContentModel<OmeaObjectId> implements ObjectTransferModel {
    private final ObjectSetModel set;
    private final OmeaContext context;
    private final ObjectTransferSupport transfer;

    public OmeaContentModel(final ObjectSetModel set, OmeaContext context) {
        super(set.getSpace());
        this.set = set;
        this.context = context;
        this.transfer = new ObjectTransferSupport() {
            {
                follow(set);
            }
        };
    }

    /** Adds an Omea function of the objects, read through the context. */
    public void add(String slot, OmeaFunctionModel function) {
        add(slot, new OmeaToFunctionBridge(set, context, function));
    }

    public ObjectTransferState getObjectTransferState() {
        return transfer.getObjectTransferState();
    }

    public Exception getTransferError() {
        return transfer.getTransferError();
    }

    public void addObjectTransferListener(ObjectTransferListener listener) {
        transfer.addObjectTransferListener(listener);
    }

    public void removeObjectTransferListener(ObjectTransferListener listener) {
        transfer.removeObjectTransferListener(listener);
    }
}
