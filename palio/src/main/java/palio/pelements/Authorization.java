package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;

/**
 * <code>Authorization</code> holds authorization informations of an object:
 * <i>roles -&gt; regions</i> mapping and <i>privs -&gt; regions</i> mapping
 * built from it.
 * <br><b>Important</b> Mapping map <i>privs -&gt; regions</i> does not has
 * the same rules of maintaining as <i>roles -&gt; regions</i> map.
 */

public abstract class Authorization implements Serializable
{

	/**
	 * Main extension body.
	 */
	protected Instance instance;

	/**
	 * Roles of {@code PAuthorizedElement}.
	 */
	protected HashMap rolesRegions = new HashMap();


	/**
	 * Privs of {@code PAuthorizedElement}.
	 */
	protected HashMap privsRegions = new HashMap();

	/**
	 * Constructor for empty <code>Authorization</code>.
	 */
	public Authorization(Instance instance)
	{
		this.instance = instance;
	}

	/**
	 * Constructor for <code>Authorization</code> filled with given roles.
	 * @param instance main extension body
	 * @param list list of arrays holding role ID and region ID
	 * @throws PalioException
	 */
	public Authorization(Instance instance, LinkedList list)
	throws PalioException
	{
		this.instance = instance;
		// Each element must be an Object[] of {role ID, region ID} as Longs. A repeated pair
		// collapses into one set entry.
		for (Iterator listIterator = list.iterator(); listIterator.hasNext();) {
			Object[] roleRegion = (Object[])listIterator.next();
			putRole((Long)roleRegion[0], (Long)roleRegion[1]);
		}
		// Privs are built once, after every role is in place, not once per role.
		rebuildPrivs();
	}

	/**
	 * Method adds 'add' authorization to database.
	 * @param roleID ID of role
	 * @param regionID ID of region
	 * @throws PalioException
	 */
	protected abstract void addDBRole(Long roleID, Long regionID)
	throws PalioException;

	/**
	 * Method adds 'remove' authorization to database.
	 * @param roleID ID of role
	 * @param regionID ID of region
	 * @throws PalioException
	 */
	protected abstract void removeDBRole(Long roleID, Long regionID)
	throws PalioException;

	/**
	 * Method add 'add' authorization to cluster.
	 * @param cluster
	 * @param roleID ID of role
	 * @param regionID ID of region
	 * @throws PalioException
	 */
	protected abstract void addClusterRole(Cluster cluster, Long roleID, Long regionID)
	throws PalioException;

	/**
	 * Method adds 'remove' authorization to cluster.
	 * @param cluster
	 * @param roleID ID of role
	 * @param regionID ID of region
	 * @throws PalioException
	 */
	protected abstract void removeClusterRole(Cluster cluster, Long roleID, Long regionID)
	throws PalioException;
	
	/**
	 * Copies all rights from given authorization to the object itself.
	 * <b>Doesn't call rebuildPrivs().</b>
	 * @param a Authorization
	 */
	protected final void authorize(Authorization a)
	{
		// roles' region sets are copied, as addRole and removeRole change them in place
		for (Iterator it = a.rolesRegions.entrySet().iterator(); it.hasNext();) {
			// A role already present here is replaced by a's regions for that role, not merged
			// with them.
			Map.Entry roleRegions = (Map.Entry)it.next();
			rolesRegions.put(roleRegions.getKey(), new HashSet((HashSet)roleRegions.getValue()));
		}
		// Priv region sets are shared with a, not copied, until the next rebuildPrivs replaces
		// them with new sets.
		privsRegions.putAll(a.privsRegions);
	}


	/**
	 * Helper method for putting roles
	 * @param roleID
	 * @param regionID
	 */
	private final void putRole(Long roleID, Long regionID)
	{
	    // role->regions
	    HashSet regions = (HashSet)rolesRegions.get(roleID);
	    // Sets are created on first use, so every stored set holds at least one region.
	    if (regions == null)
	    {
	    	regions = new HashSet();
	    	rolesRegions.put(roleID, regions);
	    }
	    regions.add(regionID);
	}


