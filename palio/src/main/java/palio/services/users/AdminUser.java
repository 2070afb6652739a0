package palio.services.users;

/**
 * The administrator of an instance, given by the instance's &lt;admin user password&gt; configuration.
 */
public class AdminUser extends PalioUser
{
  static final long serialVersionUID = -2157309913207312843L;

  public AdminUser(String login, String instanceName){
    super(login, instanceName);
  }

  /**
   * For example, "admin adm@test".
   */
  public String toString(){
    return "admin " + super.toString();
  }
}
