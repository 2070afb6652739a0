/*
 * Holds the JNDI context and directory context of one pooled LDAP connection; the constructor and
 * init reset the base pooled state before storing both, and of the pool's hooks only closing does
 * any work.
 */
package palio.connectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Pooled connection of an <code>LDAPConnector</code>: a JNDI context and a directory context.
 */
class LDAPConnection extends PooledConnection
{
  private Context context;
  private DirContext dirContext;

  LDAPConnection(LDAPConnector connector, Context context, DirContext dirContext)
  {
    super(connector);
    init(context, dirContext);
  }

  void init(Context context, DirContext dirContext)
  {
    super.init();
    this.context = context;
    this.dirContext = dirContext;
  }

  Context getContext()
  {
    return context;
  }

  DirContext getDirContext()
  {
    return dirContext;
  }

  protected void setDedicated() {}

  protected void unsetDedicated() {}

  protected void resetExtend() {}

  protected void closeExtend()
  {
    try
    {
      context.close();
    }
    catch (NamingException ignored)
    {
    }
    // Closed in its own try, so a NamingException from the first context does not keep this one
    // open.
    try
    {
      dirContext.close();
    }
    catch (NamingException ignored)
    {
    }
  }
}
