/*
 * Maps rows of the P_* tables into pelement objects (pages, objects, media, privileges, roles,
 * regions, users, sessions) and writes changes back, using the read, readLine, write and
 * getSequence helpers and the instance and nameForLog fields inherited from SQLConnector. Lookups
 * by ID or name build one object from one row and throw PalioException with a Messages label and
 * the key when no row matches. The exception is getSession, which returns null. The getAllPages
 * and getAllRoles loaders read the main table into a map keyed by ID, then attach link-table rows
 * to the mapped objects. Session SQL gets optional HTTP header columns from instance, and the same
 * header map order is used on read and write.
 */
package palio.connectors;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import palio.Constants;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.Utils;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

abstract class SQLPalioConnector extends SQLConnector implements PalioConnectable, Constants
{
	/**
	 * Passes the URL and properties to SQLConnector unchanged.
	 */
	public SQLPalioConnector(String url, Properties props)
	{
		super(url, props);
	}

	/**
	 * Zwraca pierwszy wiersz zapytania z parametrami lub null, gdy brak wyników.
	 */
	private Object[] readFirstRow(String query, Object[] params) throws PalioException
	{
		// Reads every matching row and keeps only the first, so a name that matches several rows
		// yields whichever row read returns first; null tells the by-name lookups that nothing
		// matched.
		LinkedList rows = read(query, params);
		return rows.isEmpty() ? null : (Object[])rows.getFirst();
	}

	public PTreeType getTreeType(Long pTreeTypeID) throws PalioException
	{
		Object[] line = readLine("select PARENT_ID, NAME, CODE from P_TREE_TYPES where id="+pTreeTypeID);
		if(line!=null)
			return new PTreeType(instance, pTreeTypeID, (Long)line[0], (String)line[1], (String)line[2]);
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoTreeType"), pTreeTypeID);
		
	}

	public Collection getAllPages() throws PalioException 
	{
		// Loads every page in two passes: first one PPage per P_PAGES row, then privilege links
		// from P_PAGES_PRIVS attached to those pages.
		List query = read("select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY," +
		" NAME, CODE, IS_PROTECTED, IS_NO_REFRESH, IS_BINARY, NO_CHECKSUM" +
		" from P_PAGES");

		// Keyed by page ID so the second pass can find each link's page without another query.
		HashMap map = new HashMap(query.size());
		LinkedList accessPrivs = new LinkedList();
		Object[] line;
		Long pageID;
		
		for(Iterator i = query.iterator(); i.hasNext(); )
		{
			line = (Object[])i.next();
			pageID = (Long)line[0];
			// Columns 1 to 4 are the tree type, mime type, header object and body object IDs; the
			// four flag columns 7 to 10 are strings converted with Utils.getBoolean.
			map.put(
					pageID, 
					new PPage(
							instance,
							pageID,
							(Long)line[1], (Long)line[2], (Long)line[3], (Long)line[4],
							null, null, null,
							LONG_ZERO, (String)line[5], (String)line[6], 
							Utils.getBoolean((String)line[7]), Utils.getBoolean((String)line[8]),
							Utils.getBoolean((String)line[9]), Utils.getBoolean((String)line[10]),
							accessPrivs));
		}
		
		query.clear();
		
		// Each link row is (page ID, privilege ID); a link naming a page ID absent from the first
		// result aborts the whole load with an exception instead of being skipped.
		query = read("select P_PAGE_ID, P_PRIV_ID from P_PAGES_PRIVS");
		for(Iterator i = query.iterator(); i.hasNext(); )
		{
			line = (Object[])i.next();
			PPage page = (PPage)map.get(line[0]);
			if(page!=null)
				page.addAccessPriv((Long)line[1]);
			else
				throw new PalioException(nameForLog+' '+"Niesp\u00f3jno\u015b\u0107 stron i przywileji");
		}
		
		query.clear();
		
		// Returns the map's values view rather than a separate list.
		return map.values();
	
	}

