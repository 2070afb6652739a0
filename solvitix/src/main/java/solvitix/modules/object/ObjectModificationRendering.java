/*
 * Wraps the renderers of the given columns of a selector's table so that cells of items the edit
 * context reports as modified are drawn in a bold variant of the table font and all other cells in
 * plain. The whole table is repainted on every modification state change. The column numbers are
 * indices in the table's column model.
 */
package solvitix.modules.object;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import torn.omea.gui.selectors.FlatSelector;

/** Marks the rows of the modified (unsaved) objects of a table selector: their cells of the columns are bold. */
public class ObjectModificationRendering {

    public static void install(final FlatSelector selector, final ObjectEditContext editContext, int[] columns) {
        final JTable table = (JTable) selector.getControl();
        for (int column : columns) {
            TableColumn tableColumn = table.getColumnModel().getColumn(column);
            final TableCellRenderer renderer = tableColumn.getCellRenderer();
            tableColumn.setCellRenderer(new TableCellRenderer() {
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                               boolean hasFocus, int row, int column) {
                    // A column with no renderer of its own falls back to the table's default for
                    // the column class, so the original look is kept and only the font changes.
                    Component component = (renderer != null ? renderer : table.getDefaultRenderer(table.getColumnClass(column)))
                        .getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    // The view row is converted to the model row so the right item is found when
                    // the table is sorted or filtered.
                    Object item = selector.getObjectListModel().getObject(table.convertRowIndexToModel(row));
                    // The font is set on every call because renderer components are reused across
                    // cells; otherwise a bold font set for one row would stay on the next.
                    component.setFont(table.getFont().deriveFont(editContext.isItemModified(item) ? Font.BOLD : Font.PLAIN));
                    return component;
                }
            });
        }
        editContext.addModificationStateListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                table.repaint();
            }
        });
    }
}
