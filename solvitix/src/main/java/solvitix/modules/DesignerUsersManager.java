/*
 * Builds a module for designer user accounts: a table of all users on the left, and on the right
 * an editor for the selected user, a role pane and a type pane, all driven by the same user
 * selector. The selector is created first because the role pane, the editor and the
 * change-password action are wired to it in the constructor. Two modal dialogs, each obtained
 * through a proxy that reuses one window, change the selected user's password and create a new
 * user. Both dialogs add the same pair of password fields with a check that the two entries match.
 * The password dialog reads the login from the detail form, so it acts on whichever user the
 * editor currently shows.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JViewport;

import solvitix.gui.GenericComponents;
import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.editors.Editors;
import palio.application.gui.StandardFormFrame;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.services.designer.PalioMetaData;

import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.form.FieldValidationException;
import torn.gui.form.FieldValidator;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.FormAdapter;
import torn.gui.form.FormEvent;
import torn.gui.form.FormField;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.utils.JavaUtils;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

/**
 * Manager modulu uzivatelu.
 */
public class DesignerUsersManager extends Module {
    /**
     * Table of all designer users; the role pane, the type pane, the editor and the enabled state
     * of the change-password action all follow its selection.
     */
    private final Selector userSelector;
    private final Selector roleSelector;

    /**
     * Its pane is also the component the password dialog takes its parent frame from and is
     * centred on.
     */
    private final Editor userEditor;
       
    //  -----------------------------------------------------------------------------------------------------------------

    public DesignerUsersManager(Session project) {
        super(project, "DS_USERS_MANAGER", Language.getText("users.module-title"));
        // Must run before the next two lines, which pass this selector to the role pane and,
        // through createViewForm, to the editor and the action enabler.
        userSelector = this.createUserSelector();
        roleSelector = project.palio().designerRoles().createSelectionPane(userSelector);
        // Instance field initialisers such as action_changePassword and the two window proxies
        // have already run once super() returned, so createViewForm can use the action here.
        userEditor = this.createViewForm();        
    }