	public PPage getPage(Long pPageID) throws PalioException
	{
		// Same columns as getAllPages minus ID, so every index is one lower, e.g. the tree type is
		// line[0] here and line[1] there.
		Object[] line = readLine("select P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY," +
		" NAME, CODE, IS_PROTECTED, IS_NO_REFRESH, IS_BINARY, NO_CHECKSUM" +
		" from P_PAGES where id="+pPageID);
		if(line!=null)
		{
			// Privileges are fetched only after the page row exists, and the rows are handed to
			// PPage as read returns them.
			LinkedList privs = read("select P_PRIV_ID from P_PAGES_PRIVS where P_PAGE_ID="+pPageID);

			return new PPage(
					instance,
					pPageID,
					(Long)line[0], (Long)line[1], (Long)line[2], (Long)line[3],
					null, null, null,
					LONG_ZERO, (String)line[4], (String)line[5], 
					Utils.getBoolean((String)line[6]), Utils.getBoolean((String)line[7]),
					Utils.getBoolean((String)line[8]), Utils.getBoolean((String)line[9]),
					privs);
		}
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoPage"), pPageID);
		
	}

	public Collection getAllObjects() throws PalioException 
	{
		// COMPRESSION is selected before CODE, so line[5] is the flag and line[6] the code, while
		// the PObject constructor takes the code before the flag.
		LinkedList query = read("select ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, COMPRESSION, CODE from P_OBJECTS");
		HashSet set = new HashSet(query.size());
		for(Iterator i = query.iterator(); i.hasNext(); )
		{
			Object[] line = (Object[])i.next();
			set.add(new PObject(
					instance, (Long)line[0], (Long)line[1], null, null,
					(String)line[2], (String)line[3], (String)line[4], (String)line[6],
					(Utils.getBoolean((String)line[5]))));
		}
		query.clear();
		return set;
	}

	public PObject getObject(Long pObjectID) throws PalioException 
	{
		// Same layout as getAllObjects without ID: line[4] is the compression flag and line[5] the
		// code.
		Object[] line = readLine("select P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, COMPRESSION, CODE from P_OBJECTS where ID="+pObjectID);
		if(line!=null)
			return new PObject(
					instance, pObjectID, (Long)line[0], null, null,
					(String)line[1], (String)line[2], (String)line[3], (String)line[5],
					(Utils.getBoolean((String)line[4])));
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoObject"), pObjectID);
	}

	public Collection getAllMedia() throws PalioException 
	{
		// CONTENT is cast to byte[], LAST_UPDATED to Date and DOC_SIZE to Long, so the driver must
		// return those types for these columns.
		LinkedList query = read("select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, FILE_NAME, LAST_UPDATED, DOC_SIZE, CONTENT, DESCRIPTION from P_MEDIA");
		HashSet set = new HashSet(query.size());
		for(Iterator i = query.iterator(); i.hasNext(); )
		{
			Object[] line = (Object[])i.next();
			set.add(new PMedia(
					instance,
					(Long)line[0], (Long)line[1], (Long)line[2], (String)line[3],
					(String)line[4], (Date)line[5], (Long)line[6], (byte[])line[7],
					(String)line[8]));
		}
		query.clear();
		return set;
	}

	public PMedia getMedia(Long pMediaID) throws PalioException 
	{
		Object[] line = readLine("select P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, FILE_NAME, LAST_UPDATED, DOC_SIZE, CONTENT, DESCRIPTION from P_MEDIA where ID="+pMediaID);
		if(line!=null)
			return new PMedia(
					instance, pMediaID, (Long)line[0], (Long)line[1], (String)line[2],
					(String)line[3], (Date)line[4], (Long)line[5], (byte[])line[6],
					(String)line[7]);
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoMedia"), pMediaID);
	}

