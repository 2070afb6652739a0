/*
 * Round-trips a small portal through PortalExportProcess and PortalImportProcess and checks
 * DesignerHistory change sets. Before each test, portal commits one of each element: type, object
 * with tag, media with content, page, privilege, role, page-privilege pair, task group and task.
 * clean deletes them afterwards. dump reads every table listed in TABLES in a stable order, so the
 * state before and after a reset-and-import can be compared as lists of strings. Resets and
 * imports run inside the connector's own transaction and are rolled back, which leaves the
 * database as it was.
 */
package palio.services.portal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static palio.services.DesignerFixture.commit;
import static palio.services.DesignerFixture.context;
import static palio.services.DesignerFixture.create;
import static palio.services.DesignerFixture.db;
import static palio.services.DesignerFixture.delete;
import static palio.services.DesignerFixture.key;
import static palio.services.DesignerFixture.pool;
import static palio.services.DesignerFixture.transaction;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import palio.TestInstance;
import palio.services.DesignerHistory;
import palio.util.FileStorage;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;

/**
 * Portal export to a zip, reset, import back, and the change sets of DesignerHistory exported alone.
 */
class PortalTransferTest
{
  /**
   * Pairs of table name and column list; dump steps through them two at a time.
   */
  private static final String[] TABLES = {
    "P_TREE_TYPES", "ID, PARENT_ID, NAME, CODE, DESCRIPTION",
    "P_MIME_TYPES", "ID, NAME, VALUE",
    "P_OBJECTS", "ID, P_TREE_TYPE_ID, NAME, CODE, DESCRIPTION, TAG, COMPRESSION",
    "P_STICKY_NOTES", "ID, P_OBJECT_ID, NOTE_TEXT, NOTE_POSITION, NOTE_COLOR",
    "P_PAGES", "ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, NAME, CODE, IS_PROTECTED, IS_BINARY, NO_CHECKSUM",
    "P_MEDIA", "ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, CODE, FILE_NAME, DESCRIPTION, LAST_UPDATED, DOC_SIZE, CONTENT",
    "P_PRIVS", "ID, NAME, DESCRIPTION",
    "P_PAGES_PRIVS", "P_PAGE_ID, P_PRIV_ID",
    "P_ROLES", "ID, NAME, DISPLAY_NAME, DESCRIPTION",
    "P_PRIVS_ROLES", "P_ROLE_ID, P_PRIV_ID",
    "P_TASK_GROUPS", "ID, NAME, DESCRIPTION",
    "P_TASKS", "ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID",
    "P_GLOBAL_PARAMS", "NAME, VALUE, DEFAULT_VALUE, DESCRIPTION",
  };

  private OmeaObject type, object, media, page, priv, role, group, task;

  @BeforeEach
  void portal() throws Exception
  {
    ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    TransactionContext t = transaction(errors);
    type = create(t, "types");
    object = create(t, "objects");
    object.setReference("type", type.getId());
    t.getEditable(pool("object tags").getObjectId(key(object))).setAttribute("content", "<tag & text>");
    media = create(t, "media");
    media.setAttribute("fileName", "image.png");
    // lastUpdated and docSize are set to fixed values, with docSize 3 matching the 3 content
    // bytes, so the dumps before and after import can match exactly.
    media.setAttribute("lastUpdated", new Date(1000000L));
    media.setAttribute("docSize", BigInteger.valueOf(3));
    t.getEditable(pool("media contents").getObjectId(key(media))).setAttribute("content", new byte[] {7, 8, 9});
    page = create(t, "pages");
    page.setReference("body", object.getId());
    priv = create(t, "privs");
    priv.setAttribute("name", "PORTAL_PRIV_" + key(priv));
    role = create(t, "roles");
    role.setAttribute("name", "PORTAL_ROLE_" + key(role));
    // "pages privs" is a PairPool, so its object ID is built from the page ID and the privilege
    // ID.
    t.newTransitoryObject(torn.omea.framework.queries.Queries.is(((PairPool) context().getMetaData().getPool("pages privs"))
      .getObjectId(page.getId(), priv.getId()))).makePermanent();
    group = create(t, "tasks-groups");
    task = create(t, "tasks");
    task.setReference("group", group.getId());
    task.setAttribute("period", BigInteger.valueOf(60));
    task.setAttribute("active", Boolean.TRUE);
    commit(t, errors);
  }

