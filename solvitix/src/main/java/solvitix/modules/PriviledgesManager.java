/*
 * Builds a module that lists "privs" entities in a table selector beside an editor for the
 * selected one, split at 0.4. The editor joins a property form with two pair editors, over "pages
 * privs" and "privs roles", both driven by the same selector. Focus goes to the selector's
 * control, and the menu bar comes from the shared common actions.
 */
package solvitix.modules;

import java.awt.Container;

import javax.swing.JMenuBar;
import javax.swing.JPanel;

import solvitix.gui.GenericComponents;
import solvitix.gui.editor.DefaultPairEditor;
import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.util.CommonsLanguage;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.Selector;

public class PriviledgesManager extends Module {
	
	/**
	 * Field initializers run after the superclass constructor and in declaration order, so this
	 * selector exists before the editor is built from it; swapping the two fields would pass null
	 * to the pair editors.
	 */
	private final Selector privSelector = createPriviledgeSelector();
	private final Editor privEditor = createPriviledgeEditor();
	
	
	public PriviledgesManager(Session context) {
		super(context, "PRIVILEDGES_MANAGER", Language.getText("privs.module-title"));
	}
	
	
	public Container createContentPane() {
		return GenericComponents.createSelectorEditorPane(privSelector, privEditor, 0.4F);
	}
	
	
	public void requestFocus() {
		privSelector.getControl().requestFocus();
	}
	

	public JMenuBar createMenuBar() {
		return CommonActions.createMenuBar(session);
	}
	
	
	private Selector createPriviledgeSelector() {
		// The form factory calls createPriviledgeForm by its name string with FALSE, so the
		// selector's form has no ID field; renaming the method breaks this call.
		return GenericComponents.createPalioTableSelectionPane(session.palio(), Language.getText("privs.module-title"), session.palio().all("privs"),
			Dynamic.factory(new MethodInvocation(this, "createPriviledgeForm"), new Object[] {Boolean.FALSE}), null, null, null);
	}
	
	
	private Editor createPriviledgeEditor() {
		JPanel pane = GUIUtils.createVerticalPanel();
		pane.add(new DefaultPairEditor(Language.getText("privs.accessible-pages"), session.palio(), "pages privs", "page", "priv", privSelector).getPane());
		pane.add(new DefaultPairEditor(Language.getText("privs.supported-roles"), session.palio(), "privs roles", "role", "priv", privSelector).getPane());
		pane.setBorder(Borders.empty4Pixels);
		return Editors.createDefaultEntityEditor(session.palio().sharedLocalContext(), privSelector, Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"),
			session.palio().sharedLocalContext(), createPriviledgeForm(true), pane));
	}
	
	
	public Form createPriviledgeForm(boolean addIdField) {
		StandardForm form = new StandardForm();
		// Only the editor passes true, showing the ID read-only.
		if (addIdField) form.addStringField("ID", "ID", StandardForm.READ_ONLY);
		form.addStringField("name", CommonsLanguage.getText("generics.name"));
		form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1168);
		form.addBevelSeparator();
		// Name is capped at 100 characters and description at 1000.
		form.addFieldValidator("name", FieldValidators.maxChars(100));
		form.addFieldValidator("description", FieldValidators.maxChars(1000));
		return form;
	}
	
}