	public PMimeType getMimeType(Long pMimeTypeID) throws PalioException
	{
		// Unlike the other lookups, PMimeType is built without the instance.
		Object[] line = readLine("select NAME, VALUE from P_MIME_TYPES where ID="+pMimeTypeID);
		if(line!=null)
			return new PMimeType(pMimeTypeID, (String)line[0], (String)line[1]);
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoMimeType"), pMimeTypeID);
	}

	public Collection getAllPrivs() throws PalioException 
	{
		LinkedList query = read("select ID, NAME, DESCRIPTION from P_PRIVS");
		HashSet set = new HashSet(query.size());
		for(Iterator i = query.iterator(); i.hasNext(); )
		{
			Object[] line = (Object[])i.next();
			set.add(new PPriv((Long)line[0], (String)line[1], (String)line[2]));
		}
		query.clear();
		return set;
	}

	public PPriv getPriv(Long pPrivID) throws PalioException 
	{
		Object[] line = readLine("select NAME, DESCRIPTION from P_PRIVS where ID="+pPrivID);
		if(line!=null)
			return new PPriv(pPrivID, (String)line[0], (String)line[1]);
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoPriv"), pPrivID);
	}

	public PPriv getPriv(String privName) throws PalioException 
	{
		// The name is bound as a parameter; if several privileges share it, the first row read
		// wins.
		Object[] line = readFirstRow("select ID, DESCRIPTION from P_PRIVS where NAME=?",
				new Object[] {privName});
		if(line!=null)
			return new PPriv((Long)line[0], privName, (String)line[1]);
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoPrivName"), privName);
	}

	public Collection getAllRoles() throws PalioException 
	{
		// Same two-pass scheme as getAllPages, with the map keyed by the role ID taken straight
		// from column 0.
		List query = read("select ID, PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION from P_ROLES");
		HashMap map = new HashMap(query.size());
		LinkedList roleAccessPrivs = new LinkedList();
		Object[] line;
		
		for(Iterator i = query.iterator(); i.hasNext(); )
		{
			line = (Object[])i.next();
			map.put(
					line[0], 
					new PRole(
							(Long)line[0], (Long)line[1],
							(String)line[2], (String)line[3], (String)line[4],
							roleAccessPrivs));
		}
		
		query.clear();
		
		// Each P_PRIVS_ROLES row is (role ID, privilege ID); a link to a role not loaded above
		// aborts with an exception.
		query = read("select P_ROLE_ID, P_PRIV_ID from P_PRIVS_ROLES");
		for(Iterator i = query.iterator(); i.hasNext(); )
		{
			line = (Object[])i.next();
			PRole role = (PRole)map.get(line[0]);
			if(role!=null)
				role.addPriv((Long)line[1]);
			else
				throw new PalioException(nameForLog+' '+"Niesp\u00f3jno\u015b\u0107 r\u00f3l i przywileji");
		}
		
		query.clear();
		
		return map.values();
	
	}

	public PRole getRole(Long pRoleID) throws PalioException
	{
		Object[] line = readLine("select PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION from P_ROLES where ID="+pRoleID);
		
		if(line!=null)
		{
			// Privilege rows are read only once the role exists, and passed to PRole as read
			// returns them.
			LinkedList privs = read("select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID="+pRoleID);
			return new PRole(pRoleID, (Long)line[0], (String)line[1], (String)line[2], (String)line[3], privs);
		}
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoRole"), pRoleID);
	}

	public PRole getRole(String roleName) throws PalioException
	{
		// The role ID from this first query is concatenated into the privilege query that follows.
		Object[] line = readFirstRow("select ID, PARENT_ID, DISPLAY_NAME, DESCRIPTION from P_ROLES where NAME=?",
				new Object[] {roleName});
		
		if(line!=null)
		{
			LinkedList privs = read("select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID="+line[0]);
			return new PRole((Long)line[0], (Long)line[1], roleName, (String)line[2], (String)line[3], privs);
		}
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoRoleName"), roleName);
	}

