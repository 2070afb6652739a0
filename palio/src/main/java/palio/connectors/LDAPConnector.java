/*
 * Wraps JNDI naming and directory operations on an LDAP server behind pooled connections whose
 * contexts are built from one shared environment. setupEnv fills env once in the constructor, and
 * newConnection opens an InitialContext and an InitialDirContext from a copy of it for every
 * pooled connection. Each public operation delegates to a private overload taking a retry flag and
 * a connection: the first attempt borrows a connection, and on a CommunicationException it calls
 * reconnect once and repeats the same operation on the returned connection with retry off.
 * NamingExceptions surface as PalioException carrying nameForLog, and the finally block hands the
 * connection back through putConnection.
 */
package palio.connectors;

import java.util.LinkedList;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import palio.PalioException;

/**
 *
 * <div>
 * <code>
 * <H3>Configuration</H3><br/>
 *
 * palio.connector.url=ldap://host:port[/base-dn]<br/>
 * palio.connector.principal=principal[@domain]<br/>
 * palio.connector.credentials=password<br/>
 * <br/>
 * <H3>Url</H3>
 * ldap://host:port[/base-dn]
 * </code>
 * </div>
 */
public class LDAPConnector extends PooledConnector {

	/**
	 * JNDI factory class placed under Context.INITIAL_CONTEXT_FACTORY, so every context this
	 * connector opens uses the JDK LDAP provider.
	 */
	public static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	private String principal;
	private String credentials;

	/**
	 * Template environment shared by all connections; newConnection copies it rather than handing
	 * this object to JNDI.
	 */
	Properties env;

	protected static boolean acceptsURL(String url) {
		return url.startsWith("ldap://");
	}

	public LDAPConnector(String url, Properties configuration) {
		super(url, configuration);
		principal = configuration.getProperty("principal");
		credentials = configuration.getProperty("credentials");
		setupEnv();
		// Write tracing is switched on whenever any of the three trace flags is set, so reads and
		// executes are traced through the write path too.
		traceWrite = traceRead || traceWrite || traceExecute;
	}

	/**
	 * Builds both contexts for a connection; a non-null connection is re-initialised in place,
	 * keeping the same pooled object, while null produces a new LDAPConnection.
	 */
	protected PooledConnection newConnection(PooledConnection connection) throws PalioException {
		Context context = null;
		DirContext dirContext = null;
		try {
			// A fresh copy per connection keeps anything JNDI does with the environment from
			// reaching the shared env.
			Properties _env = new Properties();
			_env.putAll(env);
			context = new InitialContext(_env);
			dirContext = new InitialDirContext(_env);
			if(connection != null) {
				((LDAPConnection) connection).init(context, dirContext);
				return connection;
			} else {
				return new LDAPConnection(this, context, dirContext);
			}
		} catch(NamingException e) {
			// If the second context fails after the first opened, the first is closed here so a
			// half-built connection leaks nothing; close failures are dropped so the original
			// NamingException is the one reported.
			try {
				if(context != null)
					context.close();
				if(dirContext != null)
					dirContext.close();
			} catch(NamingException ignore) {
			}
			throw new PalioException(nameForLog, e);
		}
	}

	/**
	 * Liveness probe: getNameInNamespace is a cheap call on each context, and any NamingException
	 * it raises marks the connection as unusable by turning into a PalioException.
	 */
	protected void refreshConnection(PooledConnection connection) throws PalioException {
		try {
			((LDAPConnection) connection).getContext().getNameInNamespace();
			((LDAPConnection) connection).getDirContext().getNameInNamespace();
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		}
	}

