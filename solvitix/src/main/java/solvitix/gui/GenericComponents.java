/*
 * Builds Swing selectors over Omea object sets: trees, lists and tables, each wrapped in a scroll
 * pane and an ObjectTransferBorder, and adds create, delete and refresh menus, popup menus and
 * master-detail cascades. The table path runs in layers: createTableSelector does the wiring,
 * createPalioTableSelector adds standard id, code, flag and name columns, and the selection-pane
 * methods build a create action and pass it to createSelectionPane, which appends the small top
 * menu. State shared across calls is limited to the global "/gui/facilities" preference node. It
 * is read once when a tree selector is built and again on every cascade detail update.
 */
package solvitix.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableColumn;

import solvitix.main.ModuleManager;
import solvitix.modules.projects.ProjectManager;
import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Disposal;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.CommonTable;
import palio.application.gui.CommonTree;
import palio.application.gui.ObjectTransferBorder;
import palio.application.session.OmeaEnvironment;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.FormSetup;
import palio.application.util.Messages;

import torn.dynamic.Factory;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SwingModels;
import torn.prefs.PreferenceChangeEvent;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposables;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

public class GenericComponents {
/**
 * Global preference node read by createDefaultTreeSelector (auto-expand) and by the cascade
 * handler (subtype selection); both treat an absent key as true.
 */
private static final Preferences facilitiesPreferences = Preferences.getGlobalInstance().node("/gui/facilities");

	public static final String SELECTING_TYPE_SELECTS_SUBTYPES = "selecting-type-selects-subtypes";

	/**
	 * Returns a handler that filters the detail set by the master item through each detail's
	 * "type" reference and moves the master to a detail's type. Because it also listens to
	 * SELECTING_TYPE_SELECTS_SUBTYPES, toggling that preference re-applies the filter for the last
	 * master item without any new selection.
	 */
	public static CascadeSelector.CascadeHandler genericCascadeHandler(final PalioEnvironment context, final SimpleSetModel details, Disposables disposables) {
		final Reference detailToMaster = OmeaFunctions.path(details.getPool(), "type");

		class Handler implements CascadeSelector.CascadeHandler, PreferenceChangeListener {
			/**
			 * Remembered only so preferenceChange can recompute the filter; it is null before the
			 * first adjustDetailSelector, and updateDetailView then does nothing.
			 */
			Object lastMasterItem;

			/**
			 * Every master change is reported as changing the detail selection, whatever the old
			 * and new items are.
			 */
			public boolean willDetailSelectionChange(CascadeSelector selector, Object oldMasterItem, Object newMasterItem) {
				return true;
			}

			/**
			 * Evaluates the "type" reference on the chosen detail and selects that type in the
			 * master selector. Failure to evaluate is shown to the user. A VetoException from the
			 * master selector is swallowed, so the master simply keeps its item. Non-OmeaObjectId
			 * details are ignored.
			 */
			public void adjustMasterSelector(CascadeSelector selector, Object newDetailItem) {
				try {
					if (newDetailItem instanceof OmeaObjectId) {
						selector.getMasterSelector().setSelectedItem(
								detailToMaster.getResult(context.context(), (OmeaObjectId)newDetailItem));
					}
				}
				catch (OmeaException e) {
					Messages.showErrorMessage(e);
				}
				catch (VetoException e) {
				}
			}

			public void preferenceChange(PreferenceChangeEvent e) {
				updateDetailView(lastMasterItem);
			}

			/**
			 * Stores the item before filtering so a later preference change can replay the same
			 * master.
			 */
			public void adjustDetailSelector(CascadeSelector selectorr, final Object newMasterItem) {
				lastMasterItem = newMasterItem;
				updateDetailView(newMasterItem);
			}

			/**
			 * Items that are not OmeaObjectId, including null, leave the current filter untouched.
			 * With the preference on (the default) the filter keeps details whose type is the
			 * master or any descendant of it in the type tree; with it off, only details of
			 * exactly that type.
			 */
			private void updateDetailView(final Object newMasterItem) {
				if (newMasterItem instanceof OmeaObjectId) {
					if (facilitiesPreferences.getBoolean(SELECTING_TYPE_SELECTS_SUBTYPES, true)) {
						final ObjectTreeModel tree = context.typeTree();

						// modify list properly even when the type tree isn't ready
						Runnable selectDescendants = new Runnable() {
							public void run() {
								// Descendants are read from the tree each time the runnable runs,
								// so a tree that finished loading in the meantime gives the full
								// set.
								Collection ids = OmeaModels.getAllDescendants(tree, newMasterItem);

								// READY applies the filter; WAITING re-queues this same runnable
								// so it tries again later; any other state drops the update and
								// the old filter stays.
								ObjectTransferState state = tree.getObjectTransferState();
								if (state == ObjectTransferState.READY)
									details.setFilter(Queries.refAccessOneOf(detailToMaster, ids));
								else if (state == ObjectTransferState.WAITING)
									OmeaModels.invokeWhenReady(tree, this, null);
							}
						};
						// The first attempt also goes through invokeWhenReady; the state check
						// inside run covers a tree that is not ready when the runnable actually
						// executes.
						OmeaModels.invokeWhenReady(tree, selectDescendants, null);
					}
					else {
						// Exact match: for master T only details whose "type" equals T remain, and
						// subtypes of T are excluded.
						details.setFilter(Queries.refAccess(detailToMaster, (OmeaObjectId)newMasterItem));
					}
				}
			}
		};

		Handler handler = new Handler();

		// The listener is bound to this one key, so other keys in the node do not trigger a
		// refresh.
		facilitiesPreferences.addPreferenceChangeListener(SELECTING_TYPE_SELECTS_SUBTYPES, handler);
		// Removal is tied to the caller's Disposables; without it the global node would keep the
		// handler and go on filtering a detail set whose view is gone.
		disposables.add(Disposal.preferenceChangeListenerDisposal(facilitiesPreferences, SELECTING_TYPE_SELECTS_SUBTYPES,
				handler));
		return handler;
	}
	
