/*
 * Tests logins, sessions and user rights against the shared test instance and its database,
 * without HTTP. Each test makes throwaway users through newUser, which records their IDs in a
 * static list. After all tests, removeUsers deletes those users' session rows, role-region rows
 * and user rows. Logins go through the helper login, which calls Instance.login from a fixed local
 * address. Refusals are checked by the PalioException message: BadLogin, Locked, Expired,
 * MaxSessions or Deleted. The last test serializes a PUser and reads it back to check that its
 * session timeout survives.
 */
package palio.pelements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestInstance;
import palio.connectors.PalioConnectable;

/**
 * Users and sessions without HTTP: Instance.login, PUser, PSession, Authorization, PalioConnectable.
 */
class UsersTest
{
  private static final List<Long> users = new ArrayList<Long>();

  private static PUser newUser(String password) throws Exception
  {
    // System.nanoTime in the name gives each call a fresh login name, so repeated runs and several
    // users in one test do not collide.
    PUser user = new PUser(TestInstance.get(), "user" + System.nanoTime(), password);
    users.add(user.getID());
    return user;
  }

  private static PSession login(PUser user, String password) throws PalioException, Exception
  {
    return TestInstance.get().login(user.getName(), password, "127.0.0.1", null, null);
  }

  @AfterAll
  static void removeUsers() throws Exception
  {
    // Rows that point to the user by P_USER_ID are deleted before the P_USERS row itself.
    PalioConnectable db = TestInstance.db();
    for (Long id : users)
    {
      db.write("delete from P_SESSIONS where P_USER_ID=?", new Object[] {id});
      db.write("delete from P_USERS_ROLES_REGIONS where P_USER_ID=?", new Object[] {id});
      db.write("delete from P_USERS where ID=?", new Object[] {id});
    }
  }

  @Test
  void loginWithRightPasswordOpensSessionUntilLogout() throws Exception
  {
    PUser user = newUser("secret");
    PSession session = login(user, "secret");
    assertEquals(user.getID(), session.getUserID());
    // The instance hands back the very session object for a matching ID and key, and null when the
    // key does not match.
    assertSame(session, TestInstance.get().getSession(session.getID(), session.getKey()));
    assertNull(TestInstance.get().getSession(session.getID(), "wrong key"));
    assertEquals(1, user.getSessionsCount());
    session.logout();
    assertFalse(session.isAlive());
    assertNull(TestInstance.get().getSession(session.getID(), session.getKey()));
    assertEquals(0, user.getSessionsCount());
    assertNotNull(TestInstance.db().readLine("select LOGOUT_DATE from P_SESSIONS where ID=?", new Object[] {session.getID()})[0]);

    TestInstance.db().removeUser(user.getID());
    // Drops the cached user, so the next login sees the removal and is refused with Deleted
    // instead of using the cached copy.
    TestInstance.get().clear(Instance.USER, user.getID());
    assertEquals("Deleted", assertThrows(PalioException.class, () -> login(user, "secret")).getMessage());
  }

  @Test
  void wrongPasswordIsRefusedAndRecorded() throws Exception
  {
    PUser user = newUser("secret");
    PalioException e = assertThrows(PalioException.class, () -> login(user, "Secret"));
    assertEquals("BadLogin", e.getMessage());
    // A refused password is also recorded on the user row as LAST_WRONG_LOGIN.
    assertNotNull(TestInstance.db().readLine("select LAST_WRONG_LOGIN from P_USERS where ID=?", new Object[] {user.getID()})[0]);
    // An unknown login name gets the same BadLogin message as a wrong password.
    assertEquals("BadLogin", assertThrows(PalioException.class,
      () -> TestInstance.get().login("no-such-user", "x", "127.0.0.1", null, null)).getMessage());
  }

  @Test
  void lockedExpiredAndMaxSessionsAccountsAreRefused() throws Exception
  {
    PUser locked = newUser("pw");
    locked.lockUser();
    assertEquals("Locked", assertThrows(PalioException.class, () -> login(locked, "pw")).getMessage());
    locked.unlockUser();
    login(locked, "pw").logout();

    PUser expired = newUser("pw");
    expired.setExpireDate(new Date(System.currentTimeMillis() - 1000));
    assertEquals("Expired", assertThrows(PalioException.class, () -> login(expired, "pw")).getMessage());

    PUser counted = newUser("pw");
    // Trace of the counters: EXPIRE_SESSIONS starts at 2. The first login succeeds, and the second
    // is refused as MaxSessions because one session is already open. After logout the third
    // attempt is refused as Expired, and the column reads 0. So the allowance is used up by the
    // first login and the refused attempt together.
    counted.setExpireSessions(2L);
    counted.setMaxSessions(1L);
    PSession first = login(counted, "pw");
    assertEquals("MaxSessions", assertThrows(PalioException.class, () -> login(counted, "pw")).getMessage());
    first.logout();
    assertEquals("Expired", assertThrows(PalioException.class, () -> login(counted, "pw")).getMessage());
    assertEquals(0L, TestInstance.db().readLine("select EXPIRE_SESSIONS from P_USERS where ID=?", new Object[] {counted.getID()})[0]);
  }