	/**
	 * With a principal, simple bind is used with the configured credentials; without one the
	 * connection is anonymous ("none") and credentials are not read.
	 */
	private void setupEnv() {
		env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL, url);
		if(principal != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, credentials);
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
	}

	public String getURL() {
		return url;
	}

	/**
	 * Returns one Object[]{name, className} per child of dn; a context with no children yields an
	 * empty list.
	 */
	public LinkedList list(String dn) throws PalioException {
		return list(dn, true, null);
	}

	/**
	 * The retry pattern shared by every private overload: a null connection means first attempt,
	 * so one is borrowed from the pool; when retry is false this is already the second attempt and
	 * a communication failure is thrown instead of reconnecting again.
	 */
	private LinkedList list(String dn, boolean retry, LDAPConnection connection) throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			NamingEnumeration list = connection.getContext().list(dn);
			LinkedList _list = new LinkedList();
			while(list.hasMore()) {
				NameClassPair pair = (NameClassPair) list.next();
				_list.add(new Object[] { pair.getName(), pair.getClassName() });
			}
			return _list;
		} catch(CommunicationException e) {
			// Second attempt failed on the wire too, so the error is reported without another
			// reconnect, which bounds the work at two tries.
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				// reconnect receives the failing connection and the cause and returns the
				// connection to use; the recursive call passes retry false and that connection so
				// it is not borrowed again.
				connection = (LDAPConnection) reconnect(connection, e);
				return list(dn, false, connection);
			} catch(PalioException pale) {
				// When the retry itself died of a communication error, the connection is closed
				// before rethrowing so the broken connection is not reused.
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			// Runs on success and on every failure path, including after the nested retry call has
			// done its own putConnection.
			putConnection(connection);
		}
	}

	public Object lookup(String dn) throws PalioException {
		return lookup(dn, true, null);
	}

	/**
	 * Public, so a caller may pass retry false for a single attempt or supply a connection it
	 * already holds; returns whatever object the provider builds for dn.
	 */
	public Object lookup(String dn, boolean retry, LDAPConnection connection) throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			return connection.getContext().lookup(dn);
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				return lookup(dn, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Binds obj under dn through the plain naming context, with one reconnect-and-retry on
	 * communication failure.
	 */
	public void bind(String dn, Object obj) throws PalioException {
		bind(dn, obj, true, null);
	}

	private void bind(String dn, Object obj, boolean retry, LDAPConnection connection)
			throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			connection.getContext().bind(dn, obj);
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				bind(dn, obj, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Like bind, but through Context.rebind, which replaces an existing binding at dn instead of
	 * failing on it.
	 */
	public void rebind(String dn, Object obj) throws PalioException {
		rebind(dn, obj, true, null);
	}

	private void rebind(String dn, Object obj, boolean retry, LDAPConnection connection)
			throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			connection.getContext().rebind(dn, obj);
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				rebind(dn, obj, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Removes the binding at dn through the naming context, retried once after a reconnect.
	 */
	public void unbind(String dn) throws PalioException {
		unbind(dn, true, null);
	}

	private void unbind(String dn, boolean retry, LDAPConnection connection)
			throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			connection.getContext().unbind(dn);
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				unbind(dn, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Moves the entry from oldDN to newDN in one naming call, with the same single retry.
	 */
	public void rename(String oldDN, String newDN) throws PalioException {
		rename(oldDN, newDN, true, null);
	}

	private void rename(String oldDN, String newDN, boolean retry, LDAPConnection connection)
			throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			connection.getContext().rename(oldDN, newDN);
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				rename(oldDN, newDN, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Creates a new entry named name through Context.createSubcontext, retried once after a
	 * reconnect.
	 */
	public void createSubcontext(String name) throws PalioException {
		createSubcontext(name, true, null);
	}

	private void createSubcontext(String name, boolean retry, LDAPConnection connection)
			throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			connection.getContext().createSubcontext(name);
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				createSubcontext(name, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Deletes the entry named name through Context.destroySubcontext, retried once after a
	 * reconnect.
	 */
	public void destroySubcontext(String name) throws PalioException {
		destroySubcontext(name, true, null);
	}

	private void destroySubcontext(String name, boolean retry, LDAPConnection connection)
			throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			connection.getContext().destroySubcontext(name);
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				destroySubcontext(name, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Reads every attribute of dn; e.g. an entry with cn=Ann and two mail values becomes
	 * [{"cn",["Ann"]},{"mail",[a,b]}], each value turned into a String with toString.
	 */
	public LinkedList getAttributes(String dn) throws PalioException {
		return getAttributes(dn, true, null);
	}

	private LinkedList getAttributes(String dn, boolean retry, LDAPConnection connection)
			throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			NamingEnumeration _list;
			// Attribute reads use the directory context, not the naming context used by list and
			// lookup.
			_list = connection.getDirContext().getAttributes(dn).getAll();
			LinkedList list = new LinkedList();
			while(_list.hasMore()) {
				Attribute attridute = (Attribute) _list.next();
				LinkedList _attrValues = new LinkedList();
				NamingEnumeration etype = attridute.getAll();
				while(etype.hasMore())
					_attrValues.add(etype.next().toString());
				list.add(new Object[] { attridute.getID(), _attrValues });
			}
			return list;
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				return getAttributes(dn, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Same result shape as getAttributes(dn), restricted to the named attributes; a requested name
	 * the entry does not have is simply absent from the list.
	 */
	public LinkedList getAttributes(String dn, Object[] attributeNames) throws PalioException {
		return getAttributes(dn, attributeNames, true, null);
	}

	private LinkedList getAttributes(String dn, Object[] attributeNames, boolean retry,
			LDAPConnection connection) throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			// Every element of attributeNames must be a String; any other type raises a
			// ClassCastException, which none of the catch blocks handle.
			String[] names = new String[attributeNames.length];
			for(int i = 0; i < names.length; i++)
				names[i] = (String) attributeNames[i];
			NamingEnumeration _list;
			_list = connection.getDirContext().getAttributes(dn, names).getAll();
			LinkedList list = new LinkedList();
			while(_list.hasMore()) {
				Attribute attridute = (Attribute) _list.next();
				LinkedList _attrValues = new LinkedList();
				NamingEnumeration etype = attridute.getAll();
				while(etype.hasMore())
					_attrValues.add(etype.next().toString());
				list.add(new Object[] { attridute.getID(), _attrValues });
			}
			return list;
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				return getAttributes(dn, attributeNames, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * mod_op is a DirContext modification code (ADD_ATTRIBUTE 1, REPLACE_ATTRIBUTE 2,
	 * REMOVE_ATTRIBUTE 3) and is applied to a single attribute with one value.
	 */
	public void modifyAttribute(String dn, Long mod_op, String attributeName, String value)
			throws PalioException {
		modifyAttribute(dn, mod_op, attributeName, value, true, null);
	}

	private void modifyAttribute(String dn, Long mod_op, String attributeName, String value,
			boolean retry, LDAPConnection connection) throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			// true makes attribute IDs case-insensitive when the set is built.
			Attributes attrs = new BasicAttributes(true);
			attrs.put(attributeName, value);
			connection.getDirContext().modifyAttributes(dn, mod_op.intValue(), attrs);
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				modifyAttribute(dn, mod_op, attributeName, value, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * params holds Object[]{name, value} pairs that are all modified with the same mod_op in one
	 * directory call.
	 */
	public void modifyAttributes(String dn, Long mod_op, Object[] params) throws PalioException {
		modifyAttributes(dn, mod_op, params, true, null);
	}

	private void modifyAttributes(String dn, Long mod_op, Object[] params, boolean retry,
			LDAPConnection connection) throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			// Unlike modifyAttribute this set is case-sensitive, and a repeated name replaces the
			// earlier pair, so only its last value is sent.
			Attributes attrs = new BasicAttributes();
			for(int i = 0; i < params.length; i++) {
				Object[] nvp = (Object[]) params[i];
				attrs.put((String) nvp[0], nvp[1]);
			}
			connection.getDirContext().modifyAttributes(dn, mod_op.intValue(), attrs);
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				modifyAttributes(dn, mod_op, params, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Equality search with parallel name and value arrays; it has no retry overload, so a
	 * communication failure is reported straight away.
	 */
	public LinkedList search(String dnBase, Object[] matchingAttributes, Object[] matchingValues)
			throws PalioException {
		LDAPConnection connection = (LDAPConnection) getConnection();
		try {
			// Checked before any directory call; the connection is still returned by the finally
			// block.
			if(matchingAttributes.length != matchingValues.length) {
				throw new PalioException(nameForLog + ' ' + "liczba atrybutów różna od liczby wartości");
			}
			Attributes matchingAttrs = new BasicAttributes(true);
			for(int i = 0; i < matchingAttributes.length; i++)
				matchingAttrs.put(matchingAttributes[i].toString(), matchingValues[i]);
			LinkedList searchResults = new LinkedList();
			// Results are entry names as SearchResult reports them, relative to dnBase, not full
			// DNs.
			NamingEnumeration search = connection.getDirContext().search(dnBase, matchingAttrs);
			while(search.hasMore()) {
				searchResults.add(((SearchResult) search.next()).getName());
			}
			return searchResults;
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Each element of matchingAttributesAndValues is Object[]{name, value}; a null value asks only
	 * that the attribute be present.
	 */
	public LinkedList search(String dnBase, Object[] matchingAttributesAndValues)
			throws PalioException {
		return search(dnBase, matchingAttributesAndValues, true, null);
	}

	private LinkedList search(String dnBase, Object[] matchingAttributesAndValues, boolean retry,
			LDAPConnection connection) throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			Attributes matchingAttrs = new BasicAttributes(true);
			for(int i = 0; i < matchingAttributesAndValues.length; i++) {
				Object[] entry = (Object[]) matchingAttributesAndValues[i];
				// An attribute with no value matches any entry that has that attribute, so
				// {"mail", null} finds every entry with a mail attribute.
				matchingAttrs.put(entry[1] == null ? new BasicAttribute(entry[0].toString())
						: new BasicAttribute(entry[0].toString(), entry[1]));
			}
			LinkedList searchResults = new LinkedList();
			NamingEnumeration search = connection.getDirContext().search(dnBase, matchingAttrs);
			while(search.hasMore()) {
				searchResults.add(((SearchResult) search.next()).getName());
			}
			return searchResults;
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				return search(dnBase, matchingAttributesAndValues, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

	/**
	 * Filter search; each null limit keeps the SearchControls default: one-level scope, no count
	 * limit, no time limit.
	 */
	public LinkedList search(String baseName, String filter, Long searchScope,
			Long numberOfObjectsToReturn, Long timeLimitInMilliseconds) throws PalioException {
		return search(baseName, filter, searchScope, numberOfObjectsToReturn,
				timeLimitInMilliseconds, true, null);
	}

	public LinkedList search(String baseName, String filter, Long searchScope,
			Long numberOfObjectsToReturn, Long timeLimitInMilliseconds, boolean retry,
			LDAPConnection connection) throws PalioException {
		try {
			if(connection == null) {
				connection = (LDAPConnection) getConnection();
			}
			// Scope codes are SearchControls constants: 0 object, 1 one level, 2 subtree.
			SearchControls cons = new SearchControls();
			if(searchScope != null) {
				cons.setSearchScope(searchScope.intValue());
			}
			if(numberOfObjectsToReturn != null) {
				// The Long is unboxed to long; 0 means no limit.
				cons.setCountLimit(numberOfObjectsToReturn);
			}
			if(timeLimitInMilliseconds != null) {
				// Narrowed to int milliseconds; 0 means wait without limit.
				cons.setTimeLimit(timeLimitInMilliseconds.intValue());
			}
			LinkedList searchResults = new LinkedList();
			NamingEnumeration search = connection.getDirContext().search(baseName, filter, cons);
			while(search.hasMore()) {
				searchResults.add(((SearchResult) search.next()).getName());
			}
			return searchResults;
		} catch(CommunicationException e) {
			if(!retry) {
				throw new PalioException(nameForLog, e);
			}
			try {
				connection = (LDAPConnection) reconnect(connection, e);
				return search(baseName, filter, searchScope, numberOfObjectsToReturn,
						timeLimitInMilliseconds, false, connection);
			} catch(PalioException pale) {
				if(pale.getCause() instanceof CommunicationException && connection != null) {
					connection.close();
				}
				throw pale;
			}
		} catch(NamingException e) {
			throw new PalioException(nameForLog, e);
		} finally {
			putConnection(connection);
		}
	}

}