	/**
	 * Protected method rebuilding <i>privs -&gt; regions</i> mapping. If needed.
	 * <b>Please note that is is absolutely needed after removing
	 * (when death authorization has to be removed also from <i>privs -&gt; regions</i>)</b>.
	 * @throws PalioException
	 */
	protected final void rebuildPrivs()
	throws PalioException
	{
		// Full recompute from rolesRegions. Clearing first is what drops the privs of removed
		// roles. If getRole throws partway, privsRegions stays partly built.
		privsRegions.clear();
		for(Iterator rolesRegionsIterator = rolesRegions.entrySet().iterator();
					 rolesRegionsIterator.hasNext();) {
		    // Each priv maps to the union of the regions of all roles granting it. For example,
		    // role 1 in {10} and role 2 in {20}, both granting priv 5, give priv 5 -> {10, 20}.
		    Map.Entry roleRegions = (Map.Entry)rolesRegionsIterator.next();
		    PRole role = instance.getRole(
		    	(Long)roleRegions.getKey());

		    for(Iterator privsIterator = role.getPrivsIterator();
		    				privsIterator.hasNext();) {
			Long priv = (Long)privsIterator.next();
			// priv->regions
			HashSet regions = (HashSet)privsRegions.get(priv);
			if (regions == null)
			{
			    regions = new HashSet();
			    privsRegions.put(priv, regions);
			}
			// Copies the role's regions instead of sharing its set, so later role edits reach
			// privs only through the next rebuild.
			regions.addAll((HashSet)roleRegions.getValue());
		    }
		}
	}

	/**
	 * Returns Set of ID of <b>ALL</b> {@code PPriv}s authorized to current <i>Element</i>.
	 * @return Set of ID of {@code PPriv}s authorized to current <i>Element</i>.
	 */
	public final Set getAllPrivs()
	{
	    // This is a live key view of privsRegions and reflects later rebuilds. Removing from it
	    // removes the priv entry.
	    return privsRegions.keySet();
	}


	/**
	 * Returns Collection of ID of regions that priv is given for.
	 * @param id ID of needed Priv.
	 * @return Collection of ID of regions that priv is given for, or {@code null}
	 * if needed Priv had not been assigned.
	 */
	public final Collection getPrivRegions(Long id)
	{
	    // Returns the stored set itself, not a copy.
	    return (HashSet)privsRegions.get(id);
	}


	/**
	 * Returns Collection of ID of regions that priv is given for.
	 * @param name name of needed Priv.
	 * @return Collection of ID of regions that priv is given for, or {@code null}
	 * if needed Priv had not been assigned.
	 */
	public final Collection getPrivRegions(String name)
	throws PalioException
	{
	    return (HashSet)privsRegions.get(instance.getPriv(name).getID());
	}


	/**
	 * Returns {@code true} if <i>Element</i> has given Priv (associated role has
	 * this priv, and any region), and {@code false} otherwise.
	 * @param id {@code Priv} ID.
	 * @return {@code TRUE} if <i>Element</i> has given priv,
	 * {@code FALSE} in otherwise.
	 */
	final boolean hasPriv(Long id)
	{
	    return privsRegions.containsKey(id);
	}


	/**
	 * Returns {@code true} if <i>Element</i> has given Priv in given region,
	 * and {@code false} otherwise.
	 * @param id {@code Priv} ID.
	 * @param regionID Region ID.
	 * @return {@code TRUE} if <i>Element</i> has given priv
	 * in given region, {@code FALSE} in otherwise.
	 */
	public final boolean hasPriv(Long id, Long regionID)
	{
	    // A null region means any region.
	    if (regionID != null)
	    {
	    	HashSet regions = (HashSet)privsRegions.get(id);
	    	return regions != null ? regions.contains(regionID) : false;
	    }
	    else
	    return privsRegions.containsKey(id);
	}


	/**
	 * Returns {@code true} if <i>Element</i> has given Priv in given region,
	 * and {@code false} otherwise.
	 * @param id {@code Priv} ID.
	 * @param regionName Region name.
	 * @return {@code TRUE} if <i>Element</i> has given priv
	 * in given region, {@code FALSE} in otherwise.
	 */
	public final boolean hasPriv(Long id, String regionName)
	throws PalioException
	{
	    return hasPriv(id, instance.getRegion(regionName).getID());
	}


	/**
	 * Returns {@code true} if <i>Element</i> has given Priv in given region,
	 * and {@code false} otherwise.
	 * @param name {@code Priv} name.
	 * @param regionID Region ID.
	 * @return {@code TRUE} if <i>Element</i> has given priv
	 * in given region, {@code FALSE} in otherwise.
	 */
	public final boolean hasPriv(String name, Long regionID)
	throws PalioException
	{
	    return hasPriv(instance.getPriv(name).getID(), regionID);
	}


