/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.selectors;

import java.awt.Container;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The selection logic of the selectors over a component: the selected objects are remembered by
 * identity, so they stay selected when the model changes around them (reloading, reordering); an
 * object asked for but not shown yet waits (pending) until it shows up or the user selects something;
 * with auto selection the first object is selected when nothing is.
 */
public abstract class AbstractSelector implements Selector {
    private final List<SelectedObjectListener> listeners = new CopyOnWriteArrayList<SelectedObjectListener>();
    private final JComponent control;
    private final Container pane;
    private Object[] remembered = new Object[0];
    private Object lastSelected;
    private Object pending;
    private boolean autoSelection;
    private int adjusting;

    protected AbstractSelector(JComponent control, Container pane) {
        this.control = control;
        this.pane = pane != null ? pane : control;
    }

    public Container getPane() {
        return pane;
    }

    public JComponent getControl() {
        return control;
    }

    /** The objects selected in the component now. */
    protected abstract Object[] readSelection();

    /** Selects the object in the component, adding it to the selection; false if it is not shown. */
    protected abstract boolean select(Object item);

    protected abstract void clearSelection();

    /** The first object shown, or null when none is. */
    protected abstract Object firstItem();

    public Object getSelectedItem() {
        Object[] selection = readSelection();
        return selection.length > 0 ? selection[0] : null;
    }

    public Object[] getSelectedItems() {
        return readSelection();
    }

    public void setSelectedItem(final Object item) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setSelectedItem(item);
                }
            });
            return;
        }
        adjusting++;
        try {
            pending = null;
            if (item == null)
                clearSelection();
            else if (!isSelectedAlone(item)) {
                clearSelection();
                if (!select(item))
                    pending = item;
            }
        } finally {
            adjusting--;
        }
        selectionChanged();
    }

    private boolean isSelectedAlone(Object item) {
        Object[] selection = readSelection();
        return selection.length == 1 && selection[0].equals(item);
    }

    /** With auto selection the first object gets selected when nothing is (first after the caller's set-up is done). */
    public void setAutoSelectionEnabled(boolean enabled) {
        autoSelection = enabled;
        if (enabled)
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (adjusting == 0)
                        modelChanged();
                }
            });
    }

    public void addObjectSelectionListener(SelectedObjectListener listener) {
        listeners.add(listener);
    }

    public void removeObjectSelectionListener(SelectedObjectListener listener) {
        listeners.remove(listener);
    }

    /** The component's selection changed (by the user unless adjusting): tell the listeners. */
    protected void userSelectionChanged() {
        if (adjusting > 0)
            return;
        pending = null;
        selectionChanged();
    }

    private void selectionChanged() {
        if (adjusting > 0)
            return;
        remembered = readSelection();
        Object now = remembered.length > 0 ? remembered[0] : null;
        Object before = lastSelected;
        if (now == null ? before == null : now.equals(before))
            return;
        lastSelected = now;
        for (SelectedObjectListener listener : listeners)
            listener.selectedObjectChanged(before, now);
    }

    /** The model is about to change: the component's selection changes that follow are not the user's. */
    protected void modelWillChange() {
        adjusting++;
    }

    /** The model has changed (after modelWillChange, if it was called): select the remembered objects again. */
    protected void modelChanged() {
        if (adjusting == 0)
            adjusting++;
        try {
            List<Object> wanted = pending != null ? Arrays.asList(pending) : Arrays.asList(remembered);
            if (!Arrays.asList(readSelection()).equals(wanted)) {
                clearSelection();
                for (Object item : wanted)
                    if (select(item) && item == pending)
                        pending = null;
            }
            if (autoSelection && pending == null && readSelection().length == 0) {
                Object first = firstItem();
                if (first != null)
                    select(first);
            }
        } finally {
            adjusting = 0;
        }
        selectionChanged();
    }
}
