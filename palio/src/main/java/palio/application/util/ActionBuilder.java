package palio.application.util;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;

import palio.application.gui.StandardFormFrame;
import palio.application.session.OmeaEnvironment;

import torn.dynamic.Factory;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.form.Form;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

/**
 * Actions on the objects of a selector: create (with a form), edit (with a form), delete the selected
 * ones, refresh, and generic actions on the selected object. Edits go through the environment's
 * shared local context and are committed at once.
 */
public class ActionBuilder {

	/** Enables the action only while an object is selected. */
	public static void enableWhenItemSelected(Selector selector, final Action action) {
		// Starts from the current selection, then follows every change.
		action.setEnabled(selector.getSelectedItem() != null);
		selector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				action.setEnabled(next != null);
			}
		});
	}

	/** An action calling <code>function</code> with the selected object; enabled while one is selected. */
	public static Action action_generic(String name, String iconPath, final Selector selector, final Function function) {
		Action action = new ExtendedAction(name, new Property("SmallIcon", ResourceManager.getIcon(iconPath)),
			new Property("MenuItemIcon", ResourceManager.getIcon(iconPath))) {
			public void actionPerformed(ActionEvent e) {
				// The function gets the selected item itself; with nothing selected it is not
				// called.
				Object item = selector.getSelectedItem();
				if (item != null)
					function.invoke(item);
			}
		};
		enableWhenItemSelected(selector, action);
		return action;
	}

	/** An action loading the set's content again. */
	public static Action defaultRefreshAction(final ObjectSetModel set) {
		return new ExtendedAction(new Property("ShortDescription", CommonsLanguage.getText("generics.refresh")),
			new Property("SmallIcon", ResourceManager.getIcon("cool/refresh.gif")),
			new Property("MenuItemIcon", ResourceManager.getIcon("cool/refresh.gif"))) {
			public void actionPerformed(ActionEvent e) {
				set.refresh();
			}
		};
	}

	/** An action calling the (no-argument) function that creates an object. */
	public static Action action_create(Selector selector, final Function create, ActionLocale locale) {
		// Always enabled, unlike the edit and delete actions.
		return new ExtendedAction(new Property("ShortDescription", locale.creation()),
			new Property("SmallIcon", ResourceManager.getIcon("small/new.gif")),
			new Property("MenuItemIcon", ResourceManager.getIcon("small/new.gif"))) {
			public void actionPerformed(ActionEvent e) {
				create.invoke();
			}
		};
	}

	public static Action action_create_form(Selector selector, String type, OmeaEnvironment environment,
			Factory formFactory, ActionLocale locale) {
		return action_create_form(selector, type, environment, formFactory, null, null, locale);
	}

	public static Action action_create_form(Selector selector, String type, OmeaEnvironment environment,
			Factory formFactory, OmeaObjectSetup objectSetup, ActionLocale locale) {
		return action_create_form(selector, type, environment, formFactory, objectSetup, null, locale);
	}

	/** An action opening a form that creates an object of the type (prepared by the setups). */
	public static Action action_create_form(Selector selector, String type, OmeaEnvironment environment,
			Factory formFactory, OmeaObjectSetup objectSetup, FormSetup formSetup, ActionLocale locale) {
		return action_create(selector, create_form(selector, environment, type, formFactory, objectSetup, formSetup,
			locale), locale);
	}

	/**
	 * A function opening a form (made by the factory, prepared by the form setup) that creates an object
	 * of the type: the object is prepared by the object setup, gets the form's data, is committed and
	 * selected.
	 */
	public static Function create_form(final Selector selector, final OmeaEnvironment environment, final String type,
			final Factory formFactory, final OmeaObjectSetup objectSetup, final FormSetup formSetup,
			final ActionLocale locale) {
		// Returns null at once; the object is made only when the form's OK is pressed.
		return new Function(0) {
			public Object invoke() {
				final Form form = (Form) formFactory.createObject();
				try {
					if (formSetup != null)
						formSetup.setupForm(form);
				} catch (OmeaException ex) {
					// A failing form setup shows the error and opens no form.
					Messages.showErrorMessage(ex);
					return null;
				}
				showFormFrame(locale.creation(), form, selector.getPane(), new Function(0) {
					public Object invoke() {
						// TRUE closes the form. FALSE (creation failed) keeps it open with the
						// user's data to correct.
						return Boolean.valueOf(create(selector, environment, Queries.all(environment.pool(type)), objectSetup, form));
					}
				});
				return null;
			}
		};
	}

	/**
	 * Creates the object the query names (or a new one of its pool) in the shared local context: prepared
	 * by the object setup (may be null), given the form's data, committed and selected. Tells whether it was
	 * created (a failure is shown).
	 */
	public static boolean create(Selector selector, OmeaEnvironment environment, Query query, OmeaObjectSetup objectSetup,
			Form form) {
		BOLikeContext context = environment.sharedLocalContext();
		try {
			// The new object lives only in the shared local context until the commit.
			OmeaObject object = context.newTransitoryObject(query);
			object.makePermanent();
			// The setup runs before the form data are put in, so form fields override what it
			// sets.
			if (objectSetup != null)
				objectSetup.performAction(object);
			DataTransfer.exportDataToObject(object, form);
			// One commit stores the object together with every pending change of the shared
			// context.
			context.commitChanges();
			// Selected only after a successful commit; a veto leaves the selection as it is.
			select(selector, object.getId());
			return true;
		} catch (OmeaException ex) {
			// Rolls back every uncommitted change of the shared context, not only this object's.
			context.cancelChanges();
			Messages.showErrorMessage(ex);
			return false;
		}
	}

	/** An action opening a form (made by the factory) that edits the selected object. */
	public static Action action_edit_form(final Selector selector, String type, final OmeaEnvironment environment,
			final Factory formFactory, final ActionLocale locale) {
		Action action = new ExtendedAction(new Property("ShortDescription", locale.edition()),
			new Property("SmallIcon", ResourceManager.getIcon("small/edit.gif")),
			new Property("MenuItemIcon", ResourceManager.getIcon("small/edit.gif"))) {
			public void actionPerformed(ActionEvent e) {
				final Object item = selector.getSelectedItem();
				// Only object ids can be edited; other selected items are ignored.
				if (!(item instanceof OmeaObjectId))
					return;
				final Form form = (Form) formFactory.createObject();
				try {
					// The form is filled from environment.context(), while the changes go to the
					// shared local context below.
					DataTransfer.importDataFromObject(environment.context().get((OmeaObjectId) item), form);
				} catch (OmeaException ex) {
					Messages.showErrorMessage(ex);
					return;
				}
				showFormFrame(locale.edition(), form, selector.getPane(), new Function(0) {
					public Object invoke() {
						BOLikeContext context = environment.sharedLocalContext();
						try {
							// Only fields naming writable slots are written.
							DataTransfer.exportDataToObject(context.getEditable(item), form);
							context.commitChanges();
							return Boolean.TRUE;
						} catch (OmeaException ex) {
							context.cancelChanges();
							Messages.showErrorMessage(ex);
							return Boolean.FALSE;
						}
					}
				});
			}
		};
		enableWhenItemSelected(selector, action);
		return action;
	}

	/** An action deleting the selected objects, after the user confirmed it. */
	public static Action action_delete_selected(Selector selector, OmeaEnvironment environment, ActionLocale locale) {
		return action_delete_selected(selector, environment, locale, null);
	}

	/** An action deleting the objects the function gives for the selected items (the items themselves when null). */
	public static Action action_delete_selected(final Selector selector, final OmeaEnvironment environment,
			final ActionLocale locale, final Function toObject) {
		Action action = new ExtendedAction(new Property("ShortDescription", locale.deletion()),
			new Property("SmallIcon", ResourceManager.getIcon("small/delete.gif")),
			new Property("MenuItemIcon", ResourceManager.getIcon("small/delete.gif"))) {
			public void actionPerformed(ActionEvent e) {
				Object[] items = selector.getSelectedItems();
				// Nothing happens with an empty selection or when the user answers no.
				if (items.length == 0 || !Messages.confirm(selector.getPane(), locale.deletionConfirm(items.length)))
					return;
				BOLikeContext context = environment.sharedLocalContext();
				try {
					// All objects are marked for deletion first and committed together; on failure
					// the whole batch is rolled back in the context.
					for (Object item : items)
						context.getEditable(toObject == null ? item : toObject.invoke(item)).makeTransitory();
					context.commitChanges();
				} catch (OmeaException ex) {
					context.cancelChanges();
					Messages.showErrorMessage(ex);
				}
			}
		};
		enableWhenItemSelected(selector, action);
		return action;
	}

	/**
	 * Selects the new object when the selector allows it.
	 */
	private static void select(Selector selector, Object item) {
		try {
			selector.setSelectedItem(item);
		} catch (VetoException ex) {
			// the selector keeps its selection; the object is created anyway
		}
	}

	/** Shows the form in a modal frame whose OK calls <code>action</code> (it closes when that gives TRUE). */
	public static void showFormFrame(String title, final Form form, Component parent, final Function action) {
		StandardFormFrame frame = new StandardFormFrame(title, StandardFormFrame.OK_BUTTON
			| StandardFormFrame.CLOSE_BUTTON | StandardFormFrame.CANCEL_ON_ESCAPE) {
			protected Form createForm() {
				return form;
			}

			protected boolean performAction() {
				// Any value but Boolean.TRUE, null included, keeps the frame open.
				return Boolean.TRUE.equals(action.invoke());
			}

			{
				// Set up from this subclass's initializer, after the superclass constructor has
				// finished.
				setupFrame();
			}
		};
		frame.setModal(true);
		frame.setParentFrameFromComponent(parent);
		// Packed before centring so the frame's size is known.
		frame.pack();
		GUIUtils.centerOn(frame, parent);
		frame.setVisible(true);
	}
}