	public PRegion getRegion(Long pRegionID) throws PalioException
	{
		Object[] line = readLine("select PARENT_ID, NAME, DISPLAY_NAME from P_REGIONS where ID="+pRegionID);
		if(line!=null)
			return new PRegion(pRegionID, (Long)line[0], (String)line[1], (String)line[2]);
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoRegion"), pRegionID);
	}

	public PRegion getRegion(String regionName) throws PalioException
	{
		// Looked up by bound name; the first matching row wins.
		Object[] line = readFirstRow("select ID, PARENT_ID, DISPLAY_NAME from P_REGIONS where NAME=?",
				new Object[] {regionName});
		
		if(line!=null)
			return new PRegion((Long)line[0], (Long)line[1], regionName, (String)line[2]);
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoRegionName"), regionName);
	}

	private LinkedList getUserSessions(Long pUserID) throws PalioException {
		// Only sessions with no logout date count as open.
		LinkedList query = read("select ID from P_SESSIONS where LOGOUT_DATE is null and P_USER_ID="+pUserID);

		// spłaszczanie
		for( ListIterator i = query.listIterator(); i.hasNext(); )
		{
			// Replaces each one-column row with its single value, turning e.g. [[5], [9]] into [5,
			// 9], a plain list of session IDs.
			i.set( ((Object[])i.next())[0] );
		}

		return query;
	}

	public PUser getUser(Long pUserID) throws PalioException 
	{
		// PASSWORD is read as bytes; STATUS comes back as the single-letter code written by
		// addUser, lockUser, unlockUser and removeUser.
		Object[] line = readLine("select LOGIN, PASSWORD, EXPIRE_DATE, EXPIRE_SESSIONS, MAX_SESSIONS, SESSION_TIMEOUT, LAST_LOGIN, LAST_WRONG_LOGIN, STATUS " +
								" from P_USERS where ID="+pUserID);
		if(line!=null)
		{
			// Role and region assignments are passed as raw (role ID, region ID) rows.
			LinkedList rolesRegions = read("select P_ROLE_ID, P_REGION_ID from P_USERS_ROLES_REGIONS where P_USER_ID="+pUserID);

			return new PUser(
					instance,
					pUserID, (String)line[0], (byte[])line[1], (Date)line[2], (Long)line[3],
					(Long)line[4], (Long)line[5], (Date)line[6], (Date)line[7], (String)line[8],
					rolesRegions);
		}
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoUser"), pUserID);
	}

	public PUser getUser(String login) throws PalioException 
	{
		// Same columns as getUser by ID except ID replaces LOGIN at index 0, so the remaining
		// indexes line up with that method.
		Object[ ] line = readFirstRow("select ID, PASSWORD, EXPIRE_DATE, EXPIRE_SESSIONS, MAX_SESSIONS, SESSION_TIMEOUT, LAST_LOGIN, LAST_WRONG_LOGIN, STATUS from P_USERS where LOGIN=?",
				new Object[] {login});
		
		if(line != null)
		{
			LinkedList rolesRegions = read(new StringBuffer(96)
					.append("select P_ROLE_ID, P_REGION_ID from P_USERS_ROLES_REGIONS where P_USER_ID=")
					.append(line[0])
					.toString());

			return new PUser(
					instance,
					(Long)line[0], login, (byte[])line[1], (Date)line[2], (Long)line[3],
					(Long)line[4], (Long)line[5], (Date)line[6], (Date)line[7], (String)line[8],
					rolesRegions);
		}
		else
			throw new PalioException(nameForLog+' '+Messages.getLabel("Error.NoUser"), login);
	}

