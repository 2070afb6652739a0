/*
 * Builds the preferences window as a module that has no session: one tab holds a tree of the
 * global preferences, the other the common preferences with a timeouts editor added. For each tree
 * node the factory compares the node's metadata by identity with the metadata of known paths and
 * returns a form-based or dedicated editor, or null for any other node. Tree labels are replaced
 * by translated texts looked up by key, and an "ok" action from the tree editor closes the module.
 * Three private builders supply the forms for the general, export-import and javadoc nodes.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

import solvitix.customize.EditorBehaviorPreferencesEditor;
import solvitix.customize.FacilitiesPreferencesEditor;
import solvitix.customize.FeaturesPreferencesEditor;
import solvitix.customize.MiscPreferencesEditor;
import solvitix.customize.SearchPreferencesEditor;
import solvitix.customize.TextPreferencesEditor;
import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.prefs.TimeoutsManager;
import solvitix.util.Language;

import palio.application.config.CommonPreferences;

import torn.dynamic.MethodInvocation2;
import torn.gui.DataModels;
import torn.gui.form.FieldGetMethod;
import torn.gui.form.FieldSetMethod;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.FormField;
import torn.gui.form.StandardForm;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.utils.JavaUtils;
import torn.prefs.NodeDescription;
import torn.prefs.Preferences;
import torn.prefs.gui.FormPreferencesNodeEditor;
import torn.prefs.gui.PreferencesNodeEditor;
import torn.prefs.gui.PreferencesNodeEditorFactory;
import torn.prefs.gui.TreeBasedPreferencesEditor;
import torn.util.CollectionUtils;

public class PreferencesEditor extends Module {
    public PreferencesEditor() {
        // No session is passed, which is why the menu bar below is built without one.
        super(null, "PREFERENCES_EDITOR", Language.getText("prefs.module-title"));
    }

    public Container createContentPane() {
        final PreferencesNodeEditorFactory nodeEditorFactory = new PreferencesNodeEditorFactory() {
            // Looked up once per factory and reused for every node.
            final Preferences root = Preferences.getGlobalInstance();

            public PreferencesNodeEditor createEditor(NodeDescription node) {
                // Comparison is by reference, so a node matches only if its description is the
                // very object that path's node returns.
                if (node == root.node("/gui/general").getMetaData()) {
                    return new FormPreferencesNodeEditor(node, createGeneralGUIPreferencesForm());
                }
                if (node == root.node("/gui/editor/text-appeareance").getMetaData()) {
                    return new TextPreferencesEditor(false);
                }
                if (node == root.node("/gui/editor/misc").getMetaData()) {
                    return new MiscPreferencesEditor();
                }
                if (root.node("/gui/editor/search").getMetaData() == node) {
                    return new SearchPreferencesEditor();
                }
                if (root.node("/gui/editor/features").getMetaData() == node) {
                    return new FeaturesPreferencesEditor();
                }
                if (root.node("/gui/facilities").getMetaData() == node) {
                    return new FacilitiesPreferencesEditor();
                }
                if (root.node("/export-import").getMetaData() == node) {
                    return new FormPreferencesNodeEditor(node, createExportImportPreferencesForm());
                }
                if (root.node("/gui/editor/behavior").getMetaData() == node) {
                    return new EditorBehaviorPreferencesEditor();
                }
                if (root.node("/javadoc").getMetaData() == node) {
                    return new FormPreferencesNodeEditor(node, createJavadocPreferencesForm());
                }
                // Nodes with no match get no editor from this factory.
                return null;
            }
        };

        class MyPreferencesEditor extends TreeBasedPreferencesEditor {
            public MyPreferencesEditor() {
                super(Preferences.getGlobalInstance(), nodeEditorFactory);
                // The tree's existing renderer is kept and wrapped; the cast below expects it to
                // return a JLabel.
                final TreeCellRenderer renderer = tree.getCellRenderer();
                tree.setCellRenderer(new TreeCellRenderer() {
                    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                        JLabel label = (JLabel)renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                        String text = label.getText();
                        // Empty labels and "<root>" stay as they are; any other, for example
                        // "general", is replaced by the text for key "prefs.general.title".
                        if (!(JavaUtils.isEmpty(text) || "<root>".equals(text))) {
                            label.setText(Language.getText("prefs."+text+".title"));
                        }
                        return label;
                    }
                });
            }
        }

        TreeBasedPreferencesEditor editor = new MyPreferencesEditor();
        editor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the "ok" command closes the module; other commands leave it open.
                if ("ok".equals(e.getActionCommand())) {
                    close();
                }
            }
        });

        editor.setPreferredSize(new Dimension(600, 600));

        JTabbedPane pane = new JTabbedPane();
        pane.add(Language.getText("prefs.solvitix-prefs"), editor);
        {
            CommonPreferences prefs = new CommonPreferences();
            // The timeouts editor is added under the root of the common preferences model before
            // that model's pane is built.
            prefs.getModel().addChild(ObjectTreeModel.ROOT, TimeoutsManager.getInstance().createConfigurationEditor());
            pane.add(Language.getText("prefs.common-prefs"), prefs.createPane());
        }
        return pane;
    }

    public JMenuBar createMenuBar() {
        return CommonActions.createMenuBar();
    }

    //-----------------------------------------------------------------------------------------------------------------

    private static final String MDI_INTERFACE = Language.getText("prefs.gui.general.mdi-interface");
    private static final String SDI_INTERFACE = Language.getText("prefs.gui.general.sdi-interface");

    private Form createGeneralGUIPreferencesForm() {
        StandardForm form = new StandardForm();
        form.addChoiceField("mdi", Language.getText("prefs.gui.general.interface"),
                            DataModels.createComboBoxModel(new Object[] { MDI_INTERFACE, SDI_INTERFACE }));
        // Stores the choice as a Boolean while the combo box shows one of the two translated
        // labels.
        class Converter implements FieldSetMethod, FieldGetMethod {
            public void set(FormField field, Object value) {
                // TRUE shows the MDI label; FALSE, null or any other value shows SDI.
                field.setContentsImpl(Boolean.TRUE.equals(value) ? MDI_INTERFACE : SDI_INTERFACE);
            }

            public Object get(FormField field) {
                // Compared by reference, which holds because the combo box model contains these
                // very String constants; any other selection reads back as FALSE.
                return field.getContentsImpl() == MDI_INTERFACE ? Boolean.TRUE : Boolean.FALSE;
            }
        }

        Converter converter = new Converter();
        form.setFieldSetMethod("mdi", converter);
        form.setFieldGetMethod("mdi", converter);

        // Lists the name of each installed look-and-feel; the field stores the chosen name.
        Object[] availableLookAndFellNames = CollectionUtils.mapArray(UIManager.getInstalledLookAndFeels(), new MethodInvocation2(UIManager.LookAndFeelInfo.class, "getName"));
        form.addChoiceField("look-and-feel", "Look & feel", DataModels.createComboBoxModel(availableLookAndFellNames));
        return form;
    }

    //-----------------------------------------------------------------------------------------------------------------

    private Form createExportImportPreferencesForm() {
        StandardForm form = new StandardForm(new FlowFormLayout());
        // The encoding is stored as the chosen name string.
        form.addChoiceField("encoding",
                            Language.getText("prefs.export-import.encoding"),
                            DataModels.createComboBoxModel(new Object[] { "UTF-8", "ASCII", "windows-1250", "ISO-8859-1", "ISO-8859-2" }));
        return form;
    }

    //-----------------------------------------------------------------------------------------------------------------

    private Form createJavadocPreferencesForm() {
        StandardForm form = new StandardForm(new FlowFormLayout());
        form.addStringField("javadoc-base", Language.getText("prefs.javadoc.path"));
        form.setControlWidthPreferences("javadoc-base", 100, 250, 400);
        return form;
    }
}
