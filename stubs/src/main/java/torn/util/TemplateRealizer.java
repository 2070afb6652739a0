/*
 * Stand-in for the maker's absent torn framework, written from the project's calls.
 */
package torn.util;

import java.text.ParseException;
import java.util.Map;

/**
 * Fills a text template: each <code>${name}</code> is replaced by the value of
 * <code>name</code> in the argument map; <code>$$</code> stands for a single <code>$</code>.
 */
public final class TemplateRealizer
{
  private TemplateRealizer() {}

  public static String realizeTemplate(String template, Map args) throws ParseException
  {
    StringBuffer result = new StringBuffer(template.length() + 64);
    int length = template.length();
    int i = 0;
    while (i < length)
    {
      char c = template.charAt(i);
      if (c != '$')
      {
        result.append(c);
        i++;
        continue;
      }
      if (i + 1 < length && template.charAt(i + 1) == '$')
      {
        result.append('$');
        i += 2;
        continue;
      }
      if (i + 1 >= length || template.charAt(i + 1) != '{')
        throw new ParseException("'{' expected after '$'", i);
      int end = template.indexOf('}', i + 2);
      if (end == -1)
        throw new ParseException("Unclosed ${ in template", i);
      String name = template.substring(i + 2, end);
      if (args == null || !args.containsKey(name))
        throw new ParseException("No value for template variable " + name, i);
      result.append(args.get(name));
      i = end + 1;
    }
    return result.toString();
  }
}
