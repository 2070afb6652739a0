/*
 * Builds a page module: a type selector cascades into a table of pages, and on the right an editor
 * and a privilege pair editor follow the selected page. One form builder, createPageForm, serves
 * both the editor, where the type is a visible choice, and new-page creation, where the type is
 * hidden and prefilled. When a new page is created, formSetup sets its type from the type selector
 * and prefills its code from the chain of type codes. showItem moves the page selector to a given
 * object id.
 */
package solvitix.modules;

import java.awt.Container;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import solvitix.gui.GenericComponents;
import solvitix.gui.editor.DefaultPairEditor;
import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.editors.Editors;
import palio.application.util.CommonsLanguage;
import palio.application.util.FormSetup;
import palio.application.util.Navigable;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class PageManager extends Module implements Navigable {
    private final Selector pageTypeSelector;
    private final CascadeSelector pageSelector;

    public PageManager(Session session) {
        super(session, "PAGE_MANAGER", Language.getText("pages.module-title"));
        pageTypeSelector = session.palio().createTypeSelector();
        // Must follow the type selector, which createPageSelector embeds in the cascade and reads
        // in formSetup.
        pageSelector = createPageSelector();
    }

    public Container createContentPane() {
        JPanel pane = GUIUtils.createVerticalPanel();
        Editor editor = Editors.createDefaultEntityEditor(
                session.palio().sharedLocalContext(),
                pageSelector,
                Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"),
                        session.palio().sharedLocalContext(),
                        createPageForm(false)));
        // Makes the editor show the page selected in the cascade.
        Editors.connectSelectorToEditor(editor, pageSelector);
        pane.add(editor.getPane());
        // Edits the privileges under which the selected page is accessible, following the same
        // page selector.
        pane.add(new DefaultPairEditor(
                Language.getText("pages.accessible-with-privs"), session.palio(), "pages privs", "priv", "page", pageSelector).getPane());
        return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pageSelector.getPane(), pane);
    }

    public JMenuBar createMenuBar() {
        return CommonActions.createMenuBar(session);
    }

    public void requestFocus() {
        // Focus goes to the page table of the cascade, not to the type selector.
        pageSelector.getDetailtSelector().getControl().requestFocus();
    }

    //=================================================================================================================

    private CascadeSelector createPageSelector() {
        // Starts with an empty query over pages; the same model is handed to the cascade handler
        // below.
        SimpleSetModel visiblePages = new SimpleSetModel(session.palio().context(), Queries.none(session.palio().pool("pages")));
        FormSetup formSetup = new FormSetup() {
            public void setupForm(Form form) throws OmeaException {
                // With no type selected this is null, the loop below is skipped and the code is
                // prefilled as "".
                OmeaObjectId type = (OmeaObjectId)pageTypeSelector.getSelectedItem();
                form.setField("type", type);

                // kod stranky se predvyplni kody typu od korene az po vybrany typ
                StringBuffer buffer = new StringBuffer(256);
                // Walks from the selected type up through its parents to the root, putting each
                // code in front. Example: root "web" with selected child "shop": first pass gives
                // "shop.", second gives "web.shop.", so the prefilled code ends with a dot.
                while (type != null) {
                    OmeaObject object = session.palio().context().get(type);
                    // The dot is inserted at 0 before the code, so it ends up after that code.
                    buffer.insert(0, '.').insert(0, object.getAttribute("code"));
                    type = object.getReference("parent");
                }
                form.setField("code", buffer.toString());
            }
        };
        return GenericComponents.createVerticallySplitCascadeSelector(
                pageTypeSelector,
                GenericComponents.createPalioTableSelectionPane(session.palio(), Language.getText("pages.module-title"),
                        visiblePages,
                        Dynamic.factory(new MethodInvocation(this, "createPageForm"), new Object[] { Boolean.TRUE }), formSetup,
                        pageTypeSelector, null),
                GenericComponents.genericCascadeHandler(session.palio(), visiblePages, disposables));
    }

    //=================================================================================================================

    public Form createPageForm(boolean createUsage) {
        StandardForm form = new StandardForm();
        // true for new pages, whose type comes from the type selector; false for the editor, where
        // the type can be changed through a choice of types.
        if (createUsage) {
            form.addInvisibleField("type");
        }
        else {
            Shared.addChoiceField(session.palio(), form, "type", Language.getText("types.single"),
                                  "types", true);
        }
        form.addStringField("name", CommonsLanguage.getText("generics.name"), 2);
        form.addStringField("code", CommonsLanguage.getText("generics.code"), 2);
        Shared.addChoiceField(session.palio(), form, "mimeType", Language.getText("mime-type.title"),
                              "mime types", false);

        Shared.addChoiceField(session.palio(), form, "header", Language.getText("pages.header"), "objects", false);
        Shared.addChoiceField(session.palio(), form, "body", Language.getText("pages.body"), "objects", false);
        form.addYesNoField("protected", Language.getText("pages.protected"));
        form.addYesNoField("noChecksum", Language.getText("pages.noChecksum"));
        form.addYesNoField("binary", Language.getText("pages.binary"));
        form.addBevelSeparator();
        // name is required and at most 100 characters, code required and at most 256; a prefilled
        // code such as "web.shop." counts toward that limit.
        form.addFieldValidator("name", FieldValidators.notNull());
        form.addFieldValidator("code", FieldValidators.notNull());
        form.addFieldValidator("name", FieldValidators.maxChars(100));
        form.addFieldValidator("code", FieldValidators.maxChars(256));
        form.addFieldValidator("type", FieldValidators.notNull());
        return form;
    }

    //=================================================================================================================

    public void showItem(Object item) {
        // Any value that is not an OmeaObjectId, including null, is ignored, and a vetoed
        // selection is silently dropped.
        if (item instanceof OmeaObjectId) {
            try {
                pageSelector.setSelectedItem(item);
            }
            catch (VetoException ex) {
                // ignorovat
            }
        }
    }
}
