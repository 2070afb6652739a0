/*
 * Declares the designer's object model as pools of keyed objects with attributes and references
 * between them, built once into a singleton shared through getInstance. The private constructor
 * creates the pools in a fixed order because later pools look up earlier ones by name through
 * getPool. For example, pages refer to objects and mime types, and tasks refer to objects. Most
 * pools are keyed by Long. The globals pool is keyed by its String name. Static accessors return
 * the designer environment pools cast to their concrete pool classes. PalioDatabase maps these
 * pools onto tables.
 */
package palio.services.designer;

import java.math.BigInteger;
import java.util.Date;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.meta.StandardContextMetaData;

public class PalioMetaData extends StandardContextMetaData {
	
	
	
	static final long serialVersionUID = -3238086100140334444L;
	
	
	
	/**
	 * Created eagerly when the class loads, so every getInstance call returns this one object.
	 */
	private static final ContextMetaData instance = new PalioMetaData();
	
	
	
	public static ContextMetaData getInstance() {
		return instance;
	}

	
	
	/**
	 * Order matters: "types" must exist before createPalioPool adds a type reference, "mime types"
	 * before pages and media, "objects" before pages and tasks, and "privs" (made in createPages)
	 * before createRoles.
	 */
	private PalioMetaData() {
		super("palio.designer");
		
		createTypes();
		createDictionary("mime types", Long.class);
		createObjects();
		createPages();
		createRoles();
		createMedia();
		createTasks();
		createGlobals();
		createDesignerEnvironment();
	}
	
	
	
