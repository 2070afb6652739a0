package solvitix.parts;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.CommonFrame;

import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.util.ResourceManager;

/**
 * An action opening a frame to choose a part (a function, an object, a media, a page) whose reference
 * is then inserted (by the Insert button or a double click) where the text insertion target is.
 */
abstract class InsertPartAction extends AbstractAction {

    /**
     * Exposed to subclasses, which read their parts from this session.
     */
    protected final Session session;
    private final TextInsertable target;
    private CommonFrame frame;

    InsertPartAction(Session session, TextInsertable target, String nameKey, String icon) {
        super(Language.getText(nameKey), ResourceManager.getIcon(icon));
        putValue("MenuItemIcon", ResourceManager.getIcon(icon));
        this.session = session;
        this.target = target;
    }

    /** The component to choose in (made once). */
    abstract Component createChooser();

    abstract Object getChosen();

    abstract void choose(Object item);

    /** The text inserted for the item. */
    abstract String textFor(Object item);

    public void actionPerformed(ActionEvent e) {
        // Opened with no item to choose, so any earlier selection stays.
        show(null);
    }

    /** Shows the frame (with the item chosen, unless null). */
    void show(Object item) {
        // The frame and chooser are built only once; createChooser is called only here.
        if (frame == null) {
            frame = new CommonFrame((String) getValue(NAME)) {
                public void ok() {
                    insert();
                }
            };
            JButton insert = frame.createOkButton();
            insert.setText(Language.getText("objects.insert"));
            ButtonPane buttons = GUIUtils.createButtonBar(true, new Object[] { insert, frame.createCloseButton() });
            // createChooser runs before choose, so fields the subclass sets in it (like the list)
            // exist by then.
            frame.setContentPane(Utils.centerSouthPane(createChooser(), buttons));
            frame.setParentFrameFromComponent(target.getPane());
            frame.setSize(new Dimension(350, 450));
            GUIUtils.centerOnScreen(frame);
        }
        // A null item skips choose and leaves the current selection.
        if (item != null)
            choose(item);
        // toFront brings an already open frame forward.
        frame.show();
        frame.toFront();
    }

    /** Inserts the chosen part's reference (when there is a place to insert it at). */
    void insert() {
        Object item = getChosen();
        // With nothing chosen or no place to insert, nothing happens and the frame stays open.
        if (item != null && target.canInsert())
            target.insertText(textFor(item));
    }

    /**
     * For double clicks; it uses the same insert() as the Insert button.
     */
    ActionListener inserter() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insert();
            }
        };
    }
}
