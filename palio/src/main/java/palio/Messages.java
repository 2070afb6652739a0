package palio;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised labels of the server messages (bundle <code>palio/messages</code>).
 */
public final class Messages
{
  private static final ResourceBundle bundle = ResourceBundle.getBundle("palio/messages");

  /**
   * Returns the label of the key, or the key itself when the bundle has no such label
   * @param key label key, e.g. <code>Error.NoObject</code>
   * @return label
   */
  public static String getLabel(String key)
  {
    try
    {
      return bundle.getString(key);
    }
    catch (MissingResourceException e)
    {
      // A missing label shows as its key, so an untranslated message still names the error it
      // stands for.
      return key;
    }
  }
}
