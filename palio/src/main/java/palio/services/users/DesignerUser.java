/*
 * Represents a designer account on top of the base user, which is built from a login and an
 * instance name, and adds an id, a display name and a sorted role set. The constructor builds the
 * role set once. Role checks read that set directly, while callers only get an unmodifiable view
 * of it. Equality is decided by the base class plus a type check.
 */
package palio.services.users;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class DesignerUser extends PalioUser
{
//  ########################################
//  ############     D A T A       #########
//  ########################################

  static final long serialVersionUID = -6297785230983951812L;

  private final Long id;
  private final String name;
  private final Set roles;
  private final Set readonlyRoles;

//  ########################################
//  ############    M E T H O D S    #########
//  ########################################

  public String getName(){
    return name;
  }

  @SuppressWarnings("RedundantIfStatement")
  public boolean equals(Object obj){
    if (!super.equals(obj)) return false;
    // Two users that are equal in the base sense still differ unless the other object is also a
    // designer; id, name and roles play no part.
    if (!(obj instanceof DesignerUser)) return false;
    return true;
  }

  public boolean hasRole(String roleName){
    return roles.contains(roleName);
  }

  /**
   * Returns true on the first listed role the user holds; an empty argument list gives false.
   */
  public boolean hasAnyRole(String ... names){
    for(String name : names){
      if (roles.contains(name)) return true;
    }
    return false;
  }

  public Set getRoles(){
    return readonlyRoles;
  }

  public Long getId(){
    return id;
  }

  // ########################################
  // ######### C O N S T R U C T O R #########
  // ########################################

  public DesignerUser(Long id, String login, String instanceName, String name, String[] roleNames){
    super(login, instanceName);
    this.id = id;
    this.name = name;
    if (roleNames!=null) {
      roles = new TreeSet(Arrays.asList(roleNames));
      readonlyRoles = Collections.unmodifiableSet(roles);
    } else {
      roles = Collections.EMPTY_SET;
      readonlyRoles = Collections.EMPTY_SET;
    }
  }

  public String toString(){
    return "designer " + super.toString();
  }
}
