/*
 * Holds the string constants that name portal import options: delete-all, plus ignore flags for
 * media, privs, roles, tasks and params.
 */
package palio.services.portal;

public class PortalImportOptions {

  public static final String DELETE_ALL    = "delete-all";
  public static final String IGNORE_MEDIA  = "ignore-media";
  public static final String IGNORE_PRIVS  = "ignore-privs";
  public static final String IGNORE_ROLES  = "ignore-roles";
  public static final String IGNORE_TASKS  = "ignore-tasks";
  public static final String IGNORE_PARAMS = "ignore-params";

}
