/*
 * Builds, per environment, the shared models, renderers and module wrappers that the designer GUI
 * reads from the "pages", "objects", "types" and "tasks" pools. Each accessor creates its object
 * on its first call, keeps it in a field and returns that same instance afterwards; none of them
 * is synchronized. The renderers are built from content models that every module contributes, and
 * createDefaultContent and putTableColumns choose which display slots (icon, flag, title, info,
 * hint, code) a pool gets from its id and attributes. createTypeSelector wires the cached type
 * tree into a selector with a context menu and create, edit and delete actions, whose forms come
 * from createTypeForm.
 */
package solvitix.project;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.modules.projects.DesignerHistory;
import solvitix.modules.projects.Patches;
import solvitix.modules.tasks.Tasks;
import solvitix.types.DesignerUserRoles;
import solvitix.types.DesignerUsers;
import solvitix.types.Globals;
import solvitix.types.Media;
import solvitix.types.Pages;
import solvitix.types.Privs;
import solvitix.types.Roles;
import solvitix.types.TaskGroups;
import solvitix.types.Types;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.session.OmeaEnvironment;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.services.designer.PalioMetaData;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.gui.Comparators;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.functions.PathFunction;
import torn.omea.gui.models.AccessedSetModel;
import torn.omea.gui.models.AccessedSetModel2;
import torn.omea.gui.models.AffinityFeature;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.models.SetBasedTreeModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.UniqueIndex;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.util.ResourceManager;

public class PalioEnvironment extends OmeaEnvironment
{
	/**
	 * The metadata is always the PalioMetaData singleton; the session passed here is the one that
	 * types(), patches() and history() later cast back to Session.
	 */
	public PalioEnvironment( String service, Session session)
	{
		super( PalioMetaData.getInstance(), service, session);
	}

	private OmeaToObjectFunctionConverter allPagesConverter =
		null;

	/**
	 * Converts ids from the "pages" pool into objects. It is bound to context() on the first call,
	 * and pageBodies() reuses it.
	 */
	private OmeaToObjectFunctionConverter allPagesConverter()
	{
		if ( allPagesConverter == null)
		{
			allPagesConverter = Functions.converter(
				all( "pages"), context());
		}

		return allPagesConverter;
	}

	private OmeaToObjectFunctionConverter allObjectsConverter =
		null;

	/**
	 * Same lazy converter for the "objects" pool; codeToObject() reads the "code" attribute
	 * through it.
	 */
	public OmeaToObjectFunctionConverter allObjectsConverter()
	{
		if ( allObjectsConverter == null)
		{
			allObjectsConverter = Functions.converter(
				all( "objects"), context());
		}

		return allObjectsConverter;
	}

	private ObjectTreeModel typeTree = null;

	/**
	 * Tree of every type: the "parent" path places each node under its parent, the "name"
	 * attribute gives its label, and Comparators.comparable orders siblings. createTypeSelector
	 * shows this tree.
	 */
	public ObjectTreeModel typeTree()
	{
		if ( typeTree == null)
		{
			OmeaObjectSetModel items = all( "types");

			typeTree = new SetBasedTreeModel(
				items, new OmeaToFunctionBridge(
					items, context(), OmeaFunctions.path(
						pool( "types"), "parent"), false),
				new OmeaToFunctionBridge(
					items, context(), OmeaFunctions.attribute(
						pool( "types"), "name"), false),
					Comparators.comparable);
		}

		return typeTree;
	}

	private ObjectSetModel<OmeaObjectId> pageBodies = null;

	/**
	 * Set of objects that some page references through its "body" slot. putTableColumns uses it to
	 * flag objects that serve as page bodies. The raw casts only reconcile the generic types of
	 * the models.
	 */
	public ObjectSetModel pageBodies()
	{
		if ( pageBodies == null)
		{
			pageBodies = ( ObjectSetModel) new AccessedSetModel( ( ObjectSetModel) all( "pages"),
				allPagesConverter().reference( "body"));
		}

		return pageBodies;
	}

	private UniqueIndex<OmeaObjectId, Object> codeToObject = null;
	/**
	 * Index from an object's "code" attribute to its id, built over all "objects" with the cached
	 * converter.
	 */
	public UniqueIndex<OmeaObjectId, Object> codeToObject()
	{
		if ( codeToObject == null)
		{
			codeToObject = new UniqueIndex<>(( ObjectSetModel) all( "objects"),
				allObjectsConverter().attribute( "code"));
		}

		return codeToObject;
	}

