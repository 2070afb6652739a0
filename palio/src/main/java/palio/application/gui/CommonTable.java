package palio.application.gui;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SwingModels;

/**
 * The table used by the application: single row selection; a plain table model may have its rows
 * sorted by a click on a column header (object tables sort their list themselves).
 */
public class CommonTable extends JTable {

	public CommonTable(TableModel model, boolean sortable) {
		super(model);
		// With sortable true, clicking a column header sorts the rows through a row sorter.
		setAutoCreateRowSorter(sortable);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/** A table of the list's objects with a column per configured slot of the content. */
	public CommonTable(ObjectListModel list, ObjectContentModel content, ColumnsConfiguration columns) {
		// The sorter is off here because the object table model sorts its list itself.
		this(SwingModels.createSortableTable(list, content, columns), false);
	}
}
