// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.prefs.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import torn.gui.customize.MessageDialogStyle;
import torn.prefs.Preferences;
import torn.util.ValidationException;

/**
 * Edits a tree of preferences: the tree of its nodes (each shown by its name), and beside it the
 * editor the factory gives for the selected node (nothing for a node it gives none for). OK puts the
 * values of every editor opened into its node (none when an editor refuses its values, whose node is
 * then selected) and tells the action listeners "ok"; Cancel shows the values of the nodes again.
 */
public class TreeBasedPreferencesEditor extends JPanel {

    protected final JTree tree;
    private final PreferencesNodeEditorFactory factory;
    private final Map<DefaultMutableTreeNode, PreferencesNodeEditor> editors =
        new LinkedHashMap<DefaultMutableTreeNode, PreferencesNodeEditor>();
    private final JPanel editorPane = new JPanel(new BorderLayout());
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();
    private DefaultTreeCellRenderer renderer;

    public TreeBasedPreferencesEditor(Preferences root, PreferencesNodeEditorFactory factory) {
        super(new BorderLayout());
        this.factory = factory;
        tree = new JTree(treeNode(root));
        tree.setCellRenderer(renderer = new DefaultTreeCellRenderer());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                show(e.getNewLeadSelectionPath());
            }
        });
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(editorPane)));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (Map.Entry<DefaultMutableTreeNode, PreferencesNodeEditor> entry : editors.entrySet())
                    entry.getValue().load(preferences(entry.getKey()));
            }
        });
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);
    }

    /** The tree's first renderer follows a new look and feel too, also when a renderer set later delegates to it. */
    public void updateUI() {
        super.updateUI();
        if (renderer != null)
            renderer.updateUI();
    }

    private static DefaultMutableTreeNode treeNode(final Preferences node) {
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node) {
            public String toString() {
                return node.name();
            }
        };
        for (String child : node.childrenNames())
            treeNode.add(treeNode(node.node(child)));
        return treeNode;
    }

    private static Preferences preferences(DefaultMutableTreeNode treeNode) {
        return (Preferences) treeNode.getUserObject();
    }

    private void show(TreePath path) {
        editorPane.removeAll();
        if (path != null) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
            PreferencesNodeEditor editor = editors.get(treeNode);
            if (editor == null && (editor = factory.createEditor(preferences(treeNode).getMetaData())) != null) {
                editor.load(preferences(treeNode));
                editors.put(treeNode, editor);
            }
            if (editor != null)
                editorPane.add(editor.getPane(), BorderLayout.NORTH);
        }
        editorPane.revalidate();
        editorPane.repaint();
    }

    private void ok() {
        for (Map.Entry<DefaultMutableTreeNode, PreferencesNodeEditor> entry : editors.entrySet()) {
            try {
                entry.getValue().validate();
            } catch (ValidationException ex) {
                tree.setSelectionPath(new TreePath(entry.getKey().getPath()));
                MessageDialogStyle.getGlobalInstance().showErrorMessage(this, ex.getMessage());
                return;
            }
        }
        for (Map.Entry<DefaultMutableTreeNode, PreferencesNodeEditor> entry : editors.entrySet())
            entry.getValue().store(preferences(entry.getKey()));
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ok");
        for (ActionListener listener : new ArrayList<ActionListener>(listeners))
            listener.actionPerformed(event);
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }
}
