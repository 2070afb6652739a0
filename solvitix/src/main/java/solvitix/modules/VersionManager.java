/*
 * Shows the local versioner's versions as a selection pane that fills the whole content area. Its
 * toolbar offers one upload-and-execute action bound to the session and frame, and showItem lets
 * navigation select a version by its object id.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JMenuBar;

import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.portal.UploadAndExecutePortalFileAction;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;
import palio.application.util.Navigable;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class VersionManager extends Module implements Navigable {
	
	private final Selector versionSelector = session.versioner().versions().createSelectionPane(true);
	
	
	public VersionManager(Session context) {
		super(context, "VERSION_MANAGER", Language.getText("versions.local.module-title"));
	}
	
	
	public Container createContentPane() {
		return versionSelector.getPane();
	}

	
	public JMenuBar createMenuBar() {
		return CommonActions.createMenuBar(session);
	}
	
	
	public Component createToolBar() {
		return Swing.createToolBar(new Object[] {
			new UploadAndExecutePortalFileAction(session, getFrame())
		});
	}

	
	public void requestFocus() {
		versionSelector.getControl().requestFocus();
	}
	
	
	public void showItem(Object item) {
		// Items that are not an OmeaObjectId are ignored, and a vetoed selection is swallowed,
		// leaving the current selection as it was.
		if (item instanceof OmeaObjectId) {
			try {
				versionSelector.setSelectedItem(item);
			}
			catch (VetoException e) { }
		}
	}
	
}
