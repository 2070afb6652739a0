package palio.application.gui;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.swing.SwingModels;
import torn.util.Disposable;

/**
 * A JTree built either from a plain TreeModel or from an ObjectTreeModel adapted by SwingModels.
 * In the second form it can listen to an ObjectChangesModel and repaint when all objects change.
 * dispose releases the model when it is Disposable and unregisters the listener. It also holds a
 * CopyPasteHandler for callers to read.
 */
public class CommonTree extends JTree implements Disposable, ObjectChangesListener {

	private CopyPasteHandler copyPasteHandler;
	private ObjectChangesModel changes;

	/**
	 * This constructor leaves changes null, so dispose only disposes the model.
	 */
	public CommonTree(TreeModel model) {
		super(model);
	}

	public CommonTree(ObjectTreeModel model, ObjectChangesModel changes) {
		super(SwingModels.createTree(model, changes));
		this.changes = changes;
		if(changes!=null) {
			changes.addObjectChangesListener(this);
		}
	}

	/**
	 * Until dispose runs, the changes model keeps this tree registered as a listener.
	 */
	public void dispose() {
		TreeModel m = getModel();
		if (m instanceof Disposable) {
			((Disposable) m).dispose();
		}
		if (changes != null) {
			changes.removeObjectChangesListener(this);
		}
	}

	public void setCopyPasteHandler(CopyPasteHandler copyPasteHandler) {
		this.copyPasteHandler = copyPasteHandler;
		repaint();
	}
	
	public TreeCellRenderer getCellRenderer() {
		return super.getCellRenderer();
	}

	public CopyPasteHandler getCopyPasteHandler() {
		return copyPasteHandler;
	}

	/**
	 * Changes to single objects trigger nothing; only allObjectsChanged repaints.
	 */
	public void objectChanged(Object object) {
	}

	public void allObjectsChanged() {
		this.repaint();
	}
}
