/*
 * Hashes passwords with the instance's message digest, checks a stored hash against a freshly
 * computed one, and joins first and last names.
 */
package palio.util;

import palio.Instance;

import torn.omea.utils.JavaUtils;

public class Passwords
{
  public static boolean testPassword(byte[] maskedPassword, String plainPassword, Instance instance)
  {
    return JavaUtils.comparePasswords(maskedPassword, maskPassword(plainPassword, instance));
  }

  public static byte[] maskPassword(String passwd, Instance instance)
  {
    // Null or empty input yields null instead of a digest, so testPassword compares the stored
    // value against null for an empty attempt.
    if (passwd==null) return null;
    if (passwd.length()==0) return null;
    synchronized (instance.getMessageDigest()) { // one digest per instance, shared by all threads
      return instance.getMessageDigest().digest(passwd.getBytes());
    }
  }

  public static String userName(String firstName, String lastName)
  {
    if (JavaUtils.comparePasswords(firstName, null)) return (JavaUtils.comparePasswords(lastName, null) ? null : lastName);
    if (JavaUtils.comparePasswords(lastName, null)) return firstName;
    return firstName + ' ' + lastName;
  }
}
