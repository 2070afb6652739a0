/*
 * Builds a preferences window out of configuration editors kept in a static tree model under its
 * root. createPane shows that model as a tree on the left of a split pane and puts the selected
 * editor's pane on the right. Each editor builds its pane once, on first selection, and reuses it
 * afterwards. The static helpers textField and fileChoose make text controls bound through
 * Home.getGlobalConfiguration() to a named preference with a default value.
 */
package palio.application.config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import palio.application.Home;
import palio.application.config.gui.Control;
import palio.application.config.gui.StandardControls;
import palio.application.gui.Borders;
import palio.application.gui.CommonTree;
import palio.application.gui.Swing;
import palio.application.util.BrowserLauncher;
import palio.application.util.LocaleSelection;

import torn.gui.GUIUtils;
import torn.omea.gui.Sorters;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.models.StaticTreeModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.TreeSelector;
import torn.util.FormatHandler;
import torn.util.FormatHandlers;

public class CommonPreferences {

	private final StaticTreeModel model;

	public StaticTreeModel getModel() {
		return model;
	}

	public CommonPreferences() {
		// The sorter works on toString, and AbstractConfigurationEditor.toString returns getName,
		// so editors are ordered by the name they report.
		model = new StaticTreeModel(Sorters.default_ascending_toString);
		createAllPreferences(model);
	}

	public Container createPane() {
		// The null changes model means CommonTree registers no change listener for this tree.
		CommonTree tree = new CommonTree(model, null);
		tree.setBorder(Borders.empty2Pixels);
		tree.setShowsRootHandles(true);
		// The editors are added directly under ROOT, so hiding the root shows them as the
		// top-level nodes.
		tree.setRootVisible(false);
		TreeSelector selector = new TreeSelector(tree, new JScrollPane(tree),
				model, null);
		selector.setAutoSelectionEnabled(true);
		final JPanel container = new JPanel(new BorderLayout());
		selector.addObjectSelectionListener(new SelectedObjectListener() {
			// The cast requires every node in the model to be an AbstractConfigurationEditor; a
			// null selection just leaves the right side empty.
			public void selectedObjectChanged(Object old, Object neew) {
				// Clearing first keeps at most one editor pane on screen. Validate and repaint are
				// needed because the children of an already visible container changed.
				container.removeAll();
				if (neew != null) {
					container.add(((AbstractConfigurationEditor) neew)
							.getPane(), BorderLayout.CENTER);
				}
				container.validate();
				container.repaint();
			}
		});
		// The editor area sits in a scroll pane so editors larger than the window can still be
		// reached.
		return Swing.splitHorizontal(selector.getPane(), new JScrollPane(container));
	}

	/**
	 * Widens the preferred width to at least 300 pixels and keeps the height; for example, a
	 * preferred size of 20x22 becomes 300x22. fileChoose casts the result back to JTextField, so
	 * it relies on the control's pane being the field itself.
	 */
	public static Component textField(String name, String defValue) {
		JTextField tf = new JTextField();
		Dimension d = tf.getPreferredSize();
		if (d.width < 300) {
			tf.setPreferredSize(new Dimension(300, d.height));
		}
		return connectToGlobalPreferences(
				StandardControls.asControl(tf), name,
				FormatHandlers.stringFormatHandler(), defValue);
	}
	
	public static Component fileChoose(final String name, 
			final String defValue, final boolean browseable) {
		final JTextField tf = (JTextField)textField(name, defValue);
		// browseable only sets whether the text field is enabled; the browse button stays enabled
		// in either case.
		tf.setEnabled(browseable);
		final JButton button = new JButton("  ...  ");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = tf.getText();
				File f = (text!=null&&text.length()>0? new File(text): null);
				JFileChooser chooser = null;
				// Walks up from the typed path to the nearest existing directory. For example,
				// with "/a/b/c.txt" where only "/a" exists, the chooser opens in "/a". With empty
				// text or no existing ancestor, it falls back to the user's home directory.
				while(f!=null) {
					if (f.exists()&&f.isDirectory()) {
						chooser = new JFileChooser(f);
						break;
					}
					f = f.getParentFile();
				}
				if(chooser==null)
					chooser = new JFileChooser(System.getProperty("user.home"));
				// Cancelling or closing the dialog leaves the field's text unchanged.
				if (chooser.showOpenDialog(button) != JFileChooser.APPROVE_OPTION)
					return;
				File chosen = chooser.getSelectedFile();
				tf.setText(chosen.getAbsolutePath());
			}
		});
		JPanel p = GUIUtils.createHorizontalPanel();
		p.add(tf);
		p.add(button);
		return p;
	}

	private static Component connectToGlobalPreferences(Control c,
			String prefName, FormatHandler fh, Object defValue) {
		// Registers the control with the global configuration under prefName, with fh for value
		// conversion and defValue as the default.
		Home.getGlobalConfiguration().connect(c, prefName, fh, defValue);
		return c.getPane();
	}

	private static void createAllPreferences(StaticTreeModel m) {
		m.addChild(ObjectTreeModel.ROOT, BrowserLauncher.createConfigurationEditor());
		m.addChild(ObjectTreeModel.ROOT, LocaleSelection.createConfigurationEditor());
	}

	/**
	 * Subclasses supply a display name and build their own pane; getPane is private but reachable
	 * from the enclosing class's selection listener.
	 */
	public abstract static class AbstractConfigurationEditor {

		private Component pane = null;

		public abstract String getName();

		/**
		 * The pane is created lazily on first use and cached, so selecting the same editor again
		 * shows the same component with its current state.
		 */
		private Component getPane() {
			if (pane == null)
				pane = createPane();
			return pane;
		}

		protected abstract Component createPane();

		public String toString() {
			return getName();
		}

	}
}
