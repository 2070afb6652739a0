/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui;

import java.awt.Container;

import javax.swing.JComponent;

import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

/** Helpers that build selectors from others. */
public class ComponentFactory {
    private ComponentFactory() {
    }

    /** The same selector shown in another pane (one that holds the selector's pane, with tool bars around it). */
    public static Selector replaceSelectorPane(Selector selector, Container pane) {
        return new PaneSelector(selector, pane);
    }

    private static class PaneSelector implements Selector {
        private final Selector selector;
        private final Container pane;

        PaneSelector(Selector selector, Container pane) {
            this.selector = selector;
            this.pane = pane;
        }

        public Container getPane() {
            return pane;
        }

        public JComponent getControl() {
            return selector.getControl();
        }

        public Object getSelectedItem() {
            return selector.getSelectedItem();
        }

        public Object[] getSelectedItems() {
            return selector.getSelectedItems();
        }

        public void setSelectedItem(Object item) throws VetoException {
            selector.setSelectedItem(item);
        }

        public void addObjectSelectionListener(SelectedObjectListener listener) {
            selector.addObjectSelectionListener(listener);
        }

        public void removeObjectSelectionListener(SelectedObjectListener listener) {
            selector.removeObjectSelectionListener(listener);
        }
    }
}