	/**
	 * Returns {@code true} if <i>Element</i> has given Priv in given region,
	 * and {@code false} otherwise.
	 * @param name {@code Priv} name.
	 * @param regionName Region name.
	 * @return {@code TRUE} if <i>Element</i> has given priv
	 * in given region, {@code FALSE} in otherwise.
	 */
	public final boolean hasPriv(String name, String regionName)
	throws PalioException
	{
		return hasPriv(instance.getPriv(name).getID(), instance.getRegion(regionName).getID());
	}


	/**
	 * Returns {@code true} if <i>Element</i> has one of given Privs in given region,
	 * and {@code false} otherwise.
	 * @param id array of {@code Priv}s ID.
	 * @param regionID Region ID.
	 * @return {@code TRUE} if <i>Element</i> has on of given priv
	 * in given region, {@code FALSE} in otherwise.
	 */
    public final boolean hasOneOfPrivsID(Object[] id, Long regionID)
	{
		// An empty array gives false. Each element must be a Long.
		for(int i=0;i<id.length;i++)
		    if (hasPriv((Long)id[i], regionID)) return true;
		return false;
	}


	/**
	 * Returns {@code true} if <i>Element</i> has one of given Privs in given region,
	 * and {@code false} otherwise.
	 * @param name array of {@code Priv}s names.
	 * @param regionID Region ID.
	 * @return {@code TRUE} if <i>Element</i> has one of given priv
	 * in given region, {@code FALSE} in otherwise.
	 */
    public final boolean hasOneOfPrivsNames(Object[] name, Long regionID)
    throws PalioException
	{
		for(int i=0;i<name.length;i++)
		    if (hasPriv((String)name[i], regionID)) return true;
		return false;
	}


	/**
	 * Returns {@code true} if <i>Element</i> has one of given Privs in given region,
	 * and {@code false} otherwise.
	 * @param id array of {@code Priv}s ID.
	 * @param regionName Region name.
	 * @return {@code TRUE} if <i>Element</i> has on of given priv
	 * in given region, {@code FALSE} in otherwise.
	 */
    public final boolean hasOneOfPrivsID(Object[] id, String regionName)
    throws PalioException
	{
		for(int i=0;i<id.length;i++)
		    if (hasPriv((Long)id[i], regionName)) return true;
		return false;
	}


	/**
	 * Returns {@code true} if <i>Element</i> has on of given Privs in given region,
	 * and {@code false} otherwise.
	 * @param name array of {@code Priv}s names.
	 * @param regionName Region name.
	 * @return {@code TRUE} if <i>Element</i> has one of given priv
	 * in given region, {@code FALSE} in otherwise.
	 */
    public final boolean hasOneOfPrivsNames(Object[] name, String regionName)
    throws PalioException
	{
		for(int i=0;i<name.length;i++)
		    if (hasPriv((String)name[i], regionName)) return true;
		return false;
	}


    /**
     * Method adds role in given region to existing mapping, database and cluster
     * and rebuilds privs.
     * @param roleID Role ID
     * @param regionID Region ID
     * @throws PalioException
     */
	public final void addRole(Long roleID, Long regionID)
	throws PalioException
    {
        // The order is memory, database, privs, then cluster. If addDBRole throws, the role is
        // already in rolesRegions but privs are not rebuilt.
        putRole(roleID, regionID);
		addDBRole(roleID, regionID);	
		rebuildPrivs();
		Cluster cluster = instance.getCluster();
		// The cluster is told only when one exists, and only after local state is complete.
		if (cluster != null)
		    addClusterRole(cluster, roleID, regionID);
    }


    /**
     * Method adds role in given region to existing mapping and rebuilds privs.
     * NOTE: This method is almost the same as addRole, bet it doesn't call
     * addDBRole() and addClusterRole(), so DB and Cluster is not affected.
     * @param roleID Role ID
     * @param regionID Region ID
     * @throws PalioException
     */
	public final void addRoleExternal(Long roleID, Long regionID)
	throws PalioException
    {
        putRole(roleID, regionID);
        rebuildPrivs();
    }


	/**
	 * Method adds role in given region to existing mapping.
	 * @param name Role name
	 * @param regionName Region name
	 * @throws PalioException 
	 */
	public final void addRole(String name, String regionName)
	throws PalioException
	{
		addRole(instance.getRole(name).getID(), 
				instance.getRegion(regionName).getID());
	}


