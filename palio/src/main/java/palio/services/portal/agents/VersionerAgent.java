/*
 * Manages stored version files of the instance's design data for remote callers: it creates full
 * or update archives, deletes them, imports them back, and downloads them. handleCall dispatches
 * on the first element of an Object array. Creation and import run as administration processes,
 * while drop and download run on the calling thread. Creation exports the current data, optionally
 * filtered to elements modified since an older version, and stores the zip bytes as a new row in
 * the versioner context. It refuses whenever the design history shows changes made after the
 * chosen version was created.
 */
package palio.services.portal.agents;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.resources.PResources;
import palio.services.DesignerAdministrationProcess;
import palio.services.DesignerHistory;
import palio.services.InstanceAdministrator;
import palio.services.designer.DesignerServices;
import palio.services.portal.FilteredExportDelegate;
import palio.services.portal.PortalExportProcess;
import palio.services.portal.PortalImportProcess;
import palio.services.portal.PortalResetProcess;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.util.CollectionUtils;

public class VersionerAgent implements ServiceAgent {
	private final Instance instance;
	private final Server server;
	private final String service;

	public VersionerAgent (final Instance instance, final Server server, final String service) {
		this.instance = instance;
		this.server = server;
		this.service = service;
	}

	public void removeNotificationListener (final User user) {
		// do nothing (does not send notifications)
	}

	public void addNotificationListener (final User user) {
		// do nothing (not implemented)
	}

	/**
	 * Every request, including drop and download, must pass canStartProcess while the
	 * administrator's monitor is held. Process-starting branches confirm only after startProcess
	 * returns; a PalioException from any branch is sent to the caller instead.
	 */
	public synchronized void handleCall (final Object request, final Call call) throws OmeaException {

		final InstanceAdministrator administrator = InstanceAdministrator.getAdministrator (instance);
		synchronized (administrator) {

			try {
				administrator.canStartProcess();
			} catch (final PalioException error) {
				call.say (error);
				return;
			}

			try {
				// Layout: element 0 is the command name, element 1 a version or file id (Long),
				// element 2 either the diff version id (Long, may be null) or the import options
				// (String[]).
				final Object [] params = (Object[]) request;
				
				if ("palio.versioner-files.create".equals (params[0]))
					{
					administrator.startProcess (dumpProcess ((Long) params[1], (Long) params[2]), call.getAuthorizedUser());
					call.say (CallParts.CONFIRMATION);
					}
				else if ("palio.versioner-files.drop".equals (params[0]))
					{
					// Runs synchronously inside the lock, so the deletion has already been
					// committed when the confirmation is sent.
					dropVersionFile ((Long) params[1]);
					call.say (CallParts.CONFIRMATION);
					}
				else if ("palio.versioner-files.execute".equals (params[0]))
					{
					administrator.startProcess (executeVersionFile (false, (Long) params[1], (String[]) params[2]), call.getAuthorizedUser());
					call.say (CallParts.CONFIRMATION);
					}
				else if ("palio.versioner-files.source-execute".equals (params[0]))
					{
					administrator.startProcess (executeVersionFile (true, (Long) params[1], (String[]) params[2]), call.getAuthorizedUser());
					call.say (CallParts.CONFIRMATION);
					}
				else if ("DOWNLOAD".equals (params[0]))
					sendFile (false, call, (Long) params[1]);
				else if ("DOWNLOAD_SOURCE".equals (params[0]))
					sendFile (true, call, (Long) params[1]);
				else {
					call.say (new PalioException ("Unknown request: " + params[0]));
					return;
				}

			} catch (final PalioException error) {
				call.say (error);
				return;
			}
		}
	}