	public void addUser(Long pUserID, String login, byte[] password, Date expireDate, Long expireSessions, Long sessionTimeout) throws PalioException 
	{
		// New users always start with status 'N'; MAX_SESSIONS and the login dates are not set
		// here.
		write("insert into p_users (id, status, login, password, expire_date, expire_sessions, session_timeout)"+
			  " values (?, 'N', ?, ?, ?, ?, ?)",
			  // N - NEW
			  new Object[] {pUserID, login, password, expireDate, expireSessions, sessionTimeout});
	}

	public void updateUser(Long pUserID, String field, Object value) throws PalioException
	{
		// The column name is pasted into the SQL text as given, and only the value and ID are
		// bound, so callers must pass an existing P_USERS column name.
		write(new StringBuffer(64)
				.append("update p_users set ")
				.append(field)
				.append("=? where id=?")
				.toString(),
			  new Object[] {value, pUserID});
	}


	public void addRoleToUser(Long pUserID, Long pRoleID, Long pRegionID) throws PalioException
	{
		// An assignment is one (user, role, region) row; removeRoleFromUser deletes exactly that
		// triple.
		write("insert into p_users_roles_regions (p_user_id, p_role_id, p_region_id) values (?, ?, ?)",
			  new Object[] {pUserID, pRoleID, pRegionID});
	}

	public void removeRoleFromUser(Long pUserID, Long pRoleID, Long pRegionID) throws PalioException
	{
		write("delete from p_users_roles_regions where p_user_id=? and p_role_id=? and p_region_id=?",
			  new Object[] {pUserID, pRoleID, pRegionID});
	}

	public void removeUser(Long pUserID) throws PalioException 
	{
		// Marks the user with status 'D' instead of deleting the row, so its ID and role rows stay
		// in the database.
		write("update p_users set status='D' where ID="+pUserID);
	}

	public void lockUser(Long pUserID) throws PalioException 
	{
		write("update p_users set status='L' where ID="+pUserID);
	}

	public void unlockUser(Long pUserID) throws PalioException
	{
		// Sets the same status 'N' that addUser gives new users.
		write("update p_users set status='N' where ID="+pUserID);
	}

	/**
	 * StringBuffer z początkiem zapytania o sesję
	 * Do StringBuffera należy dopisać warunek.
	 */
	private StringBuffer sessionQuery() {
		// The seven fixed columns fill indexes 0 to 6; the header column fragment from instance is
		// appended verbatim and must begin with its own comma. Callers append the WHERE condition.
		StringBuffer b = new StringBuffer(512);
		b.append("select ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED, LOGOUT_DATE, SESSION_KEY, CLIENT_IP");
		String httpHeadersQuery = instance.getHTTPHeadersQuery();
		if(httpHeadersQuery != null) b.append(httpHeadersQuery);
		b.append(" from P_SESSIONS where ");
		return b;
	}

	/**
	 * Konstruuje HashMap z request headers.
	 */
	private HashMap headersQuery(Object[] line) {
		// Copies the configured header map so filling in values does not alter the instance's map;
		// returns null when no headers are configured.
		HashMap httpHeaders = instance.getRequestHeaders();
		if(httpHeaders != null) {
			httpHeaders = new HashMap(httpHeaders);
			// Header columns follow the seven fixed ones, so values are taken from index 7 onward
			// in the copy's iteration order, which must match the column order of
			// getHTTPHeadersQuery.
			int i=7;
			for(Iterator hIt = httpHeaders.entrySet().iterator(); hIt.hasNext(); i++) {
				Map.Entry e = (Map.Entry)hIt.next();
				e.setValue(line[i]);
			}
		}
		return httpHeaders;
	}

	public PSession getSession(Long pSessionID) throws PalioException 
	{
		StringBuffer b = sessionQuery();
		// A missing session yields null here rather than an exception.
		b.append("ID=").append(pSessionID);
		Object[] line = readLine(b.toString());

		if(line!=null)
		{
			HashMap httpHeaders = headersQuery(line);
			return new PSession(
					instance,
					pSessionID,
					(Long)line[1],
					(Date)line[2], (Date)line[3], (Date)line[4],
					(String)line[5], (String)line[6], httpHeaders);
		}
		else
			return null;
	}