	/**
	 * Method removes role in given region from existing mapping, database and
	 * cluster and rebuilds privs.
	 * @param roleID
	 * @param regionID 
	 * @throws PalioException 
	 */
	public final void removeRole(Long roleID, Long regionID)	
	throws PalioException
	{
        // role->regions
        HashSet regions = (HashSet)rolesRegions.get(roleID);
        // The role must currently be held. Otherwise regions is null and this throws
        // NullPointerException.
        regions.remove(regionID);
        // Dropping the empty set keeps getAllRoles and hasRole(roleID, null) in step with the
        // regions actually held.
        if (regions.size() == 0) rolesRegions.remove(roleID);
        removeDBRole(roleID, regionID);	
		rebuildPrivs();
		Cluster cluster = instance.getCluster();
		if (cluster != null)
		    removeClusterRole(cluster, roleID, regionID);
    }


    /**
     * Method removes role in given region from existing mapping and rebuilds privs.
     * NOTE: This method is almost the same as removeRole, bet it doesn't call
     * removeDBRole() and removeClusterRole(), so DB and Cluster is not affected.
     * @param roleID Role ID
     * @param regionID Region ID
     * @throws PalioException
     */
	public final void removeRoleExternal(Long roleID, Long regionID)
	throws PalioException
    {
        // role->regions
        HashSet regions = (HashSet)rolesRegions.get(roleID);
        // Same precondition as removeRole: the role must currently be held.
        regions.remove(regionID);
        if (regions.size() == 0) rolesRegions.remove(roleID);
        rebuildPrivs();
    }


	/**
	 * Method removes role in given region from existing mapping.
	 * @param name Role name
	 * @param regionName Region name
	 * @throws PalioException 
	 */
	public final void removeRole(String name, String regionName)
	throws PalioException
	{
		removeRole(instance.getRole(name).getID(),
				            instance.getRegion(regionName).getID());
	}


	/**
	 * Returns Set of all roles.
	 * @return Set of all roles.
	 */
	public final Set getAllRoles()
	{
	    // This is a live key view of rolesRegions.
	    return rolesRegions.keySet();
	}


	/**
	 * Returns Set of regions that role is given for.
	 * @param roleID Role ID
	 * @return Set of regions that role is given for.
	 */
	public final HashSet getRoleRegions(Long roleID)
	{
	    // Returns the stored set. Changing it bypasses rebuildPrivs, the database and the cluster.
	    return (HashSet)rolesRegions.get(roleID);
	}


	/**
	 * Returns Set of regions that role is given for.
	 * @param roleName Role name
	 * @return Set of regions that role is given for.
	 */
	public final HashSet getRoleRegions(String roleName)
	throws PalioException
	{
	    return (HashSet)rolesRegions.get(instance.getRole(roleName).getID());
	}


	/**
	 * Returns {@code true} if <i>Element</i> has given role in given region
	 * (in any region if region ID is {@code null}), and {@code false} otherwise.
	 * @param roleID role ID.
	 * @param regionID Region ID.
	 * @return {@code TRUE} if <i>Element</i> has given role
	 * in given region, {@code FALSE} in otherwise.
	 */
	public final boolean hasRole(Long roleID, Long regionID)
	{
	    if (regionID != null)
	    {
	    	HashSet regions = (HashSet)rolesRegions.get(roleID);
	    	return regions != null ? regions.contains(regionID) : false;
	    }
	    else
	    return rolesRegions.containsKey(roleID);
	}


	/**
	 * Returns {@code true} if <i>Element</i> has given role in given region,
	 * and {@code false} otherwise.
	 * @param regionID Region ID.
	 * @param roleName Role name.
	 * @return {@code TRUE} if <i>Element</i> has given role in given region,
	 * {@code FALSE} in otherwise.
	 */
	public final boolean hasRole(String roleName, Long regionID)
	throws PalioException
	{
	    return hasRole(instance.getRole(roleName).getID(), regionID);
	}


	/**
	 * Returns {@code true} if <i>Element</i> has given role in given region,
	 * and {@code false} otherwise.
	 * @param roleID Role ID.
	 * @param regionName Region name.
	 * @return {@code TRUE} if <i>Element</i> has given role in given region,
	 * {@code FALSE} in otherwise.
	 */
	public final boolean hasRole(Long roleID, String regionName)
	throws PalioException
	{
	    return hasRole(roleID, instance.getRegion(regionName).getID());
	}


