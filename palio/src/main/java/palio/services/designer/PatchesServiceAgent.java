/*
 * Serves remote calls that manage patch records in the DS_PATCHES table. Supported operations open
 * a patch (optionally under an open parent), close it, read or set the calling designer user's
 * current patch, and download a closed patch's stored content. handleCall reads the operation name
 * from element 0 of the call array and the arguments from the elements after it. It then
 * dispatches to a private method and replies with a confirmation, a value, or the PalioException
 * raised. A patch counts as closed once END_DATE is non-null. Closing first validates on the
 * caller's thread, then exports, stores the content and sets END_DATE on a background thread.
 */
package palio.services.designer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.DesignerHistory;
import palio.services.portal.FilteredExportDelegate;
import palio.services.portal.PortalExportProcess;
import palio.services.users.DesignerUser;
import palio.util.FileStorage;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

public class PatchesServiceAgent implements ServiceAgent
{
  /**
   * Supplies the SQL connector, the instance name and the designer server used by every operation.
   */
  private final Instance instance;


  public PatchesServiceAgent(Instance instance)
  {
    this.instance = instance;
  }


  public void removeNotificationListener(User listener)
  {
    // nothing to do here, ignored
  }


  public void addNotificationListener(User listener)
  {
    // nothing to do here, ignored
  }


  /**
   * The call must be an Object array such as {"OPEN", parentId, name, description}, {"CLOSE", id},
   * {"GET"}, {"SET", id} or {"DOWNLOAD", id}. An unknown operation name is answered with a
   * PalioException rather than thrown.
   */
  public void handleCall(Object call, Call response) throws OmeaException
  {
    final String operation = (String)((Object [])call)[0];

    if (operation.equals("OPEN")) {
      final Long parentId = (Long)((Object [])call)[1];
      final String name = (String)((Object [])call)[2];
      final String description = (String)((Object [])call)[3];

      try {
        openPatch(parentId, name, description);
        response.say(CallParts.CONFIRMATION);
      }
      catch(PalioException e) {
        response.say(e);
      }
    }
    else
    if (operation.equals("CLOSE")) {
      final Long patchId = (Long)((Object [])call)[1];

      try {
        // Confirmation goes out as soon as the checks pass and the background close has been
        // started, before the content is written.
        closePatch(patchId);
        response.say(CallParts.CONFIRMATION);
      }
      catch(PalioException e) {
        response.say(e);
      }
    }
    else
    if (operation.equals("GET")) {
      try {
        response.say(getCurrentPatch());
      }
      catch (PalioException e) {
        response.say(e);
      }
    }
    else
    if (operation.equals("SET")) {
      final Long patchId = (Long)((Object [])call)[1];

      try {
        switchToAnotherPatch(patchId);
        response.say(CallParts.CONFIRMATION);
      }
      catch (PalioException e) {
        response.say(e);
      }
    }
    else
    if (operation.equals("DOWNLOAD")) {
      final Long patchId = (Long)((Object [])call)[1];

      // sendPatch reports its own errors to the response, so no catch is needed here.
      sendPatch(response, patchId);
    }
    else {
      response.say(new PalioException("Unknown operation type: " + operation));
    }
  }


  /**
   * A null parentId creates a top-level patch; otherwise the parent row must exist and still have
   * a null END_DATE. The new id comes from the DS_PATCHES_S sequence, and a notice carrying the
   * new object id in the first slot is sent to the designer server.
   */
  private void openPatch(Long parentId, String name, String description) throws PalioException
  {
    final SQLConnector designerConnector = (SQLConnector)instance.getPalioConnector();

    if (parentId != null) {
      Object row[] = designerConnector.readLine("select END_DATE from DS_PATCHES where id = " + parentId);

      if (row == null)
        throw new PalioException("There is no parent process with id = " + parentId);

      if (row[0] != null)
        throw new PalioException("Cannot add subprocess to the close one (id = " + parentId + ')');
    }

    Long newId = designerConnector.getSequence("DS_PATCHES_S");

    // A null end_date marks the patch as open; closePatch and sendPatch both test that column.
    designerConnector.write("insert into DS_PATCHES(id, parent_id, start_date, end_date, name, description) values (?, ?, ?, null, ?, ?)",
                            new Object[]{newId, parentId, new Date(System.currentTimeMillis()), name, description});
    DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(
        Collections.singleton(PalioMetaData.patches().getObjectId(newId)), null, null
    ).confirmNoticeDelivered();
  }


