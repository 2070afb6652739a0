/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.selectors;

import java.awt.Container;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.swing.ObjectTableModel;

/**
 * A selector over the rows of a JTable showing an object list of the set's objects (row i is the list's object i); a table
 * showing an ObjectTableModel is set up by it (columns, renderer, sorting by the header).
 */
public class TableSelector extends FlatSelector {
    private final JTable table;

    public TableSelector(JTable table, Container pane, ObjectListModel objects, ObjectSetModel set) {
        super(table, pane, objects);
        this.table = table;
        if (table.getModel() instanceof ObjectTableModel)
            ((ObjectTableModel) table.getModel()).install(table);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting())
                    userSelectionChanged();
            }
        });
        modelChanged();
    }

    public void setMultipleSelectionEnabled(boolean enabled) {
        table.setSelectionMode(enabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    }

    protected Object[] readSelection() {
        int[] rows = table.getSelectedRows();
        for (int i = 0; i < rows.length; i++)
            rows[i] = table.convertRowIndexToModel(rows[i]);
        return objectsAt(rows);
    }

    protected boolean select(Object item) {
        int index = getObjectListModel().indexOf(item);
        if (index < 0 || index >= table.getModel().getRowCount())
            return false;
        int row = table.convertRowIndexToView(index);
        if (row < 0)
            return false;
        table.addRowSelectionInterval(row, row);
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
        return true;
    }

    protected void clearSelection() {
        table.clearSelection();
    }
}