	/**
	 * Returns {@code true} if <i>Element</i> has given role in given region,
	 * and {@code false} otherwise.
	 * @param roleName Role name.
	 * @param regionName Region name.
	 * @return {@code TRUE} if <i>Element</i> has given role in given region,
	 * {@code FALSE} in otherwise.
	 */
	public final boolean hasRole(String roleName, String regionName)
	throws PalioException
	{
		return hasRole(instance.getRole(roleName).getID(), 
				            instance.getRegion(regionName).getID());
	}


	/**
	 * Returns {@code true} if <i>Element</i> has one of given roles in given region,
	 * and {@code false} otherwise.
	 * @param roleIDs ID of roles to check.
	 * @param regionID Region ID.
	 * @return {@code TRUE} if <i>Element</i> has one of given roles in given region
	 * {@code FALSE} in otherwise.
	 */
    public final boolean hasOneOfRolesID(Object[] roleIDs, Long regionID)
	{
		for(int i=0;i<roleIDs.length;i++)
		    if (hasRole((Long)roleIDs[i], regionID)) return true;
		return false;
	}


	/**
	 * Returns {@code true} if <i>Element</i> has one of given roles in given region,
	 * and {@code false} otherwise.
	 * @param roleNames Name of roles to check.
	 * @param regionID Region ID.
	 * @return {@code TRUE} if <i>Element</i> has one of given roles in given region,
	 * {@code FALSE} in otherwise.
	 */
    public final boolean hasOneOfRolesNames(Object[] roleNames, Long regionID)
	throws PalioException
	{
		for(int i=0;i<roleNames.length;i++)
		    if (hasRole((String)roleNames[i], regionID)) return true;
		return false;
	}


	/**
	 * Returns {@code true} if <i>Element</i> has one of given roles in given region,
	 * and {@code false} otherwise.
	 * @param roleIDs ID of roles to check.
	 * @param regionName Region name.
	 * @return {@code TRUE} if <i>Element</i> has one of given roles in given region,
	 * {@code FALSE} in otherwise.
	 */
    public final boolean hasOneOfRolesID(Object[] roleIDs, String regionName)
	throws PalioException
	{
		for(int i=0;i<roleIDs.length;i++)
		    if (hasRole((Long)roleIDs[i], regionName)) return true;
		return false;
	}


	/**
	 * Returns {@code true} if <i>Element</i> has one of given roles in given region,
	 * and {@code false} otherwise.
	 * @param roleNames Name of roles to check.
	 * @param regionName Region name.
	 * @return {@code TRUE} if <i>Element</i> has one of given roles in given region,
	 * {@code FALSE} in otherwise.
	 */
    public final boolean hasOneOfRolesNames(Object[] roleNames, String regionName)
	throws PalioException
	{
		for(int i=0;i<roleNames.length;i++)
		    if (hasRole((String)roleNames[i], regionName)) return true;
		return false;
	}

    /**
	 * Returns {@code TRUE} if <i>Element</i> has given role in given region with
	 * respect to <I>role's</I> and <i>region's</i> hierarchies.
	 * @param roleID given role ID
	 * @param regionID given region ID
	 * @param rolesH if true, role's hierarchy will be condsidered
	 * @param regionsH if true, region's hierarchy will be condsidered
	 * @return {@code TRUE} if <i>Element</i> has given role in given region with
	 * respect to <I>role's</I> and <i>region's</i> hierarchies
	 * @throws PalioException when non-existing role or region occurs
	 */
	public final boolean hasRole(Long roleID, Long regionID, boolean rolesH,
								                                    boolean regionsH)
	throws PalioException
	{
		// Each hierarchy walk follows parent IDs until it reaches null, so role and region parent
		// chains must not form a cycle.
		if (!rolesH && !regionsH) return hasRole(roleID, regionID);
		if (rolesH && regionsH)
		{
			// With both hierarchies, the role and each of its ancestors are tried in the region
			// and in every region ancestor.
			if (hasRole(roleID, regionID)) return true;
			Long parent = instance.getRole(roleID).getParentID();
			if (hasRole_RegionsHierarchy(roleID, regionID)) return true;
			while (parent != null)
			{
				if (hasRole(parent, regionID)) return true;
				if (hasRole_RegionsHierarchy(parent, regionID)) return true;
				parent=instance.getRole(parent).getParentID();
			}
		}
		else if (rolesH) return hasRole_RolesHierarchy(roleID, regionID);
		else if (regionsH) return hasRole_RegionsHierarchy(roleID, regionID);
		// Reached only from the both-hierarchies branch when nothing matched.
		return false;
	}


