/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.models.lists.ObjectListModel;

/**
 * Swing models and renderers over the object models. The models' elements (nodes, rows) are the objects
 * themselves; the renderers show an object by the first of the contents whose space holds it: its
 * "icon" (and "flag"), "title" (and "info" in brackets), with "hint" as tool tip.
 */
public class SwingModels {
    private SwingModels() {
    }

    /** A ListModel of the list's objects, repainted when the changes model (may be null) tells of changes. */
    public static ListModel createList(ObjectListModel list, ObjectChangesModel changes) {
        return new ObjectListSwingModel(list, changes);
    }

    /** A TreeModel of ROOT and the tree's objects, repainted when the changes model (may be null) tells of changes. */
    public static TreeModel createTree(ObjectTreeModel tree, ObjectChangesModel changes) {
        return new ObjectTreeSwingModel(tree, changes);
    }

    /** A TableModel of the list's objects, a column per configured slot of the content (see ObjectTableModel). */
    public static ObjectTableModel createSortableTable(ObjectListModel list, ObjectContentModel content,
        ColumnsConfiguration columns) {
        return new ObjectTableModel(list, content, columns);
    }

    public static ListCellRenderer createListRenderer(final ObjectContentModel[] contents) {
        return new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
                Presentation p = Presentation.of(contents, value);
                super.getListCellRendererComponent(list, p.text, index, isSelected, cellHasFocus);
                setIcon(p.icon);
                setToolTipText(p.hint);
                return this;
            }
        };
    }

    public static TreeCellRenderer createTreeRenderer(final ObjectContentModel[] contents) {
        return new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                Presentation p = Presentation.of(contents, value);
                setText(p.text);
                if (p.icon != null)
                    setIcon(p.icon);
                setToolTipText(p.hint);
                if (p.hint != null && tree.getClientProperty(SwingModels.class) == null) {
                    tree.putClientProperty(SwingModels.class, Boolean.TRUE);
                    ToolTipManager.sharedInstance().registerComponent(tree);
                }
                return this;
            }
        };
    }

    /** Renders table cells whose values are objects (e.g. ids a reference column gives). */
    public static TableCellRenderer createTableRenderer(final ObjectContentModel[] contents) {
        return new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
                Presentation p = Presentation.of(contents, value);
                super.getTableCellRendererComponent(table, p.text, isSelected, hasFocus, row, column);
                setIcon(p.icon);
                setToolTipText(p.hint);
                return this;
            }
        };
    }
}
