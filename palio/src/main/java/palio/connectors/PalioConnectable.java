package palio.connectors;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import palio.PalioException;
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

/**
 * Adds PALIO operations to SQLConnectable: tree types, pages, objects, media, MIME types, roles,
 * privileges, regions, users and sessions. Each operation reports database failures as
 * PalioException. The single-item getters are documented to return null when the ID or name is not
 * found. The getFree*ID methods hand out the next ID, which callers pass to the matching create or
 * add method. The put methods insert a prepared element as it stands. updateDatabase brings the
 * schema in line with the running code.
 */
public interface PalioConnectable extends SQLConnectable {

    /** Loads specified Tree Type information from database. 
     * @param treeTypeID ID of tree type to load
     * @return PTreeType information
     * @throws PalioException on all exceptions
     */
    public PTreeType getTreeType(Long treeTypeID) throws PalioException;
    
    // **************** Page operations both on page and navigation tree ********************
    
    /** 
     * Retreives all pages from database.
     * @return collection of loaded PPage objects
     * @throws PalioException on all database exceptions
     */
    public Collection getAllPages() throws PalioException;
    
    /**
     * Retreives single Page object from database.
     * @param pageID ID of page to load
     * @throws PalioException on all exceptions
     * @return initialized PPage if page wit specified ID has been found, null otherwise
     */
    public PPage getPage(Long pageID) throws PalioException;
    
    /**
     * Updates Counter filed nd LAST_VISIT fields values and puts log stating
     * about page visiting on database.
     * @param pageID ID of page from which visit was made
     * @param visitedCount number of visits of the page
     * @param lastVisit time of the visit
     * @throws PalioException on all database errors
     */
    public void visitingPage(Long pageID, Long visitedCount, Date lastVisit) throws PalioException;
    
    // ************** General Objects Operations **************
    /** 
     * Retreives all objects from database.
     * @return collection of loaded PObject objects
     * @throws PalioException on all database exceptions
     */
    public Collection getAllObjects() throws PalioException;

    /**
     * Retreives object by its ID.
     * @param objectID ID of object which has to be read from database.
     * @throws PalioException on all database exceptions
     * @return object with specified ID, null if ID not found.
     */
    public PObject getObject(Long objectID) throws PalioException;

    
    // ************* Media objects retrieval methods **********
    /** 
     * Retreives all media objects from database.
     * @return collection of loaded PMedia objects
     * @throws PalioException on all database exceptions
     */
    public Collection getAllMedia() throws PalioException;

    /**
     * Retreives media by its ID.
     * @param id ID of media object which has to be read from database.
     * @throws PalioException on all database exceptions
     * @return media with specified ID, null if ID not found.
     */
    public PMedia getMedia(Long id) throws PalioException;

    // ************* MIME Types objects retrieval methods **********
    /** 
     * Retreives MIME Type object by its ID from database.
     * @param mimeTypeID ID of MIME type to retreive information about
     * @return PMimeType object
     * @throws PalioException on all exceptions
     */
    public PMimeType getMimeType(Long mimeTypeID) throws PalioException;

    // ************* Roles operations ******************
    /**
     * Loads from database all available roles.
     * @throws PalioException
     * @return List of <tt>PRole</tt> objects
     */
    public Collection getAllRoles() throws PalioException;
    /**
     * Gets role with specified ID.
     * @return <tt>PRole</tt> object or null if not found.
     */
    public PRole getRole(Long id) throws PalioException;

    /**
     * Gets role with specified CODE.
     * @throws PalioException
     * @return <tt>PRole</tt> object or null.
     */
    public PRole getRole(String code) throws PalioException;

    /**
     * Links a user to a role within the given region. The user, role and region IDs together name
     * the link.
     */
    public void addRoleToUser(Long userId, Long roleId, Long regionId) throws PalioException;

    /**
     * Removes the link made by addRoleToUser. It takes the same three IDs, in the same order.
     */
    public void removeRoleFromUser(Long userId, Long roleId, Long regionId) throws PalioException;
    