	// helper method used in hasRole method to check region hierarchy
	private final boolean hasRole_RegionsHierarchy(Long roleID, Long regionID)
	throws PalioException
	{
		if (hasRole(roleID, regionID)) return true;
		Long regionParent=instance.getRegion(regionID).getParentID();
		while (regionParent != null)
		{
			if (hasRole(roleID, regionParent)) return true;
			regionParent = instance.getRegion(regionParent).getParentID();
		}
		return false;
	}


	// helper method used in hasRole method to check role hierarchy
	private final boolean hasRole_RolesHierarchy(Long roleID, Long regionID)
	throws PalioException
	{
		if (hasRole(roleID, regionID)) return true;
		Long roleParent = instance.getRole(roleID).getParentID();
		while (roleParent != null)
		{
			if (hasRole(roleParent, regionID)) return true;
			roleParent = instance.getRole(roleParent).getParentID();
		}
		return false;
	}


    /**
	 * Returns {@code TRUE} if <i>Element</i> has given priv in given region with
	 * respect to <I>role's</I> and <i>region's</i> hierarchies.
	 * @param privID given priv ID
	 * @param regionID given region ID
	 * @param rolesH if true, role's hierarchy will be condsidered
	 * @param regionsH if true, region's hierarchy will be condsidered
	 * @return {@code TRUE} if <i>Element</i> has given priv in given region with
	 * respect to <I>role's</I> and <i>region's</i> hierarchies
	 * @throws PalioException when non-existing role or region occurs
	 */
	public final boolean hasPriv(Long privID, Long regionID,
			boolean rolesH, boolean regionsH)
	throws PalioException
	{
		if (!rolesH && !regionsH) return hasPriv(privID, regionID);
		if (rolesH && regionsH)
		{
			// With both hierarchies, the region and each ancestor region are tried with the
			// role-hierarchy check.
			if (hasPriv(privID, regionID)) return true;
			Long regionParent = instance.getRegion(regionID).getParentID();
			if (hasPriv_RolesHierarchy(privID, regionID)) return true;
			while (regionParent != null)
			{
				if (hasPriv_RolesHierarchy(privID, regionParent)) return true;
				regionParent=instance.getRegion(regionParent).getParentID();
			}
		}
		else if (rolesH) return hasPriv_RolesHierarchy(privID, regionID);
		else if (regionsH) return hasPriv_RegionsHierarchy(privID, regionID);
		return false;
	}


	// helper method used in hasPriv method to check role hierarchy
	private final boolean hasPriv_RolesHierarchy(Long privID, Long regionID)
	throws PalioException
	{
		if (hasPriv(privID, regionID)) return true;
		LinkedList roles = instance.getPrivRolesHierarchy(privID); // null when no role has the priv
		// One of those roles must be held in exactly regionID. The role hierarchy is not walked
		// again here.
		return roles != null && hasOneOfRolesID(roles.toArray(), regionID);
	}


	// helper method used in hasPriv method to check region hierarchy
	private final boolean hasPriv_RegionsHierarchy(Long privID, Long regionID)
	throws PalioException
	{
		if (hasPriv(privID, regionID)) return true;
		Long regionParent=instance.getRegion(regionID).getParentID();
		while (regionParent != null)
		{
			if (hasPriv(privID, regionParent)) return true;
			regionParent=instance.getRegion(regionParent).getParentID();
		}
		return false;
	}


	/**
	 * Sets <code>Instance</code>a to instance.
	 * @param instance <code>Instance</code> to <code>Authorizatio</code>
	 */
	public void setInstance(Instance instance)
	{
		this.instance = instance;
	}


	/**
	 * Only the two maps are written, not instance. It must be set again with setInstance after
	 * reading, before any lookup by name or any rebuildPrivs.
	 */
	private void writeObject(ObjectOutputStream stream)
	throws IOException
	{
		stream.writeObject(privsRegions);
		stream.writeObject(rolesRegions);
	}


	/**
	 * Reads must follow the write order: privs first, then roles.
	 */
	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException
	{
	    privsRegions = (HashMap)stream.readObject();
	    rolesRegions = (HashMap)stream.readObject();
	}

}