	public void putSession(PSession session) throws PalioException 
	{
		StringBuffer query = new StringBuffer(512)
				.append("insert into P_SESSIONS (ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED, SESSION_KEY, CLIENT_IP");
		HashMap headers = session.getHTTPHeaders();
		// Header columns are listed only when the session carries a header map.
		if(headers != null)
			query.append(instance.getHTTPHeadersQuery());		
		query.append(") values (?, ?, ?, ?, ?, ?");
		if(headers != null) {
			for(int i=0; i<headers.size(); i++)
				query.append(", ?");
		}
		query.append(')');

		// Six fixed values plus one per header, e.g. two headers give 8 values for the 8
		// placeholders built above.
		int segSize = (headers != null ? 6+headers.size() : 6);
		Object segment[] = new Object[segSize];
		segment[0] = session.getID();
		segment[1] = session.getUserID();
		segment[2] = session.getLoginDate();
		segment[3] = session.getLastActivated();
		segment[4] = session.getKey();
		segment[5] = session.getClientIP();
		if(headers != null) {
			// Header values go in values() iteration order, which must line up with the columns
			// from getHTTPHeadersQuery, and their count must equal the number of those columns.
			Iterator vIt = headers.values().iterator();
			for(int i=6; i<segSize; i++) {
				segment[i] = vIt.next();
			}
		}
		write(query.toString(), segment);
	}

	/**
	 * Ładuje do cache'a wszystkie niezamknięte sesje (bez daty wylogowania).
	 */
	public int loadSessions() throws PalioException {

		// Rows are streamed through a callback rather than collected; each open session becomes a
		// PSession cached under its ID, and the int that fastRead returns is passed back.
		return instance.getPalioConnector().fastRead(
			new SQLConnectable.QueryReader()
			{
				public void read(Object[] line) throws PalioException {
					HashMap httpHeaders = headersQuery(line);
					PSession session = new PSession(
						instance,
						(Long)line[0], (Long)line[1],
						(Date)line[2], (Date)line[3], (Date)line[4],
						(String)line[5], (String)line[6], httpHeaders);
					instance.addToCache(Instance.SESSION, session, session.getID());
				}
			},
			sessionQuery().append("LOGOUT_DATE is null").toString());
	}

	public void activateSession(PSession session) throws PalioException 
	{
		// Writes the last activation time already set on the session; the object itself is not
		// changed here.
		write("update P_SESSIONS SET LAST_ACTIVATED=? where ID=?",
			  new Object[] {session.getLastActivated(), session.getID()});
	}

	public void setUserSession(PSession session) throws PalioException 
	{
		write("update P_SESSIONS SET P_USER_ID=? where ID=?",
			  new Object[] {session.getUserID(), session.getID()});
	}

	public void closeSession(PSession session) throws PalioException 
	{
		// Stores the session's logout date, so it must be set on the object before this call.
		write("update P_SESSIONS SET LOGOUT_DATE=? where ID=?",
			  new Object[] {session.getLogoutDate(), session.getID()});
	}

	public Long getFreeSessionID() throws PalioException 
	{
		// Each free ID is the next value of the named sequence, read through getSequence.
		return getSequence("P_SESSIONS_S");
	}

	public Long getFreeUserID() throws PalioException 
	{
		return getSequence("P_USERS_S");
	}

	/**
	 * Deliberately does nothing for this connector.
	 */
	public void updateDatabase() throws PalioException
	{}

	public void visitingPage(Long pPageID, Long visitedCount, Date lastVisited) throws PalioException 
	{
		// Overwrites the counter and date with values the caller has already computed.
		write("update P_PAGES set VISITED_COUNT=?,LAST_VISITED=? where ID=?",
				new Object[] {visitedCount, lastVisited, pPageID});
	}