  /**
   * The checks run on the caller's thread so their errors reach the client: the patch must exist,
   * be open, and have no child with a null END_DATE. For example, closing 5 while child 7 is open
   * fails with "There is open subprocess with id = 7".
   */
  private void closePatch(final Long patchId) throws PalioException
  {
    final SQLConnector connector = (SQLConnector)instance.getPalioConnector();

    final Object row[] = connector.readLine("select END_DATE from DS_PATCHES where ID = " + patchId);

    if (row == null)
      throw new PalioException("There is no process with id = " + patchId);

    if (row[0] != null)
      throw new PalioException("Process is already closed (id = " + patchId + ')');

    final LinkedList list = connector.read("select ID, END_DATE from DS_PATCHES where PARENT_ID = " + patchId);

    for(Iterator it = list.iterator(); it.hasNext();) {
      final Object[] subRow = (Object[])it.next();
      if (subRow[1] == null)
        throw new PalioException("There is open subprocess with id = " + subRow[0]);
    }

    // Failures inside this thread are only logged. If the export or the write fails, END_DATE
    // stays null and the patch remains open.
    Threads.startAsynchronous(
        "jPALIO - " + instance.getName() + " - solviTix - Closing process " + patchId,
        false,
        new Runnable() {
          public void run()
          {
            try {
              final FilteredExportDelegate delegate = DesignerHistory.getPatchedElements(instance, patchId);
              final File target = PortalExportProcess.doExport(
                  DesignerServices.getPalioDesignerServer(instance), instance.getName(), delegate
              );
              try {
                final InputStream is = new BufferedInputStream(new FileInputStream(target), 8192);
                try {
                  final byte content[] = FileStorage.readBytes(is);

                  String query = "select CONTENT, ID from DS_PATCHES where ID = " + patchId;

                  // Oracle connectors need the row locked for the LOB write
                  if (connector.getType() == SQLConnector.ORACLE)
                    query += " for update";

                  // CONTENT and END_DATE are written in one transaction, so a patch is not marked
                  // closed without its content. On any error both are rolled back and the
                  // transaction is ended before the error is rethrown and logged.
                  try {
                    connector.transactionStart();

                    connector.writeLob(query, content);
                    connector.write(
                        "update DS_PATCHES set END_DATE = ? where ID = ?",
                        new Object[]{new Date(System.currentTimeMillis()), patchId}
                    );

                    connector.commit();
                    connector.transactionStop();
                  }
                  catch(Throwable e) {
                    connector.rollback();
                    connector.transactionStop();

                    throw PalioException.putException(e);
                  }
                }
                finally {
                  is.close();
                }
              }
              finally {
                // The temporary export file is deleted whether or not the database write
                // succeeded.
                target.delete();
              }

              // Sent only after the commit, with the closed patch's id in the second slot of the
              // notice.
              DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(
                  null, Collections.singleton(PalioMetaData.patches().getObjectId(patchId)), null
              ).confirmNoticeDelivered();
            }
            catch(Throwable e) {
              Logger.getDesignerLogger().log(Level.SEVERE, "Cannot close process with id = " + patchId, e);
            }
          }
        }
    );
  }


  /**
   * On success the reply is the content length in bytes followed by the bytes sent through
   * DownloadFileProtocole. A missing or still-open patch gets a single PalioException reply
   * instead.
   */
  private void sendPatch(Call response, Long patchId) throws OmeaIOException
  {
    final SQLConnector designerConnector = (SQLConnector)instance.getPalioConnector();
    final Object row[];

    try {
      row = designerConnector.readLine("select CONTENT, END_DATE from DS_PATCHES where ID = " + patchId);

      if (row == null)
        throw new PalioException("There is no process with id = " + patchId);

      if (row[1] == null)
        throw new PalioException("This process is not completed (id = " + patchId + ')');
    }
    catch(PalioException e) {
      response.say(e);
      return;
    }

    final ByteArrayInputStream stream = new ByteArrayInputStream((byte[])row[0]);

    response.say(((byte[])row[0]).length);
    DownloadFileProtocole.sendFile(stream, response);
  }


  /**
   * Callers that are not a DesignerUser are rejected. The value is the current_patch_id column of
   * the caller's DS_USERS row, which is null when that column is null.
   */
  private Long getCurrentPatch() throws PalioException
  {
    User user = ServerUtils.getUser();

    if (!(user instanceof DesignerUser))
      throw new PalioException("Operation not associated with logged designer user");

    SQLConnector connector = (SQLConnector)instance.getPalioConnector();

    final Object[] row = connector.readLine(
        "select current_patch_id from DS_USERS where id = " + ((DesignerUser)user).getId()
    );

    if (row == null)
      throw new PalioException("Critical: Not found DS_USERS row for logged designer user");

    return (Long)row[0];
  }


  /**
   * The id is written to the caller's DS_USERS row as given; unlike openPatch, no DS_PATCHES
   * lookup is made.
   */
  private void switchToAnotherPatch(Long patchId) throws PalioException
  {
    User user = ServerUtils.getUser();

    if (!(user instanceof DesignerUser))
      throw new PalioException("Operation not associated with logged designer user");

    SQLConnector connector = (SQLConnector)instance.getPalioConnector();

    connector.write(
        "update DS_USERS set current_patch_id = ? where id = ?",
        new Object[]{patchId, ((DesignerUser)user).getId()}
    );
  }
}
