/*
 * Wraps the globals selection pane as a module: the pane is created once in the constructor and
 * returned as the whole content, with keyboard focus going to its control. showItem selects a
 * given object id in it.
 */
package solvitix.modules;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JMenuBar;

import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class GlobalsManager extends Module {
    private final Selector paramSelector;

    public GlobalsManager(Session session) {
        super(session, "GLOBALS_MANAGER", Language.getText("globals.module-title"));
        this.paramSelector = session.palio().globals().createSelectionPane();
        paramSelector.getPane().setPreferredSize(new Dimension(200, 400));
    }

    public Container createContentPane() {
        return paramSelector.getPane();
    }

    public JMenuBar createMenuBar() {
        return CommonActions.createMenuBar(session);
    }

    public void requestFocus() {
        paramSelector.getControl().requestFocus();
    }

    public void showItem(Object item) {
        // Any value that is not an OmeaObjectId, including null, is ignored, and a vetoed
        // selection is silently dropped.
        if (item instanceof OmeaObjectId) {
            try {
                paramSelector.setSelectedItem(item);
            }
            catch (VetoException e) {
                /* ignore */
            }
        }
    }
}