	/**
	 * Tworzy domyśny <code>TreeSelector</code>.
	 * 
	 * Wyświetla obiekty z <code>selectableObjects</code> w postaci hierarchii opartej o 
	 * <code>visibleObjects</code>. Uwaga: kolejność posortowania wynika z zawartości <code>visibleObjects</code> i 
	 * nie można ustawić sortowania danego atrybutu.
	 * 
	 * W przypadku, gdy <code>rootName == null</code>, korzeń jest ukryty.
	 */
	public static TreeSelector createDefaultTreeSelector(
			OmeaEnvironment context,
			OmeaObjectSetModel selectableObjects, // zbiór wszystkich widocznych obiektów
			ObjectTreeModel visibleObjects, // zbiór faktycznie wyświetlanych objektów
			String rootName,
			boolean autoSelectionEnabled
	)
	{
		// The pool of the selectable set supplies the "code" attribute passed to the tree below.
		OmeaPool pool = selectableObjects.getPool();

		// Structure comes from visibleObjects, while the bridge links selectableObjects to the
		// pool's "code" attribute.
		CommonTree jTree = new CommonTree(visibleObjects, new OmeaToFunctionBridge(
			(ObjectSetModel)selectableObjects, context.context(), OmeaFunctions.attribute(pool, "code")));

		// Root handles let top-level nodes be expanded even when the root itself is hidden below.
		jTree.setShowsRootHandles(true);

		if (rootName == null)
			jTree.setRootVisible(false);

		// On by default; switching the preference off leaves the tree collapsed as built.
		if (facilitiesPreferences.getBoolean("auto-expand-category-trees-enabled", true)) {
			expandAllAfterFirstExposition(jTree, visibleObjects);
		}

		// The cast requires context to be a PalioEnvironment at runtime; any other OmeaEnvironment
		// fails here with ClassCastException.
		OmeaContentModel content = ((PalioEnvironment)context).createDefaultContent((ObjectSetModel)selectableObjects, true);

		// Two content models are given to the renderer: the object content and a root presentation
		// built from rootName.
		jTree.setCellRenderer( SwingModels.createTreeRenderer(new ObjectContentModel []{ (ObjectContentModel) content, OmeaModels.createRootPresentation(rootName) }) );

		// The border and error reporting follow both the content loading and the tree model's own
		// transfers.
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(content, visibleObjects);

		// The tree is the selector's control, while the bordered scroll pane is what getPane
		// returns and what callers lay out.
		TreeSelector selector = new TreeSelector(jTree, new ObjectTransferBorder(new JScrollPane(jTree), allTransfers), visibleObjects, (ObjectSetModel)selectableObjects);

		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(autoSelectionEnabled);
		return selector;
	}

