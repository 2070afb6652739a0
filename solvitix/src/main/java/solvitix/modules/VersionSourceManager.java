/*
 * Shows the source versioner's versions as a selection pane that fills the content area, with the
 * common menu bar and no toolbar. showItem lets navigation select a version by its object id.
 */
package solvitix.modules;

import java.awt.Container;

import javax.swing.JMenuBar;

import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Navigable;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class VersionSourceManager extends Module implements Navigable {
	
	private final Selector versionSelector = session.versionerSource().versions().createSelectionPane(true);
	
	
	public VersionSourceManager(Session context) {
		super(context, "VERSION_SOURCE_MANAGER", Language.getText("versions.source.module-title"));
	}
	
	
	public Container createContentPane() {
		return versionSelector.getPane();
	}

	
	public JMenuBar createMenuBar() {
		return CommonActions.createMenuBar(session);
	}
	
	
	public void requestFocus() {
		versionSelector.getControl().requestFocus();
	}
	
	
	public void showItem(Object item) {
		// Non-OmeaObjectId items do nothing; a VetoException leaves the selection unchanged
		// without notice.
		if (item instanceof OmeaObjectId) {
			try {
				versionSelector.setSelectedItem(item);
			}
			catch (VetoException e) { }
		}
	}
	
}