  @Test
  void rolesGivePrivsInTheirRegionsAndParentRolesTheirChildren() throws Exception
  {
    Instance inst = TestInstance.get();
    PalioConnectable db = TestInstance.db();
    Long parentRole = db.getFreeRoleID();
    db.createRole(parentRole, "TEST_ROLE_" + parentRole, "parent", null);
    Long role = db.getFreeRoleID();
    db.createRole(role, "TEST_ROLE_" + role, "child", null, parentRole);
    Long priv = db.getFreePrivID();
    db.createPriv(priv, "TEST_PRIV_" + priv, null);
    db.addPrivToRole(role, priv);
    Long region = db.getFreeRegionID();
    db.createRegion(region, "TEST_REGION_" + region, "region", null);
    Long subregion = db.getFreeRegionID();
    db.createRegion(subregion, "TEST_REGION_" + subregion, "subregion", region);
    inst.clearPrivsToRolesHierarchy(); // rebuilt with the new roles when next asked
    try
    {
      PUser user = newUser("pw");
      PSession before = login(user, "pw");
      // The role is granted after the session before was opened, so the two sessions show whether
      // a session sees role changes made after its login.
      user.addRole(parentRole, region);
      PSession after = login(user, "pw");

      // Per these assertions, the two-argument forms match only the exact role and region. A true
      // third argument lets a parent role cover its child roles, and a true fourth lets a region
      // cover its subregions. The privilege of the child role therefore reaches the parent-role
      // holder only with the third flag, and reaches the subregion only with both.
      assertTrue(user.hasRole(parentRole, region));
      assertFalse(user.hasRole(parentRole, subregion));
      assertTrue(user.hasRole(parentRole, subregion, false, true));
      assertFalse(user.hasRole(role, region));
      assertTrue(user.hasRole(role, region, true, false));
      assertFalse(user.hasPriv(priv, region));
      assertTrue(user.hasPriv(priv, region, true, false));
      assertTrue(user.hasPriv(priv, subregion, true, true));
      // A session keeps the roles the user had at its login, so before does not see the role added
      // later while after does.
      assertFalse(before.hasRole(parentRole, region));
      assertTrue(after.hasRole(parentRole, region));
      assertEquals(1L, db.readLine("select count(*) from P_USERS_ROLES_REGIONS where P_USER_ID=? and P_ROLE_ID=?",
                                   new Object[] {user.getID(), parentRole})[0]);

      user.removeRole(parentRole, region);
      assertFalse(user.hasRole(parentRole, region));
      before.logout();
      after.logout();
    }
    finally
    {
      db.remPrivFromRole(role, priv);
      db.deletePriv(priv);
      db.deleteRole(role);
      db.deleteRole(parentRole);
      db.deleteRegion(subregion);
      db.deleteRegion(region);
      // Clears the role and region caches whole (null key), so the instance forgets the test roles
      // and regions deleted above.
      inst.clear(Instance.ROLE, (Long) null);
      inst.clear(Instance.REGION, (Long) null);
      inst.clearPrivsToRolesHierarchy();
    }
  }

  @Test
  void sessionTimeoutIsKeptThroughSerialization() throws Exception
  {
    // Builds a user with a session timeout of 5 directly, with no database row; the other
    // arguments are left empty.
    PUser user = new PUser(TestInstance.get(), 991640L, "timeout", null, null, null, null, 5L, null, null, "N", new LinkedList());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(user);
    out.close();
    PUser copy = (PUser) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // The raw value stays 5, while _getSessionTimeout gives it in milliseconds: 5 × 60 000 =
    // 300000. Both are expected to survive serialization.
    assertEquals(Long.valueOf(5), copy.getSessionTimeout());
    assertEquals(300000L, copy._getSessionTimeout());
  }
}