	/**
	 * Expands every node once the transfer model is ready. A tree not yet on screen waits for its
	 * first ancestorAdded event, and the listener removes itself then, so expansion happens a
	 * single time and nodes the user later collapses are not reopened.
	 */
	public static void expandAllAfterFirstExposition(final JTree tree, ObjectTransferModel transfer)
	{
		final Runnable whenReady = new Runnable() {
			public void run() {
				GUIUtils.expandAll(tree);
			}
		};
      
		if (tree.isShowing())
			OmeaModels.invokeWhenReady(transfer, whenReady, null);
		else
			tree.addAncestorListener(new AncestorListener() {
				public void ancestorAdded(AncestorEvent event) {
					tree.removeAncestorListener(this);
					OmeaModels.invokeWhenReady(transfer, whenReady, null);
				}
				
				public void ancestorRemoved(AncestorEvent event) {}
				public void ancestorMoved(AncestorEvent event) {}
			});
   }

	/**
	 * Tworzy domyślny ListSelector.
	 */
	public static ListSelector createDefaultListSelector(OmeaEnvironment context, ObjectSetModel<OmeaObjectId> items, boolean autoSelectionEnabled) {
		// Same PalioEnvironment cast requirement as in the tree selector.
		OmeaContentModel content = ((PalioEnvironment)context).createDefaultContent(items, false);

		// Items are ordered ascending by the content's "title" slot.
		SetBasedListModel list = new SetBasedListModel(items, content.extractSlot("title"), Comparators.default_ascending);
		CommonList jList = new CommonList( SwingModels.createList((ObjectListModel)list, content) );
		jList.setCellRenderer( SwingModels.createListRenderer( new ObjectContentModel [] { (ObjectContentModel)content } ) );
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(content, list);
		ListSelector selector = new ListSelector(jList, new ObjectTransferBorder(new JScrollPane(jList), allTransfers), list, items); 
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(autoSelectionEnabled);
		return selector;
	}

	/**
	 * Tworzy domyślny ListSelector ze wszystkimi obiektami typu <code>itemType</code>, z menu zawierającym
	 * akcje tworzenia i usuwania oraz akcję odświeżania.
	 */
	public static Selector createDefaultListSelectionPane(String name, OmeaEnvironment context, String itemType, Factory formFactory, boolean autoSelectionEnabled) {
		// All objects of itemType, unfiltered; the refresh action below reloads this same set.
		OmeaObjectSetModel items = context.all(itemType);
		ListSelector baseSelector = createDefaultListSelector( context, items, autoSelectionEnabled );
		// Multiple selection is switched on here whatever autoSelectionEnabled says.
		baseSelector.setMultipleSelectionEnabled(true);

		DefaultActionLocale locale = new DefaultActionLocale(itemType);
		// The locale built from itemType is shared by the create and delete actions.
		Action createAction = ActionBuilder.action_create_form(baseSelector, itemType, context, formFactory, locale);
		Action deleteAction = ActionBuilder.action_delete_selected(baseSelector, context, locale);

		// Create and delete go in the first action group and refresh alone in the second.
		return MenuFactory.appendSmallTopMenu(baseSelector, name,
				new Object [] { createAction, deleteAction },
				new Object [] { ActionBuilder.defaultRefreshAction(items) });
	}

