package palio.application.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

import palio.application.gui.Borders;
import palio.application.util.BOLikeContext;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataTransfer;
import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.gui.ExtendedAction;
import torn.gui.form.Form;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.ValidationException;

/**
 * Editors of the object selected in a selector: an entity editor shows the object in its modules
 * (e.g. a form of its attributes) and saves the changes (committed at once) or cancels them.
 */
public class Editors {

	/** A part of an entity editor: shows an object's data and puts the edited data back. */
	public interface Module {

		Component getPane();

		/** Shows the object's data (null: no object). */
		void load(torn.omea.framework.core.OmeaObject object);

		/** Checks the edited data and puts them into the (editable) object. */
		void store(torn.omea.framework.core.OmeaObject object) throws OmeaException, ValidationException;
	}

	/** Makes the editor edit the object selected in the selector. */
	public static void connectSelectorToEditor(final Editor editor, Selector selector) {
		selector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				// The previous object is dropped before the newly selected one is loaded.
				editor.stopEditing();
				editor.startEditing(next);
			}
		});
		editor.startEditing(selector.getSelectedItem());
	}

	/** A module showing the object's data in the form (field ids are slot names), below a title. */
	public static Module createFormEditorModule(String title, BOLikeContext context, Form form) {
		return createFormEditorModule(title, context, form, null);
	}

	/** A module showing the object's data in the form, with another component below it. */
	public static Module createFormEditorModule(String title, BOLikeContext context, final Form form,
			Component extra) {
		final JPanel pane = new JPanel(new BorderLayout());
		pane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), Borders.empty2Pixels));
		pane.add(form.getPane(), BorderLayout.NORTH);
		if (extra != null)
			pane.add(extra, BorderLayout.CENTER);
		return new Module() {
			public Component getPane() {
				return pane;
			}

			public void load(torn.omea.framework.core.OmeaObject object) {
				// All fields are cleared first, so fields the new object does not fill never keep
				// the previous object's values.
				for (Object id : form.getFieldIds())
					form.setField(id, null);
				if (object != null)
					DataTransfer.importDataFromObject(object, form);
			}

			public void store(torn.omea.framework.core.OmeaObject object) throws OmeaException, ValidationException {
				// Validation comes before export, so a ValidationException leaves the object
				// unchanged.
				form.validateContents();
				DataTransfer.exportDataToObject(object, form);
			}
		};
	}

	public static Editor createDefaultEntityEditor(BOLikeContext context, Selector selector, Module module) {
		return createDefaultEntityEditor(context, selector, module, new Action[0]);
	}

	/**
	 * An editor of the selected object showing the module, with "save" and "cancel" (and the extra
	 * actions) below it.
	 */
	public static Editor createDefaultEntityEditor(final BOLikeContext context, Selector selector, final Module module,
			Action[] extra) {
		class EntityEditor implements Editor {
			final JPanel pane = new JPanel(new BorderLayout());
			OmeaObjectId edited;

			final Action save = new ExtendedAction(CommonsLanguage.getText("editors.save")) {
				public void actionPerformed(ActionEvent e) {
					save();
				}
			};

			final Action cancel = new ExtendedAction(CommonsLanguage.getText("editors.cancel")) {
				public void actionPerformed(ActionEvent e) {
					// Cancel reloads the edited object from the context, discarding what was typed
					// into the module.
					startEditing(edited);
				}
			};

			public Component getPane() {
				return pane;
			}

			public void startEditing(Object object) {
				// A selection that is not an OmeaObjectId is edited as no object.
				edited = object instanceof OmeaObjectId ? (OmeaObjectId) object : null;
				try {
					module.load(edited == null ? null : context.get(edited));
				} catch (OmeaException ex) {
					edited = null;
					module.load(null);
					Messages.showErrorMessage(ex);
				}
				// Save and cancel are enabled only while an object is being edited.
				save.setEnabled(edited != null);
				cancel.setEnabled(edited != null);
			}

			public void stopEditing() {
				edited = null;
			}

			public void cancelEditing() {
				context.cancelChanges();
				edited = null;
			}

			void save() {
				if (edited == null)
					return;
				try {
					// The data go into the context's editable copy and are committed together. Any
					// failure cancels the context's changes, so no partly stored state remains.
					module.store(context.getEditable(edited));
					context.commitChanges();
				} catch (ValidationException ex) {
					context.cancelChanges();
					Messages.showWarningMessage(pane, ex.getMessage());
				} catch (OmeaException ex) {
					context.cancelChanges();
					Messages.showErrorMessage(ex);
				}
			}
		}
		EntityEditor editor = new EntityEditor();
		// Buttons appear in this order: save, then cancel, then the extra actions.
		ArrayList<Object> actions = new ArrayList<Object>();
		actions.add(editor.save);
		actions.add(editor.cancel);
		for (Action action : extra)
			actions.add(action);
		editor.pane.add(module.getPane(), BorderLayout.CENTER);
		editor.pane.add(Utils.createMainButtonBar(actions.toArray()), BorderLayout.SOUTH);
		// The editor starts with whatever is already selected.
		editor.startEditing(selector.getSelectedItem());
		return editor;
	}
}
