/*
 * Builds a module that lists "roles" entities in a table selector beside an editor, split at 0.4.
 * The editor pairs a property form with one pair editor over "privs roles", keyed from the role
 * side and driven by the selector. The role form adds a display name field to the name and
 * description fields.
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

public class RolesManager extends Module {
	
	/**
	 * Initializers run after the superclass constructor in declaration order, so this selector
	 * exists before createRoleEditor hands it to the pair editor; reordering the fields would pass
	 * null.
	 */
	private final Selector roleSelector = createRoleSelector();
	private final Editor roleEditor = createRoleEditor();
	
	
	public RolesManager(Session context) {
		super(context, "ROLES_MANAGER", Language.getText("roles.module-title"));
	}
	
	
	public Container createContentPane() {
		return GenericComponents.createSelectorEditorPane(roleSelector, roleEditor, 0.4F);
	}
	
	
	public void requestFocus() {
		roleSelector.getControl().requestFocus();
	}
	

	public JMenuBar createMenuBar() {
		return CommonActions.createMenuBar(session);
	}
	
	
	private Selector createRoleSelector() {
		// Dynamic.factory invokes createRoleForm by its name string with FALSE, giving a form
		// without the ID field; renaming the method breaks it.
		return GenericComponents.createPalioTableSelectionPane(session.palio(), Language.getText("roles.module-title"), session.palio().all("roles"),
			Dynamic.factory(new MethodInvocation(this, "createRoleForm"), new Object[] {Boolean.FALSE}), null, null, null);
	}
	
	
	private Editor createRoleEditor() {
		JPanel pane = GUIUtils.createVerticalPanel();
		pane.add(new DefaultPairEditor(Language.getText("roles.has-privs"), session.palio(), "privs roles", "priv", "role", roleSelector).getPane());
		pane.setBorder(Borders.empty4Pixels);
		return Editors.createDefaultEntityEditor(session.palio().sharedLocalContext(), roleSelector, Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"),
			session.palio().sharedLocalContext(), createRoleForm(true), pane));
	}
	
	
	public Form createRoleForm(boolean addIdField) {
		StandardForm form = new StandardForm();
		// The editor passes true, so its form shows the ID read-only.
		if (addIdField) form.addStringField("ID", "ID", StandardForm.READ_ONLY);
		form.addStringField("name", CommonsLanguage.getText("generics.name"));
		form.addStringField("displayName", Language.getText("roles.displayName"));
		form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1168);
		form.addBevelSeparator();
		// displayName gets no length validator; name allows 100 characters, description 1000.
		form.addFieldValidator("name", FieldValidators.maxChars(100));
		form.addFieldValidator("description", FieldValidators.maxChars(1000));
		return form;
	}
	
}
