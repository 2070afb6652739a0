package palio.services.users;

/**
 * The roles a designer user can have (DS_ROLES.SYSTEM_ID).
 */
public class DesignerRoles
{
  /**
   * Every role name a designer user can hold.
   */
  public static final String[] ALL = {
    "designer",
    "designer-readonly",
    "task-manager",
    "versioner",
    "versioner-readonly"
  };
}
