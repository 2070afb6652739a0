/*
 * Two modal forms for the logged-in user: one to change the password, one to show the login and
 * name. Each frame class is created through a WindowPopupManager proxy that reuses one window, and
 * the static entry methods only pop that window up. Both frames read the active session from
 * WorkspaceManager when they fill in or act on the form.
 */
package solvitix.project;

import java.awt.KeyboardFocusManager;

import solvitix.util.Language;

import palio.application.gui.StandardFormFrame;
import palio.application.session.WorkspaceManager;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidationException;
import torn.gui.form.FieldValidator;
import torn.gui.form.Form;
import torn.gui.form.FormField;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.errors.OmeaException;
import torn.omea.utils.JavaUtils;

/**
 * Provides possibility for managing the currently logged-in user.
 */
public class UserManager {
	
	/**
	 * The validator sits on the new password field and compares it with the repetition through
	 * JavaUtils.comparePasswords; a mismatch fails validation with a localized message.
	 */
	private static void insertPasswordParts(final StandardForm form) {
		form.addStringField("old_password", CommonsLanguage.getText("password.previous"), StandardForm.PASSWORD);
		form.addBevelSeparator();
		form.addStringField("password", CommonsLanguage.getText("password.new"), StandardForm.PASSWORD);
		form.addStringField("password_repeat", CommonsLanguage.getText("password.repetition"), StandardForm.PASSWORD);
		form.addFieldValidator("password", new FieldValidator() {
			public void validate(FormField field) throws FieldValidationException {
				final String password = (String) form.getField("password");
				final String password_repeat= (String) form.getField("password_repeat");
				if(!JavaUtils.comparePasswords(password, password_repeat)) {
					throw new FieldValidationException(CommonsLanguage.getText("password.wrong-repetition"));
				}
			}
		});
	}
	
	//change-password frame
	
	private static final WindowPopupProxy passwordChangeFrameProxy = WindowPopupManager.reuseOneWindow(Dynamic.factory(PasswordChangeFrame.class));
	
	public static class PasswordChangeFrame extends StandardFormFrame {
		
		public PasswordChangeFrame() {
			super(Language.getText("users.change-password-for-user"), OK_BUTTON | CLOSE_BUTTON | OK_ON_ENTER | CANCEL_ON_ESCAPE);
			setModal(true);
			// Parenting to the currently active window keeps the modal frame above whichever
			// window opened it.
			setParentFrameFromComponent(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
			setupFrame();
			pack();
			GUIUtils.centerOnScreen(this);
		}
		
		protected Form createForm() {
			final StandardForm form = new StandardForm();
			insertPasswordParts(form);
			return form;
		}
		
		/**
		 * The login comes from the active session's source, which Session replaced with the login
		 * typed at logon. When comparePasswords treats the new password as equal to null, the user
		 * must confirm; declining returns false and keeps the frame open.
		 */
		protected boolean performAction() {
			try {
				final String login = WorkspaceManager.getActiveSession().getSource().getDefaultLogin();
				final String password = (String) getForm().getField("password");
				final String old_password = (String) getForm().getField("old_password");
				if(JavaUtils.comparePasswords(password, null)) {
					if(!Messages.confirm(getForm().getPane(), Language.getText("users.no-password-confirm"))) { return false; }
				}
				((Session) WorkspaceManager.getActiveSession()).changeUserPassword(login, old_password, password);
				return true;
			}
			catch(OmeaException ex) {
				// Server errors are shown to the user and reported as a failed action.
				Messages.showErrorMessage(ex);
				return false;
			}
		}
		
	}
	
	/**
	 * Pops up the single reused password frame.
	 */
	public static void changePassword(Session session) {
		passwordChangeFrameProxy.popupWindow();
	}
	
	//display your account frame
	
	public static class YourAccountFrame extends StandardFormFrame {
		
		public YourAccountFrame() {
			super(Language.getText("sessions.your-account.frame-title"), CLOSE_BUTTON);
			setModal(true);
			setParentFrameFromComponent(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
			setupFrame();
			pack();
			GUIUtils.centerOnScreen(this);
		}
		
		protected Form createForm() {
			final StandardForm form = new StandardForm();
			form.addStringField("login", Language.getText("sessions.your-account.login"), StandardForm.READ_ONLY);
			form.addStringField("name", Language.getText("sessions.your-account.names"), StandardForm.READ_ONLY);
			return form;
		}
		
		/**
		 * Refuses to show without an active session; otherwise refills both read-only fields each
		 * time the frame is shown, so they match the current session.
		 */
		@Override
		protected boolean canShowFrame() {
			if(!super.canShowFrame()) { return false; }
			final Session session = (Session) WorkspaceManager.getActiveSession();
			if(session == null) { return false; }
			getForm().setField("login", session.getSource().getDefaultLogin());
			getForm().setField("name", session.getUserName());
			return true;
		}
		
		/**
		 * Nothing to save; the frame only displays data.
		 */
		protected boolean performAction() {
			return true;
		}
		
	}
	
	private static final WindowPopupProxy yourAccountFrameProxy = WindowPopupManager.reuseOneWindow(Dynamic.factory(YourAccountFrame.class));
	
	/**
	 * Pops up the single reused account frame.
	 */
	public static void yourAccount(Session session) {
		yourAccountFrameProxy.popupWindow();
	}
	
}