	private Thread executeVersionFile (final boolean source, final Long versionFile, final String [] options) {
		try {
			return InstanceAdministrator.getAdministrator (instance).createProcess (new DesignerAdministrationProcess ("Version file execution", server, service) {
				public Object performProcess() throws Throwable {

					// source selects the instance's versioner source instead of the versioner
					// context; in both, the archive bytes are read from the "content" attribute of
					// the contents object whose id equals the file id.
					final byte [] attribute = (byte []) (source ? instance.getVersionerSource() : DesignerServices.getVersionerContext (instance))
						.get (VersionerMetaData.contents().getObjectId (versionFile)).getAttribute ("content");

					DesignerServices.manageDesignerConnectable (instance, false);

					final SQLConnector palioConnector = (SQLConnector) instance.getPalioConnector();
					try {
						palioConnector.transactionStart();
						// "delete-all" resets the data inside the same transaction as the import,
						// so the reset and the import are committed together.
						if (CollectionUtils.contains (options, "delete-all"))
							PortalResetProcess.doReset (palioConnector, true);
						PortalImportProcess.doImport (DesignerServices.getPalioDesignerServer (instance), attribute, options, palioConnector);
						palioConnector.commit();
						PortalImportProcess.clearCache (instance);
					} finally {
						palioConnector.transactionStop();
						DesignerServices.manageDesignerConnectable (instance, true);
					}

					return CallParts.CONFIRMATION;
				}
			});
		} catch (final Throwable error) {
			throw rethrow (error);
		}
	}

	private Thread dumpProcess (final Long version, final Long diffVersion) {
		try {
			// A non-null diffVersion yields an update archive that holds only the elements changed
			// since that older version; a null diffVersion yields a full archive.
			return InstanceAdministrator.getAdministrator (instance).createProcess (new DesignerAdministrationProcess (diffVersion != null ? "Update file creation" : "Full version creation", server, service) {
				public Object performProcess() throws Throwable {
					final Date date = checkVersionDates (version, diffVersion);

					// checkVersionDates returns the diff version's creation date, or null, and a
					// null date exports everything unfiltered.
					final FilteredExportDelegate delegate = date != null ? DesignerHistory.getModifiedElements (instance, date) : null;
					final File file = PortalExportProcess.doExport (DesignerServices.getPalioDesignerServer (instance), instance.getName(), delegate);
					try {
						// last time check
						checkVersionDates (version, diffVersion);
						createVersionFile (version, diffVersion, file);
					} finally {
						try {
							// The exported zip is only a staging copy; its bytes already live in
							// the version file row, or storing failed, so it is removed in both
							// cases.
							file.delete();
						} catch (final Exception error) {
							// don't handle it
						}
					}

					return CallParts.CONFIRMATION;
				}
			});
		} catch (final Throwable error) {
			throw rethrow (error);
		}
	}

	/**
	 * Validate versions and check if they can be used for update archive (the current data
	 * must be same as version to be complete)
	 * 
	 * <code>diffVersion</code> can be <b>null</b>.
	 */
	private Date checkVersionDates (final Long version, final Long diffVersion) throws OmeaException, PalioException {

		// fetch all dates (version and diff version)
		final OmeaContext versionerContext = DesignerServices.getVersionerContext (instance);
		Query query;

		// With a diff version both ids are fetched in one query; otherwise only the main version
		// is fetched.
		if (diffVersion != null) {
			final ArrayList list = new ArrayList (2);
			list.add (VersionerMetaData.versions().getObjectId (version));
			list.add (VersionerMetaData.versions().getObjectId (diffVersion));
			query = Queries.oneOf (list);
		} else
			query = Queries.is (VersionerMetaData.versions().getObjectId (version));

		final QueryResult result = versionerContext.select (query);
		Date date = null, diffDate = null;

		while (result.hasNext()) {
			final OmeaObject object = result.next();
			// A row whose key equals version supplies date; any other row returned must be the
			// diff version.
			if (((SimplePool.Id) object.getId()).getKey().equals (version))
				date = (Date) object.getAttribute ("create-date");
			else
				diffDate = (Date) object.getAttribute ("create-date");
		}

		// validate results
		if (date == null)
			throw new PalioException ("There is no such version, id = " + version);

		if (diffVersion != null && diffDate == null)
			throw new PalioException ("There is no such version, id = " + diffVersion);

		// The diff version must be strictly older: for example, version created at 12:00 with a
		// diff version created at 09:00 passes, while a diff version created at 12:00 or later is
		// rejected.
		if (diffDate != null && diffDate.compareTo (date) >= 0)
			throw new PalioException (PResources.get ("versioner/wrong-diff-version"));

		// check if there are no modifications since the version was created
		final Long modifications = (Long) instance.getPalioConnector().readLine ("select count(*) from DS_HISTORY where operation_date >= ?", new Object[] {
			new Timestamp (date.getTime())})[0];
		if (modifications > 0L)
			throw new PalioException (PResources.get ("versioner/modifications"));

		// Returns the diff version's date, not the version's own date, because the export filter
		// starts from the older version.
		return diffDate;
	}

