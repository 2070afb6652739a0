/*
 * Edits the versioner's tables through an SQLConnectorContext over VersionerDatabase, one
 * transaction for the whole test. A version row is committed first, and its CREATE_DATE is read
 * back. A file row referring to it is written at a safepoint, then its content is set and
 * committed. Last, the file is deleted. Any step's error ends up in the listener, which is
 * asserted empty after the commits that follow.
 */
package palio.services.portal.agents;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static palio.services.DesignerFixture.db;
import static palio.services.DesignerFixture.delete;
import static palio.services.DesignerFixture.key;

import java.util.Date;

import org.junit.jupiter.api.Test;

import palio.services.SQLConnectorContext;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;

/**
 * The versioner's database (DS_VERSIONS, DS_VERSION_FILES) through SQLConnectorContext, used as
 * VersionerAgent uses it: a file row first, then its content in the same row.
 */
class VersionerDatabaseTest
{
  @Test
  void versionAndFileWithContent() throws Exception
  {
    // Unlike DesignerFixture.context, this context is built fresh here and carries no cache
    // listener.
    SQLConnectorContext context = new SQLConnectorContext(new VersionerDatabase(db()));
    ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    TransactionContext t = new TransactionContext(context);
    t.addEditableContextListener(errors);
    OmeaObject version = t.newTransitoryObject(Queries.all(VersionerMetaData.versions()));
    version.makePermanent();
    version.setAttribute("name", "test version");
    OmeaObject file = null;
    try
    {
      t.commit();
      // create-date is written on insert by the table extension, never on update
      Date created = (Date) db().readLine("select CREATE_DATE from DS_VERSIONS where ID = ?", new Object[] {key(version)})[0];
      assertNotNull(created);
      // Setting create-date on an existing version must not reach the column, as the check after
      // the next commit shows.
      t.getEditable(version.getId()).setAttribute("create-date", new Date(0));

      file = t.newTransitoryObject(Queries.all(VersionerMetaData.files()));
      file.makePermanent();
      file.setReference("version", version.getId());
      // The safepoint writes the file row before its content is set, matching the order of a file
      // row first and then its content in the same row.
      t.safepoint();
      t.getEditable(VersionerMetaData.contents().getObjectId(key(file))).setAttribute("content", new byte[] {1, 2, 3});
      t.commit();
      assertNull(errors.getLastError());
      // The value read on insert is unchanged despite the Date(0) set above.
      assertEquals(created, context.get(version.getId()).getAttribute("create-date"));
      Object[] row = db().readLine("select VERSION_ID, CONTENT from DS_VERSION_FILES where ID = ?", new Object[] {key(file)});
      assertEquals(key(version), row[0]);
      assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) row[1]);

      // Making the file transitory deletes its row on commit.
      t.getEditable(file.getId()).makeTransitory();
      t.commit();
      assertNull(errors.getLastError());
      assertNull(db().readLine("select ID from DS_VERSION_FILES where ID = ?", new Object[] {key(file)}));
    }
    finally
    {
      t.dispose();
      delete("DS_VERSIONS", "ID", key(version));
      if (file != null)
        delete("DS_VERSION_FILES", "ID", key(file));
    }
  }
}