	public LinkedList getRolesList() throws PalioException {
		// Raw rows in the order ID, NAME, DISPLAY_NAME, DESCRIPTION, PARENT_ID, which differs from
		// the column order getRole uses.
		return read("select ID, NAME, DISPLAY_NAME, DESCRIPTION, PARENT_ID from P_ROLES order by NAME");
	}

	public Long getFreeRoleID() throws PalioException {
		return getSequence("P_ROLES_S");
	}

	public void createRole(Long roleID, String name, String displayName, String description, Long parentRoleID) throws PalioException {
		write("insert into P_ROLES(ID, PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION) values(?,?,?,?,?)",
			new Object[]{roleID, parentRoleID, name, displayName, description});
	}

	public void createRole(Long roleID, String name, String displayName, String description) throws PalioException {
		// A role created without a parent gets a null PARENT_ID.
		createRole(roleID, name, displayName, description, null);
	}

	public void deleteRole(Long roleId) throws PalioException {
		// Removes only the P_ROLES row; P_PRIVS_ROLES links are not touched here.
		write("delete from P_ROLES where id=?", new Object[]{roleId});
	}

	public LinkedList getPrivsList() throws PalioException {
		return read("select id, name, description from P_PRIVS order by name");
	}

	public LinkedList getRolePrivs(Long roleId) throws PalioException {
		// Returns raw (id, name, description) rows of the privileges linked to the role, sorted by
		// name.
		return read("select id, name, description from P_PRIVS where id in (select p_priv_id from P_PRIVS_ROLES where p_role_id=?) order by name", new Object[]{roleId});
	}

	public Long getFreePrivID() throws PalioException {
		return getSequence("P_PRIVS_S");
	}

	public void createPriv(Long privID, String name, String description) throws PalioException {
		write("insert into P_PRIVS(id, name, description) values (?,?,?)", new Object[]{privID, name, description});
	}

	public void deletePriv(Long privId) throws PalioException {
		write("delete from P_PRIVS where id=?", new Object[]{privId});
	}

	public void addPrivToRole(Long roleId, Long privId) throws PalioException {
		write("insert into P_PRIVS_ROLES(p_role_id, p_priv_id) values(?,?)",
				new Object[]{roleId, privId});
	}

	public void remPrivFromRole(Long roleId, Long privId) throws PalioException {
		write("delete from P_PRIVS_ROLES where p_role_id=? and p_priv_id=?",
				new Object[]{roleId, privId});
	}

	public void createRegion(Long regionId, String name, String displayName, Long parentId) throws PalioException {
		write("insert into P_REGIONS(id, name, display_name, parent_id) values (?,?,?,?)", new Object[]{regionId, name, displayName, parentId});
	}

	public void deleteRegion(Long regionId) throws PalioException {
		// The region ID is concatenated into the SQL text rather than bound.
		write("delete from P_REGIONS where id="+regionId);
	}

	public Long getFreeRegionID() throws PalioException {
		return getSequence("P_REGIONS_S");
	}

	public void putMedia(PMedia media) throws PalioException {
		// The size is boxed into a Long for binding.
		write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED," +
		  " DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
		  new Object[] {media.getID(), media.getTypeID(), media.getMimeTypeID(), media.getLastUpdated(),
						new Long(media.getSize()), media.getName(), media.getFileName(), media.getContent(), media.getDescription()});
	}

	public void putObject(PObject object) throws PalioException {
		// The compression flag is stored as "Y" or "N", the same string column getAllObjects reads
		// back through Utils.getBoolean.
		write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, CODE, COMPRESSION) values (?, ?, ?, ?, ?, ?, ?)",
		  new Object[] {object.getID(), object.getTypeID(), object.getName(), object.getTag(), object.getDescription(), object.getCode(),
						object.isCompress() ? "Y" : "N"});
	}
}
