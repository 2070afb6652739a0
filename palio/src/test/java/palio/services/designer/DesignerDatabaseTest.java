/*
 * Edits tree types, objects, pages, tags and globals through the shared designer context and
 * checks both the database rows and the instance. The first test commits a new type, object and
 * page, then checks the stored columns and the served tag. It then changes the tag and deletes the
 * page, writes a rename and a new object at a safepoint, and rolls them back. The second test
 * makes a commit fail on a duplicate global and checks that none of that transaction was written.
 * Cleanup runs in finally blocks through DesignerFixture.delete, which skips null keys.
 */
package palio.services.designer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static palio.services.DesignerFixture.commit;
import static palio.services.DesignerFixture.context;
import static palio.services.DesignerFixture.create;
import static palio.services.DesignerFixture.db;
import static palio.services.DesignerFixture.delete;
import static palio.services.DesignerFixture.key;
import static palio.services.DesignerFixture.pool;
import static palio.services.DesignerFixture.transaction;

import org.junit.jupiter.api.Test;

import palio.TestInstance;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;

/**
 * The designer edits the repository through PalioDatabase: rows of P_TREE_TYPES, P_OBJECTS, P_PAGES,
 * transactions that commit or roll back whole, and the instance serving what was changed.
 */
class DesignerDatabaseTest
{
  @Test
  void createChangeDeleteAndRollBack() throws Exception
  {
    ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    TransactionContext t = transaction(errors);
    OmeaObject type = create(t, "types"), object = create(t, "objects"), page = create(t, "pages");
    Long objectKey = key(object);
    try
    {
      type.setAttribute("name", "designer type");
      type.setAttribute("code", "DESIGNER_TYPE_" + key(type));
      object.setReference("type", type.getId());
      object.setAttribute("code", "DESIGNER_OBJECT_" + objectKey);
      object.setAttribute("compression", Boolean.FALSE);
      // The tag text lives in the separate "object tags" pool, addressed by the object's key, but
      // it is stored in the TAG column of the same P_OBJECTS row.
      t.getEditable(pool("object tags").getObjectId(objectKey)).setAttribute("content", "first");
      page.setReference("body", object.getId());
      page.setAttribute("protected", Boolean.TRUE);
      commit(t, errors);
      // NAME and the page CODE were never set by the test, so these are the defaults given at
      // creation. Boolean.FALSE is stored as "N", and on the page Boolean.TRUE is stored as "Y".
      assertArrayEquals(new Object[] {"Nowy obiekt", "DESIGNER_OBJECT_" + objectKey, key(type), "first", "N"},
                        db().readLine("select NAME, CODE, P_TREE_TYPE_ID, TAG, COMPRESSION from P_OBJECTS where ID = ?",
                                      new Object[] {objectKey}));
      assertArrayEquals(new Object[] {objectKey, "Y", "NEW_ELEMENT"},
                        db().readLine("select P_OBJECT_ID_BODY, IS_PROTECTED, CODE from P_PAGES where ID = ?",
                                      new Object[] {key(page)}));
      // Running the object through the instance returns its tag text.
      assertEquals("first", TestInstance.run(objectKey, (Object[]) null));

      // the tag changed through the designer is served at once: InstanceCacheUpdater cleared the caches
      t.getEditable(pool("object tags").getObjectId(objectKey)).setAttribute("content", "second");
      // Making a permanent object transitory again deletes its row on commit.
      t.getEditable(page.getId()).makeTransitory();
      commit(t, errors);
      assertEquals("second", TestInstance.run(objectKey, (Object[]) null));
      assertNull(db().readLine("select ID from P_PAGES where ID = ?", new Object[] {key(page)}));

      // written by a safepoint, seen in the transaction, gone after the rollback
      t.getEditable(object.getId()).setAttribute("name", "renamed");
      OmeaObject other = create(t, "objects");
      // The safepoint writes the pending changes to the database inside the still-open
      // transaction, so the context already reads the rename and the new object.
      t.safepoint();
      assertEquals("renamed", context().get(object.getId()).getAttribute("name"));
      assertNotNull(context().get(other.getId(), false));
      t.rollback();
      assertNull(errors.getLastError());
      // After the rollback, the name is back to its committed default and the object made after
      // the last commit is gone.
      assertEquals("Nowy obiekt", context().get(object.getId()).getAttribute("name"));
      assertNull(context().get(other.getId(), false));

      // Queries objects whose "type" reference is the test type; exactly one, the test object, is
      // expected.
      QueryResult byType = context().select(Queries.refAccess(pool("objects"), "type", type.getId()));
      assertEquals(object.getId(), byType.next().getId());
      assertEquals(false, byType.hasNext());
    }
    finally
    {
      t.dispose();
      delete("P_OBJECTS", "ID", objectKey);
      delete("P_PAGES", "ID", key(page));
      delete("P_TREE_TYPES", "ID", key(type));
    }
  }

  @Test
  void failedCommitIsReportedAndWritesNothing() throws Exception
  {
    ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    TransactionContext t = transaction(errors);
    // The global's ID is its name, so a second object with the same ID is a duplicate.
    OmeaObject global = t.newTransitoryObject(Queries.is(pool("globals").getObjectId("DESIGNER_GLOBAL")));
    global.makePermanent();
    global.setAttribute("value", "1");
    commit(t, errors);
    try
    {
      OmeaObject type = create(t, "types");
      // Adds a second object with the ID of the global committed above, which makes this commit
      // fail.
      OmeaObject again = t.newTransitoryObject(Queries.is(global.getId()));
      again.makePermanent();
      t.commit();
      assertNotNull(errors.getLastError());
      // The failed commit wrote nothing at all: not even the type created in the same transaction,
      // and the global keeps its value "1".
      assertNull(db().readLine("select ID from P_TREE_TYPES where ID = ?", new Object[] {key(type)}));
      assertEquals("1", context().get(global.getId()).getAttribute("value"));
    }
    finally
    {
      t.dispose();
      delete("P_GLOBAL_PARAMS", "NAME", "DESIGNER_GLOBAL");
    }
  }
}