	private void sendFile (final boolean source, final Call call, final Long versionFile) throws OmeaIOException {
		final byte [] attribute;
		try {
			attribute = (byte []) (source ? instance.getVersionerSource() : DesignerServices.getVersionerContext (instance))
				.get (VersionerMetaData.contents().getObjectId (versionFile)).getAttribute ("content");
		} catch (final OmeaException error) {
			call.say (error);
			return;
		}
		// The byte count is sent before the stream so the receiver knows how much data follows.
		call.say (attribute.length);
		DownloadFileProtocole.sendFile (new ByteArrayInputStream (attribute), call);
	}

	private void dropVersionFile (final Long versionFile) throws OmeaException {
		final TransactionContext context = new TransactionContext (DesignerServices.getVersionerContext (instance));
		final ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
		context.addEditableContextListener (listener);
		try {
			// Marking the file object transitory and committing deletes it; the listener is
			// checked after each step because the context reports errors through it instead of
			// throwing.
			context.getEditable (VersionerMetaData.files().getObjectId (versionFile)).makeTransitory();
			if (listener.getLastError() != null)
				throw listener.getLastError();
			context.commit();
			if (listener.getLastError() != null)
				throw listener.getLastError();
		} catch (final OmeaException error) {
			context.rollback();
			throw error;
		} finally {
			context.removeEditableContextListener (listener);
			context.dispose();
		}
	}

	private void createVersionFile (final Long version, final Long diffVersion, final File file) throws OmeaException, IOException {
		assert file.isFile();

		// Sized from the file length cast to int, so the whole archive must fit in one array.
		final byte [] bytes = new byte [(int) file.length()];
		int offset = 0;

		final InputStream stream = new BufferedInputStream (new FileInputStream (file), 8192);
		try {
			// The loop stops when the array is full or the stream ends early; if it ends early,
			// the unread tail of the array stays zero.
			while (true) {
				final int remaining = bytes.length - offset;
				if (remaining == 0)
					break;
				final int read = stream.read (bytes, offset, remaining);
				if (read == -1)
					break;
				offset += read;
			}
		} finally {
			try {
				stream.close();
			} catch (final IOException error) {
				// don't handle it
			}
		}

		final TransactionContext context = new TransactionContext (DesignerServices.getVersionerContext (instance));
		final ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
		context.addEditableContextListener (listener);
		OmeaObject object;

		try {
			// Creates the header row in the "files" pool with references to the version and
			// optional diff version, and a creation date.
			object = context.newTransitoryObject (Queries.all (VersionerMetaData.getInstance().getPool ("files")));
			object.makePermanent();
			object.setReference ("version", VersionerMetaData.versions().getObjectId (version));
			object.setReference ("diff-version", diffVersion == null ? null : VersionerMetaData.versions().getObjectId (diffVersion));
			object.setAttribute ("create-date", new Date());
			if (listener.getLastError() != null)
				throw listener.getLastError();
			// The safepoint comes before reading the id, because the contents row is addressed by
			// that same key.
			context.safepoint();
			if (listener.getLastError() != null)
				throw listener.getLastError();

			final Long key = (Long) ((SimplePool.Id) object.getId()).getKey();
			// "files" and "contents" map to the same DS_VERSION_FILES table, so this writes the
			// content column of the header row just created.
			context.getEditable (VersionerMetaData.contents().getObjectId (key)).setAttribute ("content", bytes);
			if (listener.getLastError() != null)
				throw listener.getLastError();

			context.commit();
			if (listener.getLastError() != null)
				throw listener.getLastError();
		} catch (final OmeaException error) {
			// Any error rolls back both the header and the content, so a version file is never
			// left without its bytes.
			context.rollback();
			throw error;
		} finally {
			context.removeEditableContextListener (listener);
			context.dispose();
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException rethrow (final Throwable thrown) throws T {
		// The unchecked cast is erased, so the throwable escapes unchanged while the method
		// signature declares no checked exception.
		throw (T) thrown;
	}
}