	private OmeaObjectSetModel taskObjects = null;

	/**
	 * Set of objects referenced by the "object" slot of tasks; it drives the task flag in
	 * putTableColumns.
	 */
	public OmeaObjectSetModel taskObjects()
	{
		if ( taskObjects == null)
		{
			taskObjects = new AccessedSetModel2( all( "tasks"),
				"object");
		}

		return taskObjects;
	}

	/**
	 * Content models for tree rendering. This array differs from getContentsForList only in its
	 * first entry, the tree variant of the types content. Plain "objects" get default content,
	 * built last.
	 */
	private ObjectContentModel[] getContentsForTree()
	{
		return(
			new ObjectContentModel[]
			{
				types().getContentForTree(),
				pages().getContent(),
				roles().getContent(),
				media().getContent(),
				privs().getContent(),
				tasks().getContent(),
				patches().getContent(),
				designerUsers().getContent(),
				createDefaultContent( all( "objects"), false)
			}
		);
	}

	private ObjectContentModel[] getContentsForList()
	{
		return(
			new ObjectContentModel[]
			{
				types().getContentForList(),
				pages().getContent(),
				roles().getContent(),
				media().getContent(),
				privs().getContent(),
				tasks().getContent(),
				patches().getContent(),
				designerUsers().getContent(),
				createDefaultContent( all( "objects"), false)
			}
		);

	}

	private TreeCellRenderer treeCellRenderer = null;

	/**
	 * The renderer is built from getContentsForTree on the first call only. Module contents are
	 * read once and then kept for the life of this environment.
	 */
	public TreeCellRenderer treeCellRenderer()
	{
		if ( treeCellRenderer == null)
		{
			treeCellRenderer = SwingModels.createTreeRenderer(
				getContentsForTree());
		}

		return treeCellRenderer;
	}

	private ListCellRenderer listCellRenderer = null;

	public ListCellRenderer listCellRenderer()
	{
		if ( listCellRenderer == null)
		{
			listCellRenderer = SwingModels.createListRenderer(
				getContentsForList());
		}

		return listCellRenderer;
	}

	private TableCellRenderer tableCellRenderer = null;

	public TableCellRenderer tableCellRenderer()
	{
		if ( tableCellRenderer == null)
		{
			// The table renderer reuses the list contents, so tables show types the same way lists
			// do.
			tableCellRenderer = SwingModels.createTableRenderer(
				getContentsForList());
		}

		return tableCellRenderer;
	}

	/**
	 * Static icon functions return the same icon for any object. They are loaded once, when the
	 * class initializes, and shared by every environment.
	 */
	public static final ObjectFunctionModel<Object,Icon>
		icon_objects = Functions.fixed(
			ResourceManager.getIcon( "cool/objects.gif")),
		icon_folder = Functions.fixed(
			ResourceManager.getIcon( "small/folder.gif")),
		icon_folder_teal = Functions.fixed(
			ResourceManager.getIcon( "small/folder-teal.gif")),
		icon_task = Functions.fixed(
			ResourceManager.getIcon( "cool/tasks.gif")),
		icon_key = Functions.fixed(
			ResourceManager.getIcon( "cool/key.gif"));

	/**
	 * icon_empty yields a null Icon and serves as the "no icon" branch of the choice functions
	 * below.
	 */
	private static final ObjectFunctionModel<Object,Icon>
		icon_page = Functions.fixed(
			ResourceManager.getIcon( "cool/page.gif")),
		icon_empty = new FixedFunction( null,
			Spaces.javaClass( Icon.class));

