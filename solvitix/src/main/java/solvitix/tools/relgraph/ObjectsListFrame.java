/*
 * Shows a scrolling list of objects backed by a list model that setContent refills. A double-click
 * passes the selected value to whichever selection delegate is set at that moment; nothing happens
 * while no delegate is set or nothing is selected. Subclasses use the session, model and list
 * directly.
 */
package solvitix.tools.relgraph;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

import solvitix.modules.object.AvailableObjectList;
import solvitix.project.Session;
import solvitix.util.Utils;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;

import torn.delegate.SelectionDelegate;

/** A frame listing objects; the one double-clicked goes to the selection delegate. */
public class ObjectsListFrame extends CommonFrame {

    protected final Session session;
    protected final DefaultListModel objects = new DefaultListModel();
    /**
     * The list displays this model, so changes to the model show in the list.
     */
    protected final JList list = new AvailableObjectList(objects);
    private SelectionDelegate selectionDelegate;

    public ObjectsListFrame(Session session, String title) {
        super(title);
        this.session = session;
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(300, 250));
        getContentPane().add(scroll, BorderLayout.CENTER);
        ((JComponent) getContentPane()).setBorder(Borders.empty4Pixels);
        Utils.onDoubleClick(list, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedValue() != null && selectionDelegate != null)
                    selectionDelegate.objectSelected(list.getSelectedValue());
            }
        });
    }

    /**
     * Replaces the whole content and keeps the collection's iteration order.
     */
    public void setContent(Collection content) {
        objects.clear();
        for (Object object : content)
            objects.addElement(object);
    }

    /**
     * Can be called at any time, even after the frame is shown, because the delegate is read on
     * each double-click.
     */
    public void setSelectionDelegate(SelectionDelegate selectionDelegate) {
        this.selectionDelegate = selectionDelegate;
    }
}
