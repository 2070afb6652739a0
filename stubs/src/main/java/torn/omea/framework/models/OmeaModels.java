/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.List;

import torn.omea.gui.models.EventThread;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.models.Space;

/** Helpers over the models: compound transfer states, the root's presentation, descendants, waiting. */
public class OmeaModels {
    private OmeaModels() {
    }

    /** The compound transfer state of the models given that are ObjectTransferModels (others are left out). */
    public static ObjectTransferModel compoundTransferModels(Object first, Object second) {
        final List<ObjectTransferModel> models = new ArrayList<ObjectTransferModel>();
        for (Object model : new Object[] { first, second })
            if (model instanceof ObjectTransferModel)
                models.add((ObjectTransferModel) model);
        return new ObjectTransferSupport() {
            {
                follow(models.toArray(new ObjectTransferModel[models.size()]));
            }
        };
    }

    /** The content of a tree's ROOT node: its title is the name given. */
    @SuppressWarnings("unchecked")
    public static ObjectContentModel createRootPresentation(String rootName) {
        DefaultContentModel<Object> content = new DefaultContentModel<Object>(new Space<Object>() {
            public boolean contains(Object object) {
                return object == ObjectTreeModel.ROOT;
            }
        });
        content.add("title", new FixedFunction(rootName));
        return content;
    }

    /** The node and all the nodes below it. */
    public static List<Object> getAllDescendants(ObjectTreeModel tree, Object node) {
        List<Object> all = new ArrayList<Object>();
        all.add(node);
        for (int i = 0; i < all.size(); i++)
            for (int j = 0, count = tree.getChildCount(all.get(i)); j < count; j++)
                all.add(tree.getChild(all.get(i), j));
        return all;
    }

    /**
     * Runs {@code whenReady} on the event thread once the model is READY (at once if it is); if its
     * loading fails first, runs {@code whenFailed} instead (when not null).
     */
    public static void invokeWhenReady(final ObjectTransferModel model, final Runnable whenReady, final Runnable whenFailed) {
        EventThread.run(new Runnable() {
            public void run() {
                if (!dispatch(model.getObjectTransferState(), whenReady, whenFailed))
                    model.addObjectTransferListener(new ObjectTransferListener() {
                        public void transferStateChanged(ObjectTransferModel source) {
                            if (dispatch(model.getObjectTransferState(), whenReady, whenFailed))
                                model.removeObjectTransferListener(this);
                        }
                    });
            }
        });
    }

    private static boolean dispatch(ObjectTransferState state, Runnable whenReady, Runnable whenFailed) {
        if (state == ObjectTransferState.READY)
            whenReady.run();
        else if (state == ObjectTransferState.FAILED) {
            if (whenFailed != null)
                whenFailed.run();
        } else
            return false;
        return true;
    }
}
