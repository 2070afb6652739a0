/*
 * Adds a search line and a choice of field to the object list frame. find scans every object of
 * the pool "objects", compares the chosen field with the typed text regardless of case, and
 * replaces the list with the ids that match. The button and Enter in the text field run the same
 * search.
 */
package solvitix.tools.search;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import solvitix.modules.object.ObjectEditContext;
import solvitix.project.Session;
import solvitix.tools.relgraph.ObjectsListFrame;
import solvitix.util.Language;

import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.gui.GUIUtils;
import torn.gui.JRadioGroup;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.queries.Queries;

/**
 * Finds the objects whose name, code or content (as edited) contains a text (in any case); the one
 * double-clicked goes to the selection delegate.
 */
public class ObjectsFinder extends ObjectsListFrame {

    private final ObjectEditContext editContext;
    private final JTextField text = new JTextField(20);
    /**
     * The index of the choice selects the field in find: 0 is name, 1 is code, 2 is content. This
     * order must stay in step with find.
     */
    private final JRadioGroup where = new JRadioGroup(Language.getText("objects.finder.search-in"), new Object[] {
        CommonsLanguage.getText("generics.name"), CommonsLanguage.getText("generics.code"), Language.getText("objects.finder.content") });

    public ObjectsFinder(Session session, ObjectEditContext editContext) {
        super(session, Language.getText("objects.find-objects"));
        this.editContext = editContext;
        JButton find = new JButton(Language.getText("objects.finder.find"));
        ActionListener search = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                find();
            }
        };
        find.addActionListener(search);
        text.addActionListener(search);
        JPanel line = new JPanel(new BorderLayout(4, 4));
        line.add(text, BorderLayout.CENTER);
        line.add(find, BorderLayout.EAST);
        JPanel top = new JPanel(new BorderLayout());
        top.add(line, BorderLayout.NORTH);
        top.add(where, BorderLayout.CENTER);
        getContentPane().add(top, BorderLayout.NORTH);
        pack();
        GUIUtils.centerOnScreen(this);
    }

    public void find() {
        // Both sides are lowercased, so "Page" finds "homepage". An empty text matches every
        // object whose chosen value is not null.
        String wanted = text.getText().toLowerCase();
        int field = where.getSelectedIndex();
        List<Object> found = new ArrayList<Object>();
        try {
            for (QueryResult all = session.palio().context().select(Queries.all(session.palio().pool("objects"))); all.hasNext();) {
                OmeaObject object = all.next();
                // Content comes from the edit context rather than from an attribute of the object.
                Object value = field == 2 ? editContext.getItemContent(object.getId())
                    : object.getAttribute(field == 0 ? "name" : "code");
                if (value != null && value.toString().toLowerCase().contains(wanted))
                    found.add(object.getId());
            }
        } catch (RuntimeException ex) {
            Messages.showErrorMessage(ex);
        }
        setContent(found);
    }
}
