/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.swing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.WeakListener;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;

/**
 * An object list as a Swing TableModel: row i is the list's object i, each column shows a content slot.
 * {@link #install(JTable)} (done by TableSelector) sets the columns' widths, a renderer of icons, flags,
 * dates and numbers, and, over a SetBasedListModel, sorting of the list by a click on a column header.
 */
public class ObjectTableModel extends AbstractTableModel implements ObjectListListener, ObjectChangesListener {
    private final ObjectListModel list;
    private final ObjectContentModel content;
    private final ColumnsConfiguration columns;
    private String sortColumn;
    private boolean descending;

    public ObjectTableModel(ObjectListModel list, ObjectContentModel content, ColumnsConfiguration columns) {
        this.list = list;
        this.content = content;
        this.columns = columns;
        list.addObjectListListener(WeakListener.of(ObjectListListener.class, this, list::removeObjectListListener));
        content.addObjectChangesListener(WeakListener.of(ObjectChangesListener.class, this,
            content::removeObjectChangesListener));
    }

    public int getRowCount() {
        return list.getObjectCount();
    }

    public int getColumnCount() {
        return columns.getColumnCount();
    }

    public String getColumnName(int column) {
        return columns.getColumn(column).getTitle();
    }

    public Object getValueAt(int row, int column) {
        return Presentation.slot(content, columns.getColumn(column).getId(), list.getObject(row));
    }

    public void listWillChange(ObjectListModel model) {
    }

    public void listChanged(ObjectListModel model) {
        fireTableDataChanged();
    }

    public void objectChanged(Object object) {
        int row = list.indexOf(object);
        if (row >= 0)
            fireTableRowsUpdated(row, row);
    }

    public void allObjectsChanged() {
        if (getRowCount() > 0)
            fireTableRowsUpdated(0, getRowCount() - 1);
    }

    /** Sets up the table that shows this model (once). */
    public void install(final JTable table) {
        if (table.getClientProperty(ObjectTableModel.class) != null)
            return;
        table.putClientProperty(ObjectTableModel.class, this);
        for (int i = 0; i < columns.getColumnCount() && i < table.getColumnModel().getColumnCount(); i++) {
            ColumnsConfiguration.Column column = columns.getColumn(i);
            TableColumn tableColumn = table.getColumnModel().getColumn(i);
            if (column.getMinWidth() >= 0)
                tableColumn.setMinWidth(column.getMinWidth());
            if (column.getMaxWidth() > 0)
                tableColumn.setMaxWidth(column.getMaxWidth());
            if (column.getPreferredWidth() > 0)
                tableColumn.setPreferredWidth(column.getPreferredWidth());
        }
        table.setDefaultRenderer(Object.class, new CellRenderer());
        if (list instanceof SetBasedListModel && table.getTableHeader() != null)
            table.getTableHeader().addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    int column = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
                    if (column >= 0)
                        sortBy(columns.getColumn(column).getId());
                }
            });
    }

    /** Orders the list by the slot (again by the same one: the other way round). */
    @SuppressWarnings("unchecked")
    private void sortBy(String slot) {
        ObjectFunctionModel function = content.extractSlot(slot);
        if (function == null)
            return;
        descending = slot.equals(sortColumn) && !descending;
        sortColumn = slot;
        Comparator order = descending ? Collections.reverseOrder(Comparators.default_ascending) : Comparators.default_ascending;
        ((SetBasedListModel) list).setOrder(function, order);
    }

    /** Icons as icons, Booleans as check boxes, dates in the short form, numbers to the right. */
    private static class CellRenderer extends DefaultTableCellRenderer {
        private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
            if (value instanceof Boolean)
                return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            super.getTableCellRendererComponent(table, value instanceof Icon ? null : value, isSelected, hasFocus, row, column);
            setIcon(value instanceof Icon ? (Icon) value : null);
            setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT
                : value instanceof Icon ? SwingConstants.CENTER : SwingConstants.LEADING);
            if (value instanceof Date)
                setText(dateFormat.format((Date) value));
            return this;
        }
    }
}
