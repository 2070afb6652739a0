/*
 * Adds a compact toolbar panel for keeping a list of favorite objects picked from a selector. One
 * shared list model backs three buttons: a pull-down that opens the favorites in a popup and asks
 * the browse handler to open the clicked one, an add button and a remove button. Add and remove
 * are enabled from both the current selection and the list contents. The static install method
 * adds or removes the panel from a toolbar as a boolean preference changes.
 */
package solvitix.modules.object;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import solvitix.editor.BrowseRequestHandler;
import solvitix.util.Disposal;
import solvitix.util.Language;
import solvitix.util.Utils;

import torn.gui.GUIUtils;
import torn.gui.PopupList;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.prefs.PreferenceChangeEvent;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposables;
import torn.util.ResourceManager;

public class FavoriteObjectsFastAccess extends JPanel {
	
	/**
	 * Held only in memory by this panel; the add, remove and popup list all share it.
	 */
	private final DefaultListModel favorites = new DefaultListModel();
	
	
	public FavoriteObjectsFastAccess(final Selector selector, BrowseRequestHandler browseRequestHandler) {
		super(new GridBagLayout());
		final GridBagConstraints bag = new GridBagConstraints();
		bag.fill = GridBagConstraints.VERTICAL;
		bag.gridheight = 1;
		bag.gridwidth = 1;
		add(createSelectionButton(browseRequestHandler), bag);
		add(Box.createHorizontalStrut(2), bag);
		add(createAddButton(selector), bag);
		add(Box.createHorizontalStrut(2), bag);
		add(createRemoveButton(selector), bag);
	}
	
	
	private Component createAddButton(final Selector selector) {
		final JButton button = new JButton(ResourceManager.getIcon("small/favorite-add.gif"));
		button.setToolTipText(Language.getText("objects.add-to-favorite"));
		button.setMargin(new Insets(0, 4, 0, 4));
		button.setRequestFocusEnabled(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object item = selector.getSelectedItem();
				// The contains check keeps the list free of duplicates.
				if (item != null && !GUIUtils.contains(favorites, item)) favorites.addElement(item);
			}
		});
		setupButtonEnabledState(button, selector, true);
		return button;
	}
	
	
	/**
	 * The button is enabled when something is selected and its membership differs from
	 * enableForAddItem. For add (true) an item not yet in favorites gives false != true, so
	 * enabled; for remove (false) the same item gives false != false, so disabled. The updater
	 * listens to both the selector and the list model, so adding an item flips both buttons at
	 * once.
	 */
	private void setupButtonEnabledState(final JButton button, final Selector selector, final boolean enableForAddItem) {
		class ButtonUpdater implements SelectedObjectListener, ListDataListener {
			public void selectedObjectChanged(Object previous, Object next) { update(); }
			public void intervalAdded(ListDataEvent e) { update(); }
			public void intervalRemoved(ListDataEvent e) { update(); }
			public void contentsChanged(ListDataEvent e) { update(); }
			void update() {
				Object item = selector.getSelectedItem();
				button.setEnabled(item != null && GUIUtils.contains(favorites, item) != enableForAddItem);				
			}
		}
		ButtonUpdater buttonUpdater = new ButtonUpdater();
		// Sets the initial state, since no event fires until the selection or list changes.
		buttonUpdater.update();
		selector.addObjectSelectionListener(buttonUpdater);
		favorites.addListDataListener(buttonUpdater);
	}
	
	
	private Component createRemoveButton(final Selector selector) {
		final JButton button = new JButton(ResourceManager.getIcon("small/favorite-remove.gif"));
		button.setToolTipText(Language.getText("objects.remove-from-favorites"));
		button.setRequestFocusEnabled(false);
		button.setMargin(new Insets(0, 4, 0, 4));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object item = selector.getSelectedItem();
				if (item != null && GUIUtils.contains(favorites, item)) favorites.removeElement(item);
			}
		});
		setupButtonEnabledState(button, selector, false);
		return button;
	}
	
	
	private Component createSelectionButton(final BrowseRequestHandler browseRequestHandler) {
		final JButton button = new JButton(Language.getText("objects.favorites"), ResourceManager.getIcon("widgets/pull-down.gif"));
		Utils.enableWhenNotEmpty(favorites, button);
		final JList list = new AvailableObjectList(favorites);
		button.addActionListener(new ActionListener() {
			PopupList popup;
			public void actionPerformed(ActionEvent e) {
				// The popup and its mouse listener are built on the first click only, so later
				// clicks do not stack extra listeners on the list.
				if (popup == null) {
					popup = new PopupList(button, list);
					list.addMouseListener(new MouseAdapter() {
						public void mousePressed(MouseEvent e) {
							Object item = list.getSelectedValue();
							if (item != null) browseRequestHandler.browse("object", item);
							// The popup hides even when the press selects nothing.
							popup.hide();
						}
					});
				}
				// Places the popup directly under the button in screen coordinates.
				Point location = button.getLocationOnScreen();
				popup.show(location.x, location.y + button.getHeight());
			}
		});
		return button;
	}

	
	/**
	 * Minimum and maximum both equal the preferred size, so a toolbar layout neither stretches nor
	 * squeezes the panel.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}


	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
	
	
	/**
	 * The panel follows the preference "favorite-objects-fast-access-enabled", defaulting to true.
	 * When disposables is given, the listener is removed when it is disposed.
	 */
	public static void install(final JToolBar toolbar, final Selector selector, final BrowseRequestHandler browseRequestHandler,
		final Preferences preferencesNode, Disposables disposables)
	{
		PreferenceChangeListener updater = new PreferenceChangeListener() {
			JToolBar.Separator separator;
			FavoriteObjectsFastAccess pane;
			public void preferenceChange(PreferenceChangeEvent e) {
				boolean enabled = preferencesNode.getBoolean("favorite-objects-fast-access-enabled", true);
				if (enabled) {
					// Pane and separator are created once and reused, so favorites survive being
					// switched off and on.
					if (pane == null) {
						pane = new FavoriteObjectsFastAccess(selector, browseRequestHandler);
						separator = new JToolBar.Separator();
					}
					toolbar.add(separator);
					toolbar.add(pane);
					toolbar.revalidate();
					toolbar.repaint();
				}
				else {
					if (pane != null) {
						toolbar.remove(pane);
						toolbar.remove(separator);
						toolbar.revalidate();
						toolbar.repaint();
					}
				}
			}
		};
		// Called once with a null event to apply the current value; the handler never reads the
		// event, so null is allowed.
		updater.preferenceChange(null);
		preferencesNode.addPreferenceChangeListener("favorite-objects-fast-access-enabled", updater);
		if (disposables != null) {
			disposables.add(Disposal.preferenceChangeListenerDisposal(preferencesNode, "favorite-objects-fast-access-enabled", updater));
		}
	}

}
