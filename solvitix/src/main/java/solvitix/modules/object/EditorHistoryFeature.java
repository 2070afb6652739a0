/*
 * Keeps a list of the objects selected in a selector and a current index into it. Back and forward
 * toolbar actions move the index and then ask the browse handler to show the entry there. A new
 * selection drops the entries after the current one, as a browser does. update must run after each
 * change of the index or list to refresh both actions' enabled state.
 */
package solvitix.modules.object;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JToolBar;

import solvitix.editor.BrowseRequestHandler;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.prefs.Preferences;
import torn.util.Disposable;
import torn.util.Disposables;
import torn.util.ResourceManager;

/** Back and forward buttons going through the objects selected so far, like a browser's history. */
public class EditorHistoryFeature implements SelectedObjectListener {

    private final List<Object> history = new ArrayList<Object>();
    /**
     * -1 while the history is empty; otherwise the index of the entry being shown.
     */
    private int current = -1;
    private final BrowseRequestHandler browseRequestHandler;
    private final Action back, forward;

    private EditorHistoryFeature(BrowseRequestHandler browseRequestHandler) {
        this.browseRequestHandler = browseRequestHandler;
        back = createAction("objects.history.back", "small/back.gif", -1);
        forward = createAction("objects.history.forward", "small/forward.gif", 1);
        update();
    }

    private Action createAction(String key, String icon, final int step) {
        Action action = new AbstractAction(null, ResourceManager.getIcon(icon)) {
            public void actionPerformed(ActionEvent e) {
                // The index moves before browsing, so a selection event that the browse raises for
                // this entry matches history.get(current) and is not recorded again. The enabled
                // state keeps the step inside the list.
                current += step;
                update();
                browseRequestHandler.browse("object", history.get(current));
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, Language.getText(key));
        return action;
    }

    /** A newly selected object drops the objects after the current one and becomes the last one. */
    public void selectedObjectChanged(Object previous, Object next) {
        if (next == null || (current >= 0 && next.equals(history.get(current))))
            return;
        // With [A, B, C] and current 0 after going back twice, selecting D clears indices 1 to 2,
        // giving [A, D] with current 1.
        history.subList(current + 1, history.size()).clear();
        history.add(next);
        current++;
        update();
    }

    private void update() {
        // With an empty history, current -1 and size 0 disable both actions.
        back.setEnabled(current > 0);
        forward.setEnabled(current < history.size() - 1);
    }

    public static void install(Session session, JToolBar toolbar, final Selector selector, BrowseRequestHandler browseRequestHandler,
                               Preferences preferencesNode, Disposables disposables) {
        final EditorHistoryFeature feature = new EditorHistoryFeature(browseRequestHandler);
        toolbar.addSeparator();
        toolbar.add(feature.back);
        toolbar.add(feature.forward);
        selector.addObjectSelectionListener(feature);
        disposables.add(new Disposable() {
            public void dispose() {
                selector.removeObjectSelectionListener(feature);
            }
        });
    }
}
