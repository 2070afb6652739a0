package palio.services.users;

import java.io.Serializable;

import torn.omea.net.User;

/**
 * A user logged into the designer services: his login and the name of the instance he belongs to.
 * Two users are equal when they are of the same kind and have the same login in the same instance.
 */
public class PalioUser implements User, Serializable
{
  static final long serialVersionUID = 3870923544310736146L;

  private final String login;
  private final String instanceName;

  public PalioUser(String login, String instanceName){
    this.login = login;
    this.instanceName = instanceName;
  }

  public String getLogin(){
    return login;
  }

  public String getInstanceName(){
    return instanceName;
  }

  public boolean equals(Object obj){
    // Comparing exact classes keeps an admin and a designer with the same login unequal, and keeps
    // equals symmetric across subclasses.
    if (obj == null || obj.getClass() != getClass()) return false;
    PalioUser user = (PalioUser) obj;
    return equal(login, user.login) && equal(instanceName, user.instanceName);
  }

  private static boolean equal(Object a, Object b){
    return a == null ? b == null : a.equals(b);
  }

  public int hashCode(){
    // A null field counts as 0. For example, a null login with instance "x" hashes to
    // "x".hashCode().
    return (login == null ? 0 : login.hashCode()) * 31 + (instanceName == null ? 0 : instanceName.hashCode());
  }

  public String toString(){
    // For example, "adm@test".
    return login + '@' + instanceName;
  }
}
