/*
 * Adds to a tool bar a button that is enabled only while the edit context reports a modified item.
 * Pressing it pops up a menu of the items modified at that moment, and choosing one hands it to
 * the browse request handler as an "object". The enabled state follows modification state events,
 * and the listener is given to the disposables so it can be removed with them.
 */
package solvitix.modules.object;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import solvitix.editor.BrowseRequestHandler;
import solvitix.project.Session;
import solvitix.util.Disposal;
import solvitix.util.Language;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.prefs.Preferences;
import torn.util.Disposables;
import torn.util.ResourceManager;

/** A tool bar button listing the modified (unsaved) objects; the one chosen is shown. */
public class ModifiedObjectsFastAccess {

    public static void install(final Session session, JToolBar toolbar, final ObjectEditContext editContext,
                               final BrowseRequestHandler browseRequestHandler, Preferences preferencesNode, Disposables disposables) {
        final JButton button = new JButton(Language.getText("objects.modified"), ResourceManager.getIcon("widgets/pull-down.gif"));
        button.setRequestFocusEnabled(false);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new JPopupMenu();
                // The menu is built afresh on every press from the context's current modified
                // items, so it never shows stale entries and needs no listener of its own.
                for (final Object item : editContext.getModifiedItems()) {
                    String name = item.toString();
                    try {
                        // The label is the id's text followed by the object's name attribute; when
                        // the object is null or cannot be read, the id alone is shown.
                        OmeaObject object = session.palio().context().get((OmeaObjectId) item, false);
                        if (object != null)
                            name += " " + object.getAttribute("name");
                    } catch (OmeaException ex) {
                        // shown by its id alone
                    }
                    menu.add(new JMenuItem(name)).addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            browseRequestHandler.browse("object", item);
                        }
                    });
                }
                // Shown just below the button's bottom edge, aligned with its left side.
                menu.show(button, 0, button.getHeight());
            }
        });
        ChangeListener updater = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                button.setEnabled(editContext.isAnyItemModified());
            }
        };
        // Called once directly so the button starts with the right enabled state before any change
        // event arrives.
        updater.stateChanged(null);
        editContext.addModificationStateListener(updater);
        disposables.add(Disposal.modificationStateListenerDisposal(editContext, updater));
        toolbar.addSeparator();
        toolbar.add(button);
    }
}