	/**
	 * Adds a popup to the selector's pane. It shows only on a popup-trigger release inside the
	 * pane while an item is selected. The menu is built on first use and reused, so actions must
	 * already hold everything it should offer.
	 */
	public static void installPopupMenu(final Selector selector, final Object [] actions) {
		final Component component = selector.getPane();

		component.addMouseListener(new MouseAdapter() {
			JPopupMenu popupMenu;

			public void mouseReleased(MouseEvent e) {
				Point where;
				if (e.isPopupTrigger() && component.contains(where = e.getPoint()) && selector.getSelectedItem() != null) {
					if (popupMenu == null)
						popupMenu = GUIUtils.createPopupMenu(actions);

					popupMenu.show(component, where.x, where.y);
				}
			}
		});
	}

	/**
	 * Tworzy CascadeSelector, w którym selektory master i detail są rozdzielone pionowo.
	 */
	public static CascadeSelector createVerticallySplitCascadeSelector(Selector masterSelector, Selector detailSelector, CascadeSelector.CascadeHandler cascadeHandler) {
		// Only pane layout is overridden; selection cascading stays with CascadeSelector and the
		// given handler.
		return new CascadeSelector(masterSelector, detailSelector, cascadeHandler) {
			protected JComponent createPane(Selector masterSelector, Selector detailSelector) {
				// 0.6 is passed as the split position between master (top) and detail (bottom).
				JSplitPane pane = Utils.createVerticalSplit(masterSelector.getPane(), detailSelector.getPane(), 0.6f);
				pane.setBorder(Borders.empty);
				return pane;
			}
		};
	}

	/**
	 * Łączy selektor z edytorem i umieszcza je obok siebie w poziomym podziale.
	 */
	public static Container createSelectorEditorPane(Selector selector, Editor editor, float splitPosition){
		// The selector and editor are connected before layout, so the editor follows selection as
		// soon as the split is shown.
		Editors.connectSelectorToEditor(editor, selector);

		JSplitPane mainSplit = Utils.createHorizontalSplit(selector.getPane(), editor.getPane(), splitPosition);
      // The preferred size is fixed at 800 by 600 whatever splitPosition is.
      mainSplit.setPreferredSize(new Dimension(800, 600));
		return mainSplit;
	}

	/**
	 * The pool id doubles as the item type for the locale; the delete action works on this
	 * selector's selection.
	 */
	public static Selector createSelectionPane(OmeaEnvironment env, Selector selector, String name, OmeaObjectSetModel items, Action createItemAction) {	
		DefaultActionLocale locale = new DefaultActionLocale( items.getPool().getId() );
		return MenuFactory.appendSmallTopMenu(selector, name,
				new Object [] { createItemAction, ActionBuilder.action_delete_selected(selector, env, locale) },
				new Object [] { ActionBuilder.defaultRefreshAction(items) });
	}
	
	/**
	 * If a separate selector is given, creation is enabled only while it has a selected item (for
	 * example a master whose detail is to be created); with null the action is enabled
	 * unconditionally.
	 */
	public static Selector createSelectionPane(OmeaEnvironment context, Selector selector, String name, OmeaObjectSetModel items, Selector enableCreateItemActionIfSomethingSelected, Function createItemActionImpl) {
		Action createItemAction = ActionBuilder.action_create(selector, createItemActionImpl, new DefaultActionLocale( items.getPool().getId() ));	
		if (enableCreateItemActionIfSomethingSelected != null)
			ActionBuilder.enableWhenItemSelected(enableCreateItemActionIfSomethingSelected, createItemAction);
		else
			createItemAction.setEnabled(true);	// tzn. on enabled
		return createSelectionPane(context, selector, name, items, createItemAction);
	}
	
	/**
	 * Turns the form factory into a create Function through ActionBuilder.create_form, with the
	 * pool id as item type, then follows the same enabling rule as the Function overload.
	 */
	public static Selector createSelectionPane(PalioEnvironment context, Selector selector, String name, OmeaObjectSetModel items, Selector enableCreateItemActionIfSomethingSelected, Factory formFactoryAsCreateItemActionImpl) {
		String itemType = items.getPool().getId();
		return createSelectionPane( context, selector, name, items, enableCreateItemActionIfSomethingSelected, 
			ActionBuilder.create_form(selector, context, itemType, formFactoryAsCreateItemActionImpl, null, null,
				new DefaultActionLocale( itemType )) );
	}