  @AfterEach
  void clean() throws Exception
  {
    delete("P_PAGES_PRIVS", "P_PAGE_ID", key(page));
    delete("P_OBJECTS", "ID", key(object));
    delete("P_MEDIA", "ID", key(media));
    delete("P_PAGES", "ID", key(page));
    delete("P_PRIVS", "ID", key(priv));
    delete("P_ROLES", "ID", key(role));
    delete("P_TASK_GROUPS", "ID", key(group));
    delete("P_TASKS", "ID", key(task));
    delete("P_TREE_TYPES", "ID", key(type));
    // History and patch rows are written only by changesSinceADateExportedAndUploaded, with user
    // ID -2 and the patch name "portal patch".
    delete("DS_HISTORY", "USER_ID", Long.valueOf(-2));
    delete("DS_PATCHES", "NAME", "portal patch");
  }

  /** The rows of the portal tables, in key order; empty text and bytes as null (the zip keeps no difference) */
  private static List<String> dump() throws Exception
  {
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < TABLES.length; i += 2)
      for (Iterator it = db().read("select " + TABLES[i + 1] + " from " + TABLES[i] + " order by 1, 2").iterator(); it.hasNext();)
      {
        Object[] row = (Object[]) it.next();
        for (int j = 0; j < row.length; j++)
          if ("".equals(row[j]) || row[j] instanceof byte[] && ((byte[]) row[j]).length == 0)
            row[j] = null;
          else if (row[j] instanceof byte[])
            row[j] = Arrays.toString((byte[]) row[j]);
        // Each row is prefixed with its table name, e.g. "P_MEDIA[...]", which the IGNORE_MEDIA
        // check filters on.
        rows.add(TABLES[i] + Arrays.asList(row));
      }
    return rows;
  }

  private static int count(String table) throws Exception
  {
    return ((Number) db().readLine("select count(*) from " + table)[0]).intValue();
  }

  @Test
  void exportResetAndImportBack() throws Throwable
  {
    // A null delegate exports the whole portal.
    File zip = PortalExportProcess.doExport(context(), "portal-" + System.nanoTime(), null);
    try
    {
      ZipFile entries = new ZipFile(zip);
      String xml = FileStorage.readText(entries.getInputStream(entries.getEntry("database.xml")));
      assertTrue(xml.contains("<pool name=\"pages privs\">"), xml);
      // Pair pool entries are written with left and right keys, here the page key and the
      // privilege key.
      assertTrue(xml.contains("<object left=\"" + key(page) + "\" right=\"" + key(priv) + "\">"), xml);
      assertEquals("<tag & text>", FileStorage.readText(entries.getInputStream(entries.getEntry("tags/" + key(object) + ".palio"))));
      // The media entry is named by its key plus the extension of its file name, image.png.
      assertArrayEquals(new byte[] {7, 8, 9}, FileStorage.readBytes(entries.getInputStream(entries.getEntry("media/" + key(media) + ".png"))));
      entries.close();

      // as PortalAdminAgent's truncate-upload: reset and import in the connector's transaction (rolled back here)
      List<String> before = dump();
      // Reset and import run in one connector transaction. The rollback plus the transactionStop
      // in finally are what bring back the rows, as the final dump compares.
      db().transactionStart();
      try
      {
        PortalResetProcess.doReset(db(), true);
        // The reset empties the portal tables, and the counts add up to 0.
        assertEquals(0, count("P_OBJECTS") + count("P_PAGES") + count("P_MEDIA") + count("P_TASKS") + count("P_TREE_TYPES"));
        PortalImportProcess.doImport(context(), zip.getPath(), new String[0], db());
        // A full import restores every row exactly, as compared by dump.
        assertEquals(before, dump());

        PortalResetProcess.doReset(db(), true);
        PortalImportProcess.doImport(context(), zip.getPath(), new String[] {PortalImportOptions.IGNORE_MEDIA}, db());
        assertEquals(0, count("P_MEDIA"));
        List<String> withoutMedia = new ArrayList<String>(before);
        // With IGNORE_MEDIA, everything except the media rows must match.
        withoutMedia.removeIf(row -> row.startsWith("P_MEDIA["));
        assertEquals(withoutMedia, dump());
        db().rollback();
      }
      finally
      {
        db().transactionStop();
      }
      assertEquals(before, dump());
    }
    finally
    {
      zip.delete();
    }
  }

  @Test
  void exportThatCannotWriteATagFileFails() throws Throwable
  {
    File dir = Files.createTempDirectory("export").toFile();
    new File(dir, "portal").mkdir();
    // A plain file named "tags" sits where the export needs a folder, so writing the tag files
    // must fail.
    new File(dir, "portal/tags").createNewFile(); // no folder can be made for the tag files
    assertThrows(IOException.class, () -> PortalExportProcess.doExport(context(), dir, "portal"));
    // After the failure the directory is empty, so the "portal" folder made above is removed along
    // with the export.
    assertEquals(0, dir.list().length);
    dir.delete();
  }

  @Test
  void changesSinceADateExportedAndUploaded() throws Throwable
  {
    Date since = new Date(System.currentTimeMillis() - 1000);
    Long patch = db().getSequence("DS_PATCHES_S"), child = db().getSequence("DS_PATCHES_S");
    db().write("insert into DS_PATCHES (ID, PARENT_ID, NAME) values (?, null, 'portal patch')", new Object[] {patch});
    // The second patch is a child of the first; getPatchedElements on the parent must include the
    // child's history.
    db().write("insert into DS_PATCHES (ID, PARENT_ID, NAME) values (?, ?, 'portal patch')", new Object[] {child, patch});
    // History rows as pool, key, operation and patch. The object is created, and its tag is
    // updated in the child patch. The page is created and deleted in the child. The type is
    // updated and then deleted outside any patch.
    Object[][] history = {
      {"objects", key(object), "C", patch}, {"object tags", key(object), "U", child}, {"pages", key(page), "C", child},
      {"pages", key(page), "D", child}, {"types", key(type), "U", null}, {"types", key(type), "D", null}};
    for (Object[] h : history)
      db().write("insert into DS_HISTORY (ID, OBJECT_POOL, OBJECT_ID, OPERATION_TYPE, OPERATION_DATE, USER_ID, PATCH_ID)"
                 + " values (?, ?, ?, ?, ?, -2, ?)",
                 new Object[] {db().getSequence("DS_HISTORY_S"), h[0], String.valueOf(h[1]), h[2], new Timestamp(System.currentTimeMillis()), h[3]});

    // created then deleted: no trace; a tag change is a change of its object
    FilteredExportDelegate patched = DesignerHistory.getPatchedElements(TestInstance.get(), patch);
    // Only the object comes out as created or updated. Its tag update counts toward the object and
    // not toward "object tags", and the page, created and then deleted, leaves no trace.
    assertEquals(Arrays.asList(object.getId()), new ArrayList(patched.getCreatedOrUpdatedObjects(pool("objects"))));
    assertTrue(patched.getCreatedOrUpdatedObjects(pool("pages")).isEmpty() && patched.getDeletedObjects(pool("pages")).isEmpty());
    assertTrue(patched.getCreatedOrUpdatedObjects(pool("object tags")).isEmpty());
    FilteredExportDelegate modified = DesignerHistory.getModifiedElements(TestInstance.get(), since);
    // The changes since the date are taken from history rows of any patch or none, so the type
    // shows as deleted.
    assertTrue(modified.getDeletedObjects(pool("types")).contains(type.getId()));

    // the change set alone, uploaded in one transaction over the object deleted meanwhile
    File zip = PortalExportProcess.doExport(context(), "changes-" + System.nanoTime(), modified);
    try
    {
      ZipFile entries = new ZipFile(zip);
      String xml = FileStorage.readText(entries.getInputStream(entries.getEntry("database.xml")));
      entries.close();
      // The exported XML holds the object but no pages pool, because the filtered delegate left
      // the page out.
      assertTrue(xml.contains("<object key=\"" + key(object) + "\">") && !xml.contains("name=\"pages\""), xml);
      // The object row is deleted first, so the import must create it again from the zip.
      delete("P_OBJECTS", "ID", key(object));
      PortalImportProcess.doImport(context(), zip.getPath(), new String[] {PortalImportOptions.IGNORE_MEDIA}, null);
      // Clears the instance caches after an import made without a connector transaction.
      PortalImportProcess.clearCache(TestInstance.get());
      assertEquals("<tag & text>", db().readLine("select TAG from P_OBJECTS where ID = ?", new Object[] {key(object)})[0]);
    }
    finally
    {
      zip.delete();
    }
  }
}
