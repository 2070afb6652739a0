/*
 * Declares the object model for stored versions: three pools keyed by Long, holding versions, file
 * headers and file contents. A single shared instance is built once when the class is initialized
 * and then used by the database mapping and the agents. The static accessors return each pool cast
 * to SimplePool so callers can turn numeric keys into object ids.
 */
package palio.services.portal.agents;

import java.util.Date;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.meta.StandardContextMetaData;

public class VersionerMetaData extends StandardContextMetaData {
	static final long serialVersionUID = 4308000677701572964L;
	/**
	 * Eagerly created singleton; the private constructor prevents any other instance from being
	 * made.
	 */
	private static final ContextMetaData instance = new VersionerMetaData();
	public static ContextMetaData getInstance() { return instance; }

	private VersionerMetaData () {
		super ("palio.versioner");

		StandardPool pool;

		// versions
		pool = createSimplePool ("versions", Long.class);
		pool.addAttribute ("name", String.class);
		pool.addAttribute ("create-date", Date.class);
		pool.addAttribute ("description", String.class);
		// A version may point to another version of the same pool as its parent.
		pool.addReference ("parent", pool);
		final StandardPool versions = pool;

		// archive header
		pool = createSimplePool ("files", Long.class);
		pool.addReference ("version", versions);
		// Both references point into versions: the archive's own version and, for update archives,
		// the older base version.
		pool.addReference ("diff-version", versions);
		pool.addAttribute ("create-date", Date.class);

		pool = createSimplePool ("contents", Long.class);
		pool.addAttribute ("content", byte[].class);
	}
	
	/**
	 * The casts hold because every pool here is created with createSimplePool.
	 */
	public static SimplePool versions() {
		return (SimplePool) instance.getPool ("versions");
	}

	public static SimplePool files() {
		return (SimplePool) instance.getPool ("files");
	}
	
	public static SimplePool contents() {
		return (SimplePool) instance.getPool ("contents");
	}
}