    // ************** Privileges manipulation
    /**
     * Loads from database all available privileges.
     * @throws PalioException
     * @return List of <tt>PPriv</tt> objects
     */
    public Collection getAllPrivs() throws PalioException;
    /**
     * Gets privilege with specified ID.
     * @return <tt>PPriv</tt> object or null if not found.
     */
    public PPriv getPriv(Long id) throws PalioException;

    /**
     * Gets privilege with specified NAME.
     * @throws PalioException
     * @return <tt>PPriv</tt> object or null.
     */
    public PPriv getPriv(String name) throws PalioException;

    // ************** Regions manipulation
    /**
     * Gets region with specified ID.
     * @return <tt>PRegion</tt> object or null if not found.
     */
    public PRegion getRegion(Long id) throws PalioException;

    /**
     * Gets region with specified NAME.
     * @throws PalioException
     * @return <tt>PRegion</tt> object or null.
     */
    public PRegion getRegion(String name) throws PalioException;
    
    // *************** Users manipulation methods
    /**
     * Retreives user information and it's privileges stored in database.
     * @param id ID of user to load data to <tt>PUser</tt> object.
     * @return PUser object with entire information on desired user, 
     * null if user can not be found
     * @throws PalioException on all database exceptions
     */
    public PUser getUser(Long id) throws PalioException;
    /**
     * Retreives user information and it's privileges stored in database.
     * @param login login of user to load data to <tt>PUser</tt> object.
     * @return PUser object with entire information on desired user, 
     * null if user can not be found
     * @throws PalioException on all database exceptions
     */
    public PUser getUser(String login) throws PalioException;
    
    /**
     * Adds new user to database.
     * @param id user ID 
     * @param login user's login
     * @param password user's password
     * @param expire information about expiration of user account
     * @param expireSessions number of logins after which the account expires
     * @param sessionTimeout timeout of the user's sessions in minutes
     * @throws PalioException
     */
    public void addUser(Long id, String login, byte[] password, Date expire, Long expireSessions, Long sessionTimeout) throws PalioException;
    
    
    /**
     * Updates information about user available in database. Allows updates
     * on all user information except which is in USERS table.
     * @param id
     * @param field column of the user to update
     * @param value its new value
     */
    public void updateUser(Long id, String field, Object value) throws PalioException;
    
    /**
     * Removes user from database.
     * @param id user ID to remove
     */
    public void removeUser(Long id) throws PalioException;

    /**
     * Locks user account of user with specified ID, the account will be locket until
     * it will be manually unlocked, or initally locked then unlocked via database access.
     * @param id ID of user to lock
     * @throws PalioException on all problems
     */
    public void lockUser(Long id) throws PalioException;
    
    /**
     * Unlocks user account of user with specified ID.
     * @param id ID of user to unlock
     * @throws PalioException on all problems
     */
    public void unlockUser(Long id) throws PalioException;

    /**
     * Loads user ID available in sequence. 
     * @return Long containing next free ID.
     * @throws PalioException on all errors
     */
    public Long getFreeUserID() throws PalioException;
    
/////////////////////////////////////////////////////////////////////
// SESSIONS methods
/////////////////////////////////////////////////////////////////////
    
    /**
     * Gets from database the session of specified ID.
     * @param sessionId ID of the session loaded
     * @throws PalioException on all database errors
     */
    public PSession getSession(Long sessionId) throws PalioException;

    /**
     * Puts session to database.
     * @param session session object to put to database
     * @throws PalioException on all database errors
     */
    public void putSession(PSession session) throws PalioException;

    /**
     * Activates session on database.
     * @param session session object to activate
     * @throws PalioException on all database errors
     */
    public void activateSession(PSession session) throws PalioException;
    
    /**
     * Sets network information for the user of specified session.
     * @param session session for which network information should be updated
     * @throws PalioException on all database errors
     */
    public void setUserSession(PSession session) throws PalioException;
    
