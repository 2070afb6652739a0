/*
 * On each change of the selected tab, moves keyboard focus to the component that follows the tab
 * in its focus cycle root's traversal order.
 */
package solvitix.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A tabbed pane giving the focus to the first focusable part of the tab selected. */
public class SmartTabbedPane extends JTabbedPane {

    public SmartTabbedPane() {
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Component tab = getSelectedComponent();
                // With no selected tab or no focus cycle root, first stays null and the focus is
                // left where it is.
                Container root = tab == null ? null : tab.getFocusCycleRootAncestor();
                Component first = root == null ? null : root.getFocusTraversalPolicy().getComponentAfter(root, tab);
                if (first != null)
                    first.requestFocusInWindow();
            }
        });
    }
}