	/**
	 * Builds a menu item that opens the project manager module and shows the history of the
	 * selected object. It is enabled only while something is selected, and a selection that is not
	 * an OmeaObjectId does nothing.
	 */
	public static JMenuItem createShowElementHistoryMenuItem(final Selector selector) {
		Action showElementHistory = new ExtendedAction(
				Language.getText("designer-history.show-object-history"),
				new Property("MenuItemIcon", ResourceManager.getIcon("small/binocular.gif")),
				new Property("SmallIcon", ResourceManager.getIcon("small/binocular.gif"))) {
			public void actionPerformed(ActionEvent e) {
				Object selection = selector.getSelectedItem();
				if (selection instanceof OmeaObjectId) {
					((ProjectManager) ModuleManager.openModule("PROJECT_MANAGER"))
						.showElementHistory((OmeaObjectId)selection);
				}
			}
		};
		ActionBuilder.enableWhenItemSelected(selector, showElementHistory);
		return GUIUtils.createMenuItem(showElementHistory);
	}

	public static TableSelector createTableSelector(OmeaEnvironment context, OmeaObjectSetModel items, ObjectContentModel content, ColumnsConfiguration columns, 
																									OmeaFunctionModel sortBy, boolean autoSelectionEnabled, boolean multipleSelectionEnabled) {
		// Rows are ordered ascending by the sortBy function evaluated over the items.
		SetBasedListModel list = new SetBasedListModel((ObjectSetModel)items, new OmeaToFunctionBridge((ObjectSetModel)items, context.context(), sortBy, false), Comparators.default_ascending);
		CommonTable table = new CommonTable( SwingModels.createSortableTable(list, content, columns), false );
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(content, list);
		ObjectTransferBorder pane = new ObjectTransferBorder( new JScrollPane(table), allTransfers); 
		TableSelector selector = new TableSelector(table, pane, list, (ObjectSetModel)items);

		selector.setAutoSelectionEnabled(autoSelectionEnabled);
		selector.setMultipleSelectionEnabled(multipleSelectionEnabled);
		Messages.showTransferErrors(selector.getPane(), allTransfers);

		// The table menu is built once and returned for every object; it holds only the history
		// item.
		table.addMouseListener(new MenuFactory.TableMenuHandler(selector, list) {
			private JPopupMenu genericElementMenu = null;

			protected JPopupMenu createMenuForObject(Object object) {
				if (genericElementMenu == null) {
					genericElementMenu = new JPopupMenu();
					genericElementMenu.add(GenericComponents.createShowElementHistoryMenuItem(selector));
				}
				return genericElementMenu;
			}
		});
		return selector;
	}

	/**
	 * Builds a table whose content has "id" (the key), whatever slots env.putTableColumns adds for
	 * this pool, and "name". Columns start as id and name. Code is inserted at 1 if present, then
	 * flag at 1, so with both the order is id, flag, code, name.
	 */
	public static TableSelector createPalioTableSelector(PalioEnvironment env, OmeaObjectSetModel items, boolean autoSelectionEnabled, boolean multipleSelectionEnabled) {
		OmeaPool pool = items.getPool();
		OmeaContentModel content = new OmeaContentModel((ObjectSetModel)items, env.context());
		content.add("id", OmeaFunctions.key(pool));
		// The slots added here decide, through the containsSlot checks below, whether code and
		// flag columns appear.
		env.putTableColumns(content, pool.getId());
		content.add("name", OmeaFunctions.attribute(pool, "name"));

		ColumnsConfiguration columns = new ColumnsConfiguration (new ColumnsConfiguration.Column [] {
				new ColumnsConfiguration.Column ("id", "ID"),
				new ColumnsConfiguration.Column ("name", CommonsLanguage.getText("generics.name"))
		});

		if (content.containsSlot("code"))
			columns.insertColumn(1, new ColumnsConfiguration.Column ("code", CommonsLanguage.getText("generics.code")));

		if (content.containsSlot("flag"))
			columns.insertColumn(1, new ColumnsConfiguration.Column ("flag", "[I]" /*so small that we take [I] as a replacement*/));

		// Sorting is by object key, so rows follow id order.
		TableSelector selector = createTableSelector(env, items, content, columns, OmeaFunctions.key(pool), autoSelectionEnabled, multipleSelectionEnabled);
		JTable table = (JTable)selector.getControl();

		// Column 0 is always id: preferred width 40, capped at 80.
		TableColumn column = table.getColumnModel().getColumn(0);
		column.setPreferredWidth(40);
		column.setMaxWidth(80);

		if (content.containsSlot("flag")){
			// Index 1 is the flag column only because flag is inserted last at position 1, so it
			// lands ahead of code.
			column = table.getColumnModel().getColumn(1);
			column.setPreferredWidth(20);
			column.setMaxWidth(20);
		}

		return selector;
	}