    /**
     * Loads all active sessions.
     * @return number of loaded sessions
     * @throws PalioException on all database errors
     */
    public int loadSessions() throws PalioException;
    
    /**
     * Closes user session in database.
     * @param session session which has to be destroyed
     * @throws PalioException on all database errors
     */
    public void closeSession(PSession session) throws PalioException;

    /**
     * Loads from sequences table next ID value for Sessions table.
     * @return ID value for Session table
     * @throws PalioException
     */
    public Long getFreeSessionID() throws PalioException;

    /**
     * Loads from database a list of all roles availible.
     * @return list of available roles
     * @throws PalioException
     */
    public LinkedList getRolesList() throws PalioException;

    /**
     * Loads from database next free ID for Role.
     * @return Long value
     * @throws PalioException
     */
    public Long getFreeRoleID() throws PalioException;

    /**
     * Creates new role.
     * @param id
     * @param code
     * @param name
     * @param description
     * @param parentRoleId
     * @throws PalioException
     */
    public void createRole(Long id, String code, String name, String description, Long parentRoleId) throws PalioException;

    /**
     * Creates new role.
     * @param id
     * @param code
     * @param name
     * @param description
     * @throws PalioException
     */
    public void createRole(Long id, String code, String name, String description) throws PalioException;

    /**
     * Deletes role from database.
     * @param id of role to remove
     * @throws PalioException
     */
    public void deleteRole(Long id) throws PalioException;

    /**
     * Loads from database a list of all available privileges.
     * @return list of implied session privileges
     * @throws PalioException
     */
    public LinkedList getPrivsList() throws PalioException;

    /**
     * Loads from database a list of all available privileges volatile for given role.
     * @return list of implied session privileges
     * @throws PalioException
     */
    public LinkedList getRolePrivs(Long roleID) throws PalioException;

    /**
     * Loads from database next free ID for Privilege.
     * @return Long value
     * @throws PalioException
     */
    public Long getFreePrivID() throws PalioException;

    /**
     * Creates new Privilege.
     * @param id
     * @param code
     * @param description
     * @throws PalioException
     */
    public void createPriv(Long id, String code, String description) throws PalioException;

    /**
     * Deletes Privilege from database.
     * @param id of privilege to remove
     * @throws PalioException
     */
    public void deletePriv(Long id) throws PalioException;
    
    

    /**
     * Adds Privilege to Role in database.
     * @param roleId of role to assign privilege to
     * @param privId of privilege to assign
     * @throws PalioException
     */
    public void addPrivToRole(Long roleId, Long privId) throws PalioException;

    /**
     * Removes Privilege from Role in database.
     * @param roleId of role to remove privilege from
     * @param privId of privilege to remove
     * @throws PalioException
     */
    public void remPrivFromRole(Long roleId, Long privId) throws PalioException;

    /**
     * Creates new Region in database.
     * @param id
     * @param code
     * @param name
     * @param parentRegionId
     * @throws PalioException
     */
    public void createRegion(Long id, String code, String name, Long parentRegionId) throws PalioException;

    /**
     * Deletes region from database.
     * @param id of region to remove
     * @throws PalioException
     */
    public void deleteRegion(Long id) throws PalioException;

    /**
     * Loads from database next free ID for Region.
     * @return Long value
     * @throws PalioException
     */
    public Long getFreeRegionID() throws PalioException;
    
    // PUT METHODS
    /**
     * Puts media to database. Does not set any information.
     * @param obj PersistentObject to put to database
     * @throws PalioException on all database errors
     */
    public void putMedia(PMedia obj) throws PalioException;

    /**
     * Puts object into database.
     * Does not set any information.
     * @param obj PersistentObject to put to database
     * @throws PalioException on all database errors
     */
    public void putObject(PObject obj) throws PalioException;

    /**
     * Updates databse schema on object running now.
     * @throws PalioException on any error
     */
    public void updateDatabase() throws PalioException;
    
}
