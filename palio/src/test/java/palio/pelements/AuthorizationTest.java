/*
 * Builds a small rights setup once for the class: a child role under a parent role, a subregion
 * under a region, a priv granted only to the child role, and a priv granted to none. The tests ask
 * unstored users and a session about roles and privs in those regions. The second test checks that
 * rights added to a session do not reach the cached user. AfterAll removes the rows in reverse
 * order and clears the instance caches they may have filled.
 */
package palio.pelements;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.TestInstance;
import palio.connectors.PalioConnectable;

/**
 * Rights through the hierarchies of roles and regions, and the copy of a user's rights a session holds.
 * Roles, regions and privs use IDs 991600-991629; users and sessions (not stored) 991630-991639.
 */
class AuthorizationTest
{
  private static final Long PARENT_ROLE = 991600L, ROLE = 991601L, REGION = 991610L, SUBREGION = 991611L,
                            PRIV = 991620L, LONE_PRIV = 991621L;

  @BeforeAll
  static void rights() throws Exception
  {
    PalioConnectable db = TestInstance.db();
    db.createRole(PARENT_ROLE, "TEST_ROLE_" + PARENT_ROLE, "parent", null);
    // The last argument makes ROLE a child of PARENT_ROLE; the region below is nested the same
    // way.
    db.createRole(ROLE, "TEST_ROLE_" + ROLE, "child", null, PARENT_ROLE);
    db.createRegion(REGION, "TEST_REGION_" + REGION, "region", null);
    db.createRegion(SUBREGION, "TEST_REGION_" + SUBREGION, "subregion", REGION);
    db.createPriv(PRIV, "TEST_PRIV_" + PRIV, null);
    db.createPriv(LONE_PRIV, "TEST_PRIV_" + LONE_PRIV, null);
    // PRIV is granted only to the child role; LONE_PRIV is granted to no role.
    db.addPrivToRole(ROLE, PRIV);
    // The cached priv-to-role hierarchy is cleared so it is rebuilt with the grant just added.
    TestInstance.get().clearPrivsToRolesHierarchy();
  }

  @AfterAll
  static void remove() throws Exception
  {
    PalioConnectable db = TestInstance.db();
    // The grant goes first, then the privs, then child before parent for both roles and regions,
    // reversing the order of creation.
    db.remPrivFromRole(ROLE, PRIV);
    db.deletePriv(PRIV);
    db.deletePriv(LONE_PRIV);
    db.deleteRole(ROLE);
    db.deleteRole(PARENT_ROLE);
    db.deleteRegion(SUBREGION);
    db.deleteRegion(REGION);
    Instance inst = TestInstance.get();
    // A null ID clears every cached role, and then every cached region.
    inst.clear(Instance.ROLE, (Long) null);
    inst.clear(Instance.REGION, (Long) null);
    inst.clearPrivsToRolesHierarchy();
  }

  /** A user (not stored) holding the role in the region */
  private static PUser user(long id, Long role, Long region) throws Exception
  {
    // Each element is a {role, region} pair, the form the PUser constructor receives here.
    LinkedList roles = new LinkedList();
    roles.add(new Object[] {role, region});
    return new PUser(TestInstance.get(), id, "auth" + id, null, null, null, null, null, null, null, "N", roles);
  }

  @Test
  void bothHierarchiesCheckTheAskedRoleAndRegionToo() throws Exception
  {
    PUser childInRegion = user(991630, ROLE, REGION);
    // ROLE held in REGION also holds in SUBREGION, which lies below REGION. Holding the child role
    // does not give the parent role, and LONE_PRIV fails because no role grants it.
    assertTrue(childInRegion.hasRole(ROLE, SUBREGION, true, true));
    assertFalse(childInRegion.hasRole(PARENT_ROLE, SUBREGION, true, true));
    assertFalse(childInRegion.hasPriv(LONE_PRIV, REGION, true, false));

    PUser parentInSubregion = user(991631, PARENT_ROLE, SUBREGION);
    // PARENT_ROLE held in SUBREGION yields PRIV, which is granted to its child role, but only in
    // SUBREGION and not in REGION above it.
    assertTrue(parentInSubregion.hasPriv(PRIV, SUBREGION, true, true));
    assertFalse(parentInSubregion.hasPriv(PRIV, REGION, true, true));
  }

  @Test
  void sessionChangesItsOwnCopyOfTheUsersRights() throws Exception
  {
    Instance inst = TestInstance.get();
    PUser user = user(991632, ROLE, REGION);
    // The user is put in the instance cache so the session can find it by ID; finally removes it
    // again.
    inst.addToCache(Instance.USER, user, user.getID(), user.getName());
    try
    {
      PSession session = new PSession(inst, 991633L, user.getID(), new Date(), new Date(), null, "key", "127.0.0.1", null);
      session.addRole(ROLE, SUBREGION);
      assertTrue(session.hasRole(ROLE, SUBREGION));
      // The role added to the session is missing from the user, so the session works on its own
      // copy of the rights.
      assertFalse(user.hasRole(ROLE, SUBREGION));
    }
    finally
    {
      inst.clear(Instance.USER, user.getID());
    }
  }
}