	/**
	 * The table always has auto and multiple selection on. The optional style hook runs before the
	 * menu is added, and a null masterSelector leaves the create action always enabled.
	 */
	public static Selector createPalioTableSelectionPane(String name, PalioEnvironment context, OmeaObjectSetModel items, Selector masterSelector, Function selectorStyle, Function createItemActionImpl) {
		TableSelector selector = createPalioTableSelector(context, items, true, true);
		if (selectorStyle != null)
			selectorStyle.invoke(selector);
		return createSelectionPane(context, selector, name, items, masterSelector, createItemActionImpl);
	}

	/**
	 * Form-based variant: the create action opens formFactory with formSetup, and is gated on
	 * masterSelector the same way the Function variant is.
	 */
	public static Selector createPalioTableSelectionPane(PalioEnvironment context, String name, OmeaObjectSetModel items, Factory formFactory, FormSetup formSetup,
														 Selector masterSelector, Function selectorSetup)
	{
		String itemType = items.getPool().getId();
		TableSelector baseSelector = createPalioTableSelector(context, items, true, true);
		if (selectorSetup != null)
			selectorSetup.invoke(baseSelector);
		
		Action createItemAction = ActionBuilder.action_create_form(baseSelector, itemType, context, formFactory, null, formSetup, new DefaultActionLocale(itemType));	
		if (masterSelector != null)
			ActionBuilder.enableWhenItemSelected(masterSelector, createItemAction);
		else
			createItemAction.setEnabled(true);	// tzn. on enabled
		return createSelectionPane(context, baseSelector, name, items, createItemAction);
	}

	/**
	 * Generic table with caller-supplied content and columns; the create form is always enabled,
	 * as there is no master.
	 */
	public static Selector createGenericTableSelectionPane(OmeaEnvironment context, String name, OmeaObjectSetModel items, OmeaContentModel content, ColumnsConfiguration columns, OmeaFunctionModel sortBy, Factory formFactory) {
		String itemType = items.getPool().getId();
		TableSelector baseSelector = createTableSelector(context, items, content, columns, sortBy, true, true);
		Action createItemAction = ActionBuilder.action_create_form(baseSelector, itemType, context, formFactory, new DefaultActionLocale(itemType));
		createItemAction.setEnabled(true);	// tzn. on enabled
		return createSelectionPane(context, baseSelector, name, items, createItemAction);
	}
	
	/**
	 * Same as the form variant, but creation runs the given Function and is always enabled.
	 */
	public static Selector createGenericTableSelectionPane(OmeaEnvironment context, String name, OmeaObjectSetModel items, OmeaContentModel content, ColumnsConfiguration columns, OmeaFunctionModel sortBy, Function createItem) {
		String itemType = items.getPool().getId();
		TableSelector baseSelector = createTableSelector(context, items, content, columns, sortBy, true, true);
		Action createItemAction = ActionBuilder.action_create(baseSelector, createItem, new DefaultActionLocale(itemType));
		createItemAction.setEnabled(true);	// tzn. on enabled
		return createSelectionPane(context, baseSelector, name, items, createItemAction);
	}
}