    public Container createContentPane() {
        JPanel pane = GUIUtils.createVerticalPanel();
        // Makes the editor show the user currently selected in the table.
        Editors.connectSelectorToEditor(userEditor, userSelector);
        pane.add(userEditor.getPane());
        pane.add(roleSelector.getPane());
        // A fresh type selector tied to the user selector is built on each call and only its pane
        // is kept.
        pane.add(session.palio().types().createSelector(userSelector).getPane());
        return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, userSelector.getPane(), pane);
    }
    
    public void requestFocus() {
        userSelector.getControl().requestFocus();
    }

    public JMenuBar createMenuBar() {
        return CommonActions.createMenuBar(session);
    }

    //  -----------------------------------------------------------------------------------------------------------------
    
    /**
     * Vytvori prohlizec uzivatelu.
     */
    private Selector createUserSelector() {
        // The same set model feeds both the column content below and the generic table pane.
        OmeaObjectSetModel items = session.palio().all("designer-users");
        OmeaContentModel content = new OmeaContentModel((ObjectSetModel)items, session.palio().context());

        OmeaPool users = session.palio().pool("designer-users");
        // Each key added here must match a column id in the configuration below, or that column
        // has no values.
        content.add("login", OmeaFunctions.attribute(users, "login"));
        content.add("firstName", OmeaFunctions.attribute(users, "firstName"));
        content.add("lastName", OmeaFunctions.attribute(users, "lastName"));
        content.add("createDate", OmeaFunctions.attribute(users, "createDate"));
        content.add("locked", OmeaFunctions.attribute(users, "locked"));

        ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
                new ColumnsConfiguration.Column("login", Language.getText("users.login")),
                new ColumnsConfiguration.Column("firstName", Language.getText("users.first-name")),
                new ColumnsConfiguration.Column("lastName", Language.getText("users.last-name")),
                new ColumnsConfiguration.Column("createDate", CommonsLanguage.getText("generics.creation-date")),
                new ColumnsConfiguration.Column("locked", Language.getText("users.locked")),
        });

        // The create action refers to createItem by its name as a string, so renaming that method
        // must also change this string.
        return GenericComponents.createGenericTableSelectionPane(session.palio(),
                Language.getText("users.module-title"), items, content, columns,
                OmeaFunctions.attribute(users, "login"),
                new MethodInvocation(this, "createItem"));
    }

    //=================================================================================================================

    private StandardForm viewForm;

    /**
     * Vytvori editor uzivatelskych dat.
     */
    private Editor createViewForm() {
        // Kept in a field because PasswordChangeFrame reads the login of the shown user from this
        // form.
        viewForm = new StandardForm();
        // Login is shown but cannot be edited here; it is set only when the user is created.
        viewForm.addStringField("login", Language.getText("users.login"), StandardForm.READ_ONLY);
        viewForm.addStringField("firstName", Language.getText("users.first-name"));
        viewForm.addStringField("lastName", Language.getText("users.last-name"));
        viewForm.addYesNoField("locked", Language.getText("users.locked"));
        viewForm.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 3, 1024);

        // Ties the action's enabled state to whether the user selector has a selection.
        ActionBuilder.enableWhenItemSelected(userSelector, action_changePassword);
        return Editors.createDefaultEntityEditor(
                session.palio().sharedLocalContext(),
                userSelector,
                Editors.createFormEditorModule(Language.getText("users.details"), session.palio().sharedLocalContext(), viewForm),
                new Action[] { action_changePassword } );
    }

    //=================================================================================================================

    private final Action action_changePassword = new GenericAction(
            Language.getText("users.change-password"),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/key.gif")),
            new MethodInvocation(this, "changePassword"));
    
    /**
     * Adds the new-password and repeat fields to the given form, with a validator on the password
     * field that rejects the input unless JavaUtils.comparePasswords reports both values equal;
     * both dialogs call it.
     */
    private static void insertPasswordParts(final StandardForm form) {
        form.addStringField("password", CommonsLanguage.getText("password.new"), StandardForm.PASSWORD);
        form.addStringField("password_repeat", CommonsLanguage.getText("password.repetition"), StandardForm.PASSWORD);
        form.addFieldValidator("password", new FieldValidator() {
            public void validate(FormField field) throws FieldValidationException {
                // Values are read from the captured form rather than from the field argument,
                // because the check needs the repeat field too.
                String password = (String)form.getField("password");
                String repetition = (String)form.getField("password_repeat");
                if (!JavaUtils.comparePasswords(password, repetition)) {
                    throw new FieldValidationException(CommonsLanguage.getText("password.wrong-repetition"));
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Jediny znovupouzivany dialog pro zmenu hesla.
     */
    private final WindowPopupProxy passwordChangeFrameProxy =
            WindowPopupManager.reuseOneWindow(new Factory() {
                public Object createObject() {
                    // The dialog takes its parent frame from the user editor's pane.
                    return new PasswordChangeFrame(userEditor.getPane());
                }
            });

    /**
     * Akce - zmena hesla vybraneho uzivatele.
     */
    public void changePassword() {
        // Shows the single reused password dialog; which user it changes depends on the login in
        // viewForm at confirmation time.
        passwordChangeFrameProxy.popupWindow();
    }

    /**
     * Okno pro zmenu hesla u vybraneho uzivatele.
     */
    private class PasswordChangeFrame extends StandardFormFrame {
        public PasswordChangeFrame(Component parent) {
            // OK, close, Enter-for-OK and Escape-for-cancel are enabled together by combining the
            // flags with bitwise OR.
            super(Language.getText("users.change-password-for-user"), OK_BUTTON | CLOSE_BUTTON | OK_ON_ENTER | CANCEL_ON_ESCAPE);
            this.setModal(true);
            this.setParentFrameFromComponent(parent);
            this.setupFrame();
            // pack sets the frame's size from its contents before it is centred below.
            this.pack();
            // When the parent sits inside a viewport, the dialog is centred on the viewport, the
            // visible area, rather than on the component that may extend beyond it.
            if (parent.getParent() instanceof JViewport) parent = parent.getParent();
            GUIUtils.centerOn(this, parent);
        }

        protected Form createForm() {
            // Only the two password fields; the target user comes from the editor form, not from
            // this dialog.
            StandardForm form = new StandardForm();
            DesignerUsersManager.insertPasswordParts(form);
            return form;
        }

        protected boolean performAction() {
            try {
                // Login of the user currently shown in the editor, not of anything entered in this
                // dialog.
                String login = (String)viewForm.getField("login");
                String password = (String)getForm().getField("password");
                // If the new password compares equal to null, the user must confirm; declining
                // returns false before any change is sent.
                if (JavaUtils.comparePasswords(password, null) && !Messages.confirm(getForm().getPane(), Language.getText("users.no-password-confirm"))) {
                    return false;
                }
                // The middle argument is passed as null here.
                session.changeUserPassword(login, null, password);
                return true;
            }
            catch (OmeaException e) {
                // Any error from the session is shown to the user and false is returned.
                Messages.showErrorMessage(e);
                return false;
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Jediny znovupouzivany dialog pro vytvoreni uzivatele.
     */
    private final WindowPopupProxy createUserFrameProxy = WindowPopupManager.reuseOneWindow(new Factory() {
        public Object createObject() {
            // The create dialog takes its parent frame from the user table pane.
            return new CreateUserFrame(userSelector.getPane());
        }
    });

    public Object createItem() {
        // The dialog selects the new user itself, so null is returned here instead of the created
        // item.
        createUserFrameProxy.popupWindow();
        return null;
    }

    /**
     * Okno pro vytvoreni noveho uzivatele.
     */
    private class CreateUserFrame extends StandardFormFrame {
        public CreateUserFrame(Component parent) {
            super(Language.getText("users.creation"), OK_BUTTON | CLOSE_BUTTON | OK_ON_ENTER | CANCEL_ON_ESCAPE);
            this.setModal(true);
            this.setParentFrameFromComponent(parent);
            this.setupFrame();
            this.pack();
            if (parent.getParent() instanceof JViewport) parent = parent.getParent();
            GUIUtils.centerOn(this, parent);
        }

        protected Form createForm() {
            // Declared final so the anonymous listener below can read and write its fields.
            final StandardForm form = new StandardForm();
            form.addStringField("firstName", Language.getText("users.first-name"));
            form.addStringField("lastName", Language.getText("users.last-name"));
            form.addStringField("login", Language.getText("users.login"));
            form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 3);

            form.addFormListener(new FormAdapter() {
                // True while the login should be derived from the names; it is set when the whole
                // form is filled at once and cleared as soon as the user edits the login.
                private boolean autocompletion;

                // True only for a non-empty String; null or any other value counts as empty.
                private boolean isFilled(String fieldId) {
                    Object v = form.getField(fieldId);
                    return v instanceof String && ((String)v).length() > 0;
                }

                public void dataChanged(FormEvent e) {
                    Object changedField = e.getFieldId();
                    if (FormEvent.ALL_FIELDS.equals(changedField)) {
                        autocompletion = true;  /* formular byl naplnen cely najednou */
                        return;
                    }
                    // Changes not made by the user go no further, so the login written at the end
                    // of this method is not counted as user typing if it is reported that way.
                    if (!e.isUserAction()) return;
                    if ("login".equals(changedField)) {
                        autocompletion = false; // jakmile uzivatel do loginu cokoli zape, hotovo, vic uz nenastavuji nic
                    }
                    if (!autocompletion) return;
                    // Only edits of first or last name rebuild the login; edits of other fields
                    // leave it as it is.
                    if (!"firstName".equals(changedField) && !"lastName".equals(changedField)) {
                        return;
                    }
                    // Example: first name "Jan" and last name "Novak" give "j" + "novak" =
                    // "jnovak"; with only "Novak" the login is "novak"; with both empty it becomes
                    // "".
                    StringBuffer buffer = new StringBuffer(16);
                    if (isFilled("firstName")) {
                        buffer.append(Character.toLowerCase(((String)form.getField("firstName")).charAt(0)));
                    }
                    if (isFilled("lastName")) {
                        buffer.append(((String)form.getField("lastName")).toLowerCase());
                    }
                    form.setField("login", buffer.toString());
                }
            });

            // Password fields go after the description; the three required fields get not-null
            // validators.
            DesignerUsersManager.insertPasswordParts(form);
            form.addFieldValidator("login", FieldValidators.notNull());
            form.addFieldValidator("firstName", FieldValidators.notNull());
            form.addFieldValidator("lastName", FieldValidators.notNull());
            return form;
        }

        protected boolean performAction() {
            try {
                Form form = this.getForm();
                String login = (String)form.getField("login");
                String firstName = (String)form.getField("firstName");
                String lastName = (String)form.getField("lastName");
                String password = (String)form.getField("password");
                String description = (String)form.getField("description");
                // Same empty-password confirmation as in the password dialog; declining creates
                // nothing.
                if (JavaUtils.comparePasswords(password, null) && !Messages.confirm(form.getPane(), Language.getText("users.no-password-confirm"))) {
                    return false;
                }
                // The id returned for the new user is used to select it in the table.
                Long id = session.createDesignerUser(login, firstName, lastName, password, description);
                try {
                    // A veto of the selection is ignored, so the user stays created and the dialog
                    // still reports success.
                    userSelector.setSelectedItem(PalioMetaData.designerUsers().getObjectId(id));
                }
                catch (VetoException e) {
                    // ignorujeme
                }
                return true;
            }
            catch (OmeaException e) {
                Messages.showErrorMessage(e);
                return false;
            }
        }
    }
}