	/**
	 * The checks are independent ifs, not else-ifs, so one pool can collect several slots. For
	 * example, "privs" gets icon_key, and it also gets a "code" column if its pool has a code
	 * attribute.
	 */
	public void putTableColumns( OmeaContentModel content, String type)
	{
		if ( type.equals( "types"))
		{
			content.add( "icon", icon_folder);
		}

		if ( type.equals( "objects"))
		{
			content.add( "icon", icon_objects);

			// Flag selection: the page icon if the object is in pageBodies(), else the task icon
			// if it is in taskObjects(), else empty. An object that is both a page body and a task
			// object shows the page icon.
			content.add( "flag", new ChoiceFunction(
				new AffinityFeature( pageBodies()), icon_page,
				new ChoiceFunction(
					new AffinityFeature( taskObjects()),
						icon_task, icon_empty)));
		}

		if ( type.equals( "pages"))
		{
			// "isProtected" has to be added before the icon, because the icon's choice reads that
			// slot back through extractSlot.
			content.add( "isProtected",
				OmeaFunctions.attribute(
					context().getMetaData().getPool( "pages"),
					"protected"));

			content.add( "icon", new ChoiceFunction(
				content.extractSlot( "isProtected"),
					icon_key, icon_empty));
		}


		if ( type.equals( "privs"))
		{
			content.add( "icon", icon_key);
		}

		// pool(type) is looked up for every type, so type must name a pool known to this
		// environment.
		if ( pool( type).isAttribute( "code"))
		{
			content.add( "code", OmeaFunctions.attribute( pool( type), "code"));
		}
	}


	/**
	 * The pool is taken from the item set's space, so items must live in an OmeaPoolSpace or the
	 * cast fails.
	 */
	public OmeaContentModel createDefaultContent(
		ObjectSetModel<OmeaObjectId> items, boolean useForTree)
	{
		OmeaContentModel content = new OmeaContentModel(
			items, context());

		OmeaPool pool = (( OmeaPoolSpace) items.getSpace()).getPool();
		String type = pool.getId();

		putTableColumns( content, type);

		// For types, tree rows show only their own name and code, since the tree already shows the
		// ancestors. List rows show the whole parent path through createTypePath, so nested types
		// with equal names can still be told apart.
		if ( pool.getId().equals( "types"))
		{
			content.add( "title", useForTree?
				OmeaFunctions.attribute( pool, "name"):
				createTypePath( OmeaFunctions.self( pool), "name"));

			content.add( "info", useForTree?
				OmeaFunctions.attribute( pool, "code"):
				createTypePath( OmeaFunctions.self( pool), "code"));
		}
		else if ( pool.isAttribute( "code"))
		{
			content.add( "title", OmeaFunctions.attribute( pool, "code"));
			content.add( "info", OmeaFunctions.attribute( pool, "name"));
		}
		else if ( pool.getId().equals( "mime types"))
		{
			content.add( "title", OmeaFunctions.attribute( pool, "name"));
			content.add( "info", OmeaFunctions.attribute( pool, "value"));
		}
		else
		{
			content.add( "title", OmeaFunctions.attribute( pool, "name"));
		}

		if ( pool.isAttribute( "description"))
		{
			content.add( "hint", OmeaFunctions.attribute( pool, "description"));
		}

		return content;
	}

	/**
	 * Builds a PathFunction over the type pool reached from source, from the "parent" reference
	 * and the slotName attribute of each type. createDefaultContent uses it for the list titles
	 * and infos of types.
	 */
	public static OmeaFunctionModel createTypePath( OmeaIdFunction source, String slotName)
	{
		OmeaIdFunction typeSelf = OmeaFunctions.self(
			source.getResultPool());

		return new PathFunction( source, OmeaFunctions.reference(
			"parent", typeSelf), OmeaFunctions.attribute( slotName, typeSelf));
	}

	public Selector createTypeSelector()
	{
		// The same "types" set feeds the tree selector and the refresh action, so a refresh
		// reloads exactly what the selector shows.
		final OmeaObjectSetModel selectableObjects = all( "types");

		final TreeSelector baseSelector =
			GenericComponents.createDefaultTreeSelector(
				this, selectableObjects, typeTree(),
					null, false);

		baseSelector.getControl().addMouseListener(
			new MenuFactory.TreeMenuHandler( baseSelector)
			{
				private JPopupMenu genericElementMenu =
					null;

				// The popup is built on the first request and then reused for every object. Its
				// only item, element history, works from the selector itself, not from the object
				// argument.
				@Override
				protected JPopupMenu createMenuForObject(
					final Object object)
				{
					if ( genericElementMenu == null)
					{
						genericElementMenu = new JPopupMenu();

						genericElementMenu.add(
							GenericComponents.createShowElementHistoryMenuItem(
								baseSelector));
					}

					return genericElementMenu;
				}
			});

		DefaultActionLocale locale = new
			DefaultActionLocale( "types");

		// The factory calls createTypeForm by name, so renaming that method breaks the create and
		// edit actions without a compile error.
		Factory formFactory = Dynamic.factory(
			new MethodInvocation( this, "createTypeForm"));

		Action deleteAction = ActionBuilder.action_delete_selected(
			baseSelector, this, locale);

		// Create and edit share one form factory and locale; the pool name "types" tells the
		// actions where records are created and edited.
		Action createAction = ActionBuilder.action_create_form(
			baseSelector, "types", this, formFactory, locale), editAction =
		ActionBuilder.action_edit_form(
			baseSelector, "types", this, formFactory, locale);

		// The top menu shows create, delete and edit, followed separately by a refresh of the
		// selectable types.
		return MenuFactory.appendSmallTopMenu( baseSelector,
			Language.getText( "types.title"),
			new Object[] { createAction, deleteAction, editAction},
			new Object[] { ActionBuilder.defaultRefreshAction( selectableObjects)});
	}

