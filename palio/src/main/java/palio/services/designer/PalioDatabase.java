/*
 * Maps the pools declared by PalioMetaData onto database tables reached through the given SQL
 * connector. The constructor registers one SQLTable per pool and binds each attribute or reference
 * name to a column. Calls given only a name use that name for the column. Pools built with
 * addSimpleTable use the name passed as their first argument. Pair pools and the globals pool have
 * their tables created from the pool directly so they can be given a composite or string identity.
 * Pool names used here match those created in PalioMetaData.
 */
package palio.services.designer;

import palio.connectors.SQLConnector;
import palio.services.SQLConnectorDatabase;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.sql.SQLTable;

public class PalioDatabase extends SQLConnectorDatabase {
	
	
	
	public PalioDatabase(SQLConnector connector) {
		// The shared metadata singleton is passed up so that the pool names used below resolve
		// against it.
		super(PalioMetaData.getInstance(), connector);
		
		SQLTable types = addSimpleTable("types", "P_TREE_TYPES");
		types.generic("name");
		types.generic("description");
		types.generic("code");
		types.mapReference("parent", "parent_id");
		
		SQLTable pages = addSimpleTable("pages", "P_PAGES");
		pages.generic("name");
		pages.generic("code");
		pages.mapReference("type", "p_tree_type_id");
		pages.mapReference("body", "p_object_id_body");
		pages.mapReference("header", "p_object_id_header");
		pages.mapReference("mimeType", "p_mime_type_id");
		pages.generic("protected", "IS_PROTECTED");
		pages.generic("noChecksum", "NO_CHECKSUM");
		pages.generic("binary", "IS_BINARY");
		
		
		// The object and its tag share table P_OBJECTS and column ID: the object's "tag" reference
		// and the tag's "master" reference both map to ID, so an object and its tag content carry
		// the same key.
		SQLTable objects = addSimpleTable("objects", "P_OBJECTS");
		objects.generic("name");
		objects.generic("code");
		objects.generic("description");
		objects.generic("compression");
		objects.mapReference("type", "P_TREE_TYPE_ID");
		objects.mapPhantom("tag", "ID");
		
		// Only the tag column is read as large text through this second table over P_OBJECTS.
		SQLTable objectTags = addSimpleTable("object tags", "P_OBJECTS");
		objectTags.largeText("content", "tag");
		objectTags.mapPhantom("master", "ID");
		
		SQLTable stickyNotes = addSimpleTable("sticky notes", "p_sticky_notes");
		stickyNotes.generic("text", "note_text");
		stickyNotes.generic("position", "note_position");
		stickyNotes.generic("color", "note_color");
		stickyNotes.mapReference("object", "p_object_id");
		
		SQLTable mimeTypes = addSimpleTable("mime types", "p_mime_types");
		mimeTypes.generic("name");
		mimeTypes.generic("value");
		
		SQLTable media = addSimpleTable("media", "p_media");
		media.generic("name");
		media.generic("code");
		media.generic("fileName", "file_name");
		media.generic("description");
		media.timestamp("lastUpdated", "LAST_UPDATED");
		media.generic("docSize", "DOC_SIZE");
		media.mapReference("type", "P_TREE_TYPE_ID");
		media.mapReference("mimeType", "p_mime_type_id");
		// As with objects, "content" maps to ID, pairing each media row with its byte content
		// stored in the same p_media row.
		media.mapPhantom("content", "ID");
		
		SQLTable mediaContents = addSimpleTable("media contents", "p_media");
		// The binary content column is mapped through largeBytes.
		mediaContents.largeBytes("content", "content");
		mediaContents.mapPhantom("master", "ID");
		
		SQLTable privs = addSimpleTable("privs", "p_privs");
		privs.generic("name");
		privs.generic("description");
		
		// Pair pools get no single-key table from addSimpleTable, so the table is built from the
		// pool, registered, and keyed by the pair of foreign key columns.
		SQLTable pagesPrivs = new SQLTable(metadata.getPool("pages privs"), "p_pages_privs");
		addTable(pagesPrivs);
		pagesPrivs.mapPairIdentity("page", "p_page_id", "priv", "p_priv_id");
		
		SQLTable roles = addSimpleTable("roles", "p_roles");
		roles.generic("name");
		roles.generic("displayName", "display_name");
		roles.generic("description");
		
		SQLTable privsRoles = new SQLTable(metadata.getPool("privs roles"), "p_privs_roles");
		addTable(privsRoles);
		privsRoles.mapPairIdentity("priv", "p_priv_id", "role", "p_role_id");
		
		SQLTable tasksGroups = addSimpleTable("tasks-groups", "P_TASK_GROUPS");
		tasksGroups.generic("description");
		tasksGroups.generic("name");
		
		SQLTable tasks = addSimpleTable("tasks", "P_TASKS");
		tasks.generic("name");
		tasks.generic("active");
		tasks.generic("period");
		tasks.generic("description");
		tasks.mapReference("object", "object_id");
		tasks.mapReference("group", "group_id");
		tasks.timestamp("startDate", "start_date");
		
		SQLTable globals = new SQLTable(metadata.getPool("globals"), "P_GLOBAL_PARAMS");
		addTable(globals);
		// Globals are keyed by their name column, not a numeric id; the identity handler comes
		// from the pool's key class, which PalioMetaData declares as String.
		globals.mapSimpleIdentity("name", handler_generic(((SimplePool)metadata.getPool("globals")).getKeyClass()));
		globals.generic("value");
		globals.generic("default_value");
		globals.generic("description");
		
		SQLTable patches = addSimpleTable("patches", "DS_PATCHES");
		patches.generic("name");
		patches.generic("description");
		patches.mapReference("parent", "parent_id");
		patches.timestamp("startDate", "start_date");
		patches.timestamp("endDate", "end_date");
		
		SQLTable designerUsers = addSimpleTable("designer-users", "DS_USERS");
		designerUsers.generic("login");
		// createDate is mapped with date, while the other date attributes in this class use
		// timestamp.
		designerUsers.date("createDate", "create_date");
		designerUsers.generic("firstName", "first_name");
		designerUsers.generic("lastName", "last_name");
		designerUsers.generic("description");
		designerUsers.generic("locked");
		
		SQLTable designerRoles = addSimpleTable("designer-roles", "DS_ROLES");
		designerRoles.mapReference("user", "ds_user_id");
		designerRoles.generic("systemId", "system_id");
		
		SQLTable designerUsersTypes = new SQLTable(metadata.getPool("designer-users-types"), "DS_USERS_TYPES");
		addTable(designerUsersTypes);
		// Links designer users to tree types through DS_USERS_TYPES, one row per user and type
		// pair.
		designerUsersTypes.mapPairIdentity("user", "DS_USER_ID", "type", "P_TREE_TYPE_ID");
		
		SQLTable designerHistory = addSimpleTable("designer-history", "DS_HISTORY");
		designerHistory.generic("objectPool", "object_pool");
		designerHistory.generic("objectID", "object_id");
		designerHistory.generic("operationType", "OPERATION_TYPE");
		designerHistory.timestamp("operationDate", "OPERATION_DATE");
		designerHistory.mapReference("patch", "PATCH_ID");
		designerHistory.mapReference("user", "USER_ID");
		
	}
}
