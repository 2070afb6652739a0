/*
 * Builds the designer's object database over the test instance once and shares it with the
 * designer, portal and versioner tests. context wraps the instance's palio connector in a
 * PalioDatabase inside an SQLConnectorContext. An InstanceCacheUpdater is attached, so committed
 * changes reach the running instance. transaction opens a TransactionContext on that context and
 * attaches an error listener, and commit asserts that the listener saw no error. create, key and
 * pool work on objects of named pools, and delete removes leftover rows by key with plain SQL.
 */
package palio.services;

import static org.junit.jupiter.api.Assertions.assertNull;

import palio.Instance;
import palio.TestInstance;
import palio.connectors.SQLConnector;
import palio.services.designer.InstanceCacheUpdater;
import palio.services.designer.PalioDatabase;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;

/**
 * The designer's object database of the test instance, as DesignerServices builds it (PalioDatabase
 * over the palio connector, InstanceCacheUpdater listening), and transactions on it.
 */
public final class DesignerFixture
{
  /**
   * Built lazily by context and then reused by every caller in the same JVM.
   */
  private static SQLConnectorContext context;

  /**
   * synchronized so that concurrent first calls cannot build two contexts with two listeners.
   */
  public static synchronized SQLConnectorContext context() throws Exception
  {
    if (context == null)
    {
      Instance instance = TestInstance.get();
      context = new SQLConnectorContext(new PalioDatabase((SQLConnector) instance.getPalioConnector()));
      context.addContextListener(new InstanceCacheUpdater(instance));
    }
    return context;
  }

  public static SQLConnector db() throws Exception
  {
    return (SQLConnector) TestInstance.get().getPalioConnector();
  }

  public static SimplePool pool(String name) throws Exception
  {
    // The cast assumes the named pool is a SimplePool; pair pools such as "pages privs" need the
    // metadata directly.
    return (SimplePool) context().getMetaData().getPool(name);
  }

  /** A transaction whose errors are kept by the listener */
  public static TransactionContext transaction(ErrorReportingEditableContextListener errors) throws Exception
  {
    TransactionContext transaction = new TransactionContext(context());
    transaction.addEditableContextListener(errors);
    return transaction;
  }

  public static void commit(TransactionContext transaction, ErrorReportingEditableContextListener errors)
  {
    // A commit failure is reported to the listener and not thrown here, so the assertNull on the
    // last error is what makes a failed commit fail the test.
    transaction.commit();
    assertNull(errors.getLastError());
  }

  public static OmeaObject create(TransactionContext transaction, String pool) throws Exception
  {
    // The object starts transitory in the query over the whole pool. makePermanent turns it into a
    // row-to-be, so it gets the key that key() reads.
    OmeaObject object = transaction.newTransitoryObject(Queries.all(pool(pool)));
    object.makePermanent();
    return object;
  }

  public static Long key(OmeaObject object)
  {
    // Only valid for ids of a SimplePool whose key is a Long.
    return (Long) ((SimplePool.Id) object.getId()).getKey();
  }

  /** Removes test rows: table, key column, keys */
  public static void delete(String table, String column, Object... keys) throws OmeaException
  {
    try
    {
      // Null keys are skipped, so cleanup can pass keys of objects a test never got to create. The
      // table and column are spliced into the SQL, while the keys are bound as parameters.
      for (Object key : keys)
        if (key != null)
          db().write("delete from " + table + " where " + column + " = ?", new Object[] {key});
    }
    catch (Exception e)
    {
      // Any failure is rethrown as OmeaException, so callers deal with one exception type.
      throw new OmeaException(e);
    }
  }
}