	private void createTypes() {
		StandardPool types = createSimplePool("types", Long.class);
		types.addParentReference();
		types.addAttribute("name", String.class);
		types.addAttribute("code", String.class);
		types.addAttribute("description", String.class);
	}
	
	
	/**
	 * Builds a Long-keyed pool that always has a name attribute and, by flag, a reference to
	 * "types", a description and a code. Its factory fills defaults on new objects: name is set to
	 * defaultName unless that is null, and code to "NEW_ELEMENT" when code is true. Example:
	 * createMedia passes a null name with code true, so new media start with code "NEW_ELEMENT"
	 * and no preset name.
	 */
	private StandardPool createPalioPool(String name, final String defaultName, boolean type, boolean description, final boolean code) {
		final SimplePool pool = createSimplePool(name, Long.class, new OmeaObjectFactory() {

			// The created flag is passed on unchanged to the standard cube factory, and the
			// defaults are applied on every call whatever its value.
			public OmeaObject createObject(OmeaObjectId uid, boolean created) throws OmeaException {
				OmeaObject result = StandardPool.cubeFactory.createObject(uid, created);
				
				if (defaultName != null)
					result.setAttribute("name", defaultName);
				
				if (code)
					result.setAttribute("code", "NEW_ELEMENT");
				
				return result;
			}

			public void signObject(OmeaObject object) {
				StandardPool.cubeFactory.signObject(object);
			}
			
		});
		pool.addAttribute("name", String.class);
		
		if (type)
			pool.addReference("type", (StandardPool)getPool("types"));
		
		if (description)
			pool.addAttribute("description", String.class);
		
		if (code)
			pool.addAttribute("code", String.class);
		
		return pool;
	}
	
	
	private void createObjects() {
		StandardPool objects = createPalioPool("objects", "Nowy obiekt", true, true, true);
		
		
		// Tag content is kept in its own pool, and the object and its tag reference each other;
		// PalioDatabase gives both the same key.
		StandardPool tags = createSimplePool("object tags", Long.class);
		objects.addReference("tag", tags, true);
		objects.addAttribute("compression", Boolean.class);
		
		tags.addAttribute("content", String.class);
		tags.addReference("master", objects, true);
		
		
		SimplePool stickyNotes = createSimplePool("sticky notes", Long.class);
		stickyNotes.addAttribute("text", String.class);
		stickyNotes.addAttribute("position", Integer.class);
		stickyNotes.addAttribute("color", String.class);
		
		stickyNotes.addReference("object", objects);
	}
	
	
	private void createPages() {
		StandardPool pages = createPalioPool("pages", "Nowa strona", true, true, true);
		
		pages.addReference("header", (StandardPool)getPool("objects"));
		pages.addReference("body", (StandardPool)getPool("objects"));
		pages.addReference("mimeType", (StandardPool)getPool("mime types"));
		
		pages.addAttribute("protected", Boolean.class);
		pages.addAttribute("noChecksum", Boolean.class);
		pages.addAttribute("binary", Boolean.class);
		
		StandardPool privs = createSimplePool("privs", Long.class);
		privs.addAttribute("name", String.class);
		privs.addAttribute("description", String.class);
		
		createPairPool("pages privs", pages, privs, "page", "priv");
	}
	
	
	private void createRoles() {
		StandardPool roles = createSimplePool("roles", Long.class);
		roles.addAttribute("name", String.class);
		roles.addAttribute("displayName", String.class);
		roles.addAttribute("description", String.class);
		
		// Depends on "privs" having been created by createPages.
		createPairPool("privs roles", getPool("privs"), roles, "priv", "role");
	}
	
	
	private void createMedia() {
		StandardPool media = createPalioPool("media", null, true, true, true);
		
		// Media content bytes sit in a separate pool tied to its media entry in both directions,
		// as object tags are.
		StandardPool content = createSimplePool("media contents", Long.class);
		content.addAttribute("content", byte[].class);
		content.addReference("master", media, true);
		
		media.addAttribute("fileName", String.class);
		media.addAttribute("lastUpdated", Date.class);
		media.addAttribute("docSize", BigInteger.class);
		media.addReference("mimeType", (StandardPool)getPool("mime types"));
		media.addReference("content", content, true);
	}
	
	
	private void createTasks() {
		StandardPool groups = createPalioPool("tasks-groups", "Nowa grupa", false, true, false);
		groups.addAttribute("name", String.class);
		
		
		// Tasks have no type reference and no code, so the factory sets only their default name.
		StandardPool tasks = createPalioPool("tasks", "Nowe zadanie", false, true, false);
		tasks.addAttribute("active", Boolean.class);
		tasks.addAttribute("startDate", Date.class);
		tasks.addReference("object", (StandardPool)getPool("objects"));
		
		tasks.addReference("group", (StandardPool)getPool("tasks-groups"));
		
		// The period is held as a BigInteger; the objects a task refers to come from the "objects"
		// pool.
		tasks.addAttribute("period", BigInteger.class);
	}
	
	
	private void createGlobals() {
		// Keyed by the global's name itself, which is why no name attribute is added and
		// PalioDatabase maps the name column as the identity.
		SimplePool pool = createSimplePool("globals", String.class);
		
		pool.addAttribute("value", String.class);
		pool.addAttribute("default_value", String.class);
		pool.addAttribute("description", String.class);
	}
	
	
	private void createDesignerEnvironment() {
		SimplePool patches = createSimplePool("patches", Long.class);
		// The parent reference lets patches form a tree, as types do.
		patches.addParentReference();
		patches.addAttribute("name", String.class);
		patches.addAttribute("description", String.class);
		patches.addAttribute("startDate", Date.class);
		patches.addAttribute("endDate", Date.class);
		
		StandardPool users = createSimplePool("designer-users", Long.class);
		users.addAttribute("login", String.class);
		users.addAttribute("createDate", Date.class);
		users.addAttribute("firstName", String.class);
		users.addAttribute("lastName", String.class);
		users.addAttribute("description", String.class);
		users.addAttribute("locked", Boolean.class);
		
		StandardPool roles = createSimplePool("designer-roles", Long.class);
		roles.addReference("user", users);
		roles.addAttribute("systemId", String.class);
		
		// Many-to-many link between designer users and tree types, using the "types" pool made by
		// createTypes.
		createPairPool("designer-users-types", users, getPool("types"), "user", "type");
		
		StandardPool history = createSimplePool("designer-history", Long.class);
		history.addAttribute("objectPool", String.class);
		history.addAttribute("objectID", String.class);
		history.addAttribute("operationType", String.class);
		history.addAttribute("operationDate", Date.class);
		history.addReference("patch", patches);
		history.addReference("user", users);
		
	}
	
	
	/**
	 * Each accessor looks its pool up by name on the singleton and casts it; the pools for these
	 * simple accessors are created with createSimplePool.
	 */
	public static SimplePool patches() {
		return (SimplePool)instance.getPool("patches");
	}
	
	
	public static SimplePool designerUsers() {
		return (SimplePool)instance.getPool("designer-users");
	}
	
	
	public static SimplePool designerRoles() {
		return (SimplePool)instance.getPool("designer-roles");
	}
	
	
	public static PairPool designerUsersTypes() {
		return (PairPool)instance.getPool("designer-users-types");
	}
	
	
	public static SimplePool designerHistory() {
		return (SimplePool)instance.getPool("designer-history");
	}
	

}