	/**
	 * Form for a single type: name, code, description and a parent chosen from "types". The field
	 * keys match the pool attributes that the create and edit actions fill.
	 */
	public Form createTypeForm()
	{
		StandardForm form = new StandardForm();

		form.addBevelSeparator();

		form.addStringField( "name", CommonsLanguage.getText(
			"generics.name"), 2);

		form.addStringField( "code", CommonsLanguage.getText(
			"generics.code"), 2);

		form.addTextAreaField( "description",
			CommonsLanguage.getText( "generics.description"), 6,
			1152);

		form.addBevelSeparator();

		Shared.addChoiceField(  this, form, "parent",
			Language.getText( "types.parentType"), "types", false);

		form.addBevelSeparator();

		// A 4-pixel empty border on the left and right keeps fields off the pane's edges.
		form.getPane().setBorder( new EmptyBorder( 0, 4, 0, 4));
		form.addFieldValidator( "code", FieldValidators.notNull()); // code not null
		form.addFieldValidator( "name", FieldValidators.notNull()); // name not null
		form.addFieldValidator( "name", FieldValidators.maxChars( 100)); // name has maximum 100 characters
		form.addFieldValidator( "code", FieldValidators.maxChars( 256)); // code has maximum 256 characters
		form.addFieldValidator( "description", FieldValidators.maxChars( 1000)); // description has maximum 1000 characters

		return form;
	}

	/**
	 * Module wrappers follow the same lazy pattern. Most take this environment, while types,
	 * patches and history take the session cast to Session.
	 */
	private Pages pages = null;
	public Pages pages()
	{
		if ( pages == null) pages =
			new Pages( this);

		return pages;
	}

	private Media media = null;
	public Media media()
	{
		if ( media == null) media =
			new Media( this);

		return media;
	}

	private Types types = null;
	public Types types()
	{
		// getContentsForTree and getContentsForList call types(), so the first renderer request
		// creates this wrapper if it does not exist yet.
		if ( types == null) types =
			new Types( ( Session) session);

		return types;
	}

	private TaskGroups taskGroups = null;
	public TaskGroups taskGroups()
	{
		if ( taskGroups == null) taskGroups =
			new TaskGroups( this);

		return taskGroups;
	}

	private Tasks tasks = null;
	public Tasks tasks()
	{
		if ( tasks == null) tasks =
			new Tasks( this);

		return tasks;
	}

	private Privs privs = null;
	public Privs privs()
	{
		if ( privs == null) privs =
			new Privs( this);

		return privs;
	}

	private Roles roles = null;
	public Roles roles()
	{
		if ( roles == null) roles =
			new Roles( this);

		return roles;
	}

	private Globals globals = null;
	public Globals globals()
	{
		if ( globals == null) globals =
			new Globals( this);

		return globals;
	}

	private Patches patches = null;
	public Patches patches()
	{
		if ( patches == null) patches =
			new Patches( ( Session) session);

		return patches;
	}

	private DesignerUsers designerUsers = null;
	public DesignerUsers designerUsers()
	{
		if ( designerUsers == null) designerUsers =
			new DesignerUsers( this);

		return designerUsers;
	}

	private DesignerUserRoles designerRoles = null;
	public DesignerUserRoles designerRoles()
	{
		if ( designerRoles == null) designerRoles =
			new DesignerUserRoles( this);

		return designerRoles;
	}

	private DesignerHistory history = null;
	public DesignerHistory history()
	{
		if ( history == null) history =
			new DesignerHistory( ( Session) session);

		return history;
	}
}
