/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.selectors;

import java.awt.Container;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import torn.util.VetoException;

/**
 * A master selector (e.g. of types) that drives a detail selector (e.g. of the objects of the selected
 * type) through a handler; the cascade's items are the detail's. Selecting an item first has the
 * handler select its master. A subclass lays the two panes out (createPane).
 */
public abstract class CascadeSelector implements Selector {

    /** Links the two selectors of a cascade. */
    public interface CascadeHandler {

        /** Whether the master's new selection changes the detail (then adjustDetailSelector follows). */
        boolean willDetailSelectionChange(CascadeSelector selector, Object oldMasterItem, Object newMasterItem);

        /** Selects in the master what the new detail item belongs to. */
        void adjustMasterSelector(CascadeSelector selector, Object newDetailItem);

        /** Shows in the detail what belongs to the new master item. */
        void adjustDetailSelector(CascadeSelector selector, Object newMasterItem);
    }

    private final List<SelectedObjectListener> listeners = new CopyOnWriteArrayList<SelectedObjectListener>();
    private final Selector master;
    private final Selector detail;
    private final CascadeHandler handler;
    private JComponent pane;

    public CascadeSelector(Selector master, Selector detail, final CascadeHandler handler) {
        this.master = master;
        this.detail = detail;
        this.handler = handler;
        master.addObjectSelectionListener(new SelectedObjectListener() {
            public void selectedObjectChanged(Object previous, Object next) {
                if (handler.willDetailSelectionChange(CascadeSelector.this, previous, next))
                    handler.adjustDetailSelector(CascadeSelector.this, next);
            }
        });
        detail.addObjectSelectionListener(new SelectedObjectListener() {
            public void selectedObjectChanged(Object previous, Object next) {
                for (SelectedObjectListener listener : listeners)
                    listener.selectedObjectChanged(previous, next);
            }
        });
        if (master.getSelectedItem() != null)
            handler.adjustDetailSelector(this, master.getSelectedItem());
    }

    /** Lays out the panes of the master and the detail. */
    protected abstract JComponent createPane(Selector master, Selector detail);

    public Container getPane() {
        if (pane == null)
            pane = createPane(master, detail);
        return pane;
    }

    public Selector getMasterSelector() {
        return master;
    }

    public Selector getDetailtSelector() {
        return detail;
    }

    public JComponent getControl() {
        return detail.getControl();
    }

    public Object getSelectedItem() {
        return detail.getSelectedItem();
    }

    public Object[] getSelectedItems() {
        return detail.getSelectedItems();
    }

    public void setSelectedItem(Object item) throws VetoException {
        if (item != null)
            handler.adjustMasterSelector(this, item);
        detail.setSelectedItem(item);
    }

    public void addObjectSelectionListener(SelectedObjectListener listener) {
        listeners.add(listener);
    }

    public void removeObjectSelectionListener(SelectedObjectListener listener) {
        listeners.remove(listener);
    }
}
