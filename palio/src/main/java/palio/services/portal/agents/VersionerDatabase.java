/*
 * Binds the versioner metadata pools to SQL tables through a connector: versions to DS_VERSIONS,
 * and both files and contents to DS_VERSION_FILES. Splitting one table into two pools lets headers
 * be read without loading the large content column.
 */
package palio.services.portal.agents;

import java.util.Date;

import palio.connectors.SQLConnector;
import palio.services.SQLConnectorDatabase;

import torn.omea.framework.server.sql.SQLTable;
import torn.omea.framework.server.sql.SQLTableExtension;

public class VersionerDatabase extends SQLConnectorDatabase {
	public VersionerDatabase (final SQLConnector connector) {
		super (VersionerMetaData.getInstance(), connector);

		final SQLTable versions = addSimpleTable ("versions", "DS_VERSIONS", new SQLTableExtension() {
			public String getFilter() { return null; }
			public String [] getInsert() { return null; }
			public String getUpdate() { return null; }

			// create-date is never written on update, so a version keeps its original creation
			// time.
			public Object getValueForUpdate (final String slot) {
				if (slot.equals ("create-date"))
					return DONT_WRITE_SLOT;
				return GET_DEFAULT_VALUE;
			}

			// On insert, create-date is filled with the current time and other slots use their
			// defaults.
			public Object getValueForInsert (final String slot) {
				if (slot.equals ("create-date"))
					return new Date();
				return GET_DEFAULT_VALUE;
			}
		});
				
		versions.generic ("name");
		versions.timestamp ("create-date", "create_date");
		versions.generic ("description");
		versions.mapReference ("parent", "parent_id");

		final SQLTable files = addSimpleTable ("files", "DS_VERSION_FILES");
		files.mapReference ("version", "version_id");
		files.mapReference ("diff-version", "diff_version_id");
		files.timestamp ("create-date", "create_date");

		// Same table as "files"; this pool maps only the large content column, addressed by the
		// same row key.
		final SQLTable contents = addSimpleTable ("contents", "DS_VERSION_FILES");
		contents.largeBytes ("content");		
	}
}
