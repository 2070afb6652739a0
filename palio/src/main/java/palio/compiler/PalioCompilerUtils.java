package palio.compiler;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

import palio.ClassMapping;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Klasa zawierajῠca implementacje u¿ytecznych funkcji kompilatora.
 */
public final class PalioCompilerUtils
{
  public final static String WHITESPACE=" \n\t\r\f";

  /**
   * Sprawdza czy znak jest bia³ym znakiem. Do bia³ych znaków zaliczane
   * s¹ nastêpuj¹ce znaki: spacja, nowa linia, tabulatora, powrˇt na
   * pocz¹tek wiersza i nowa strona.
   * @param c znak do sprawdzenia
   * @return <code>true</code> je¿eli znak jest bia³ym znakiem, w przeciwnym
   * wypadku <code>false</code>
   */
  public static boolean isWhitespace(char c)
  {
    switch(c)
    {
      case ' ':
      case '\n':
      case '\t':
      case '\r':
      case '\f':
        return true;
      default:
        return false;
    }
  }

  /**
   * Zwraca znak odpowiedni dla kodu wynikowego  je¿eli przynajmniej
   * jeden z podanych parametrów równy jest <code>'\n'</code>, w przeciwnym
   * wypadku zwraca <code>' '</code>.
   * @param ch1 pierwszy znak
   * @param ch2 drugi znak
   * @return "wzorowy" znak
   */
  public static char getOutputWhitespaceCharacter(char ch1,char ch2)
  {
    // A newline anywhere in a collapsed whitespace run wins, so line breaks survive compression: "
    // \n\t" becomes '\n', "  \t" becomes ' '.
    if(ch1=='\n' || ch2=='\n')
      return '\n';
    return ' ';
  }

 /**
  * Znajduje indeks pierwszej litery od indeksu <code>start</code> wśród liter
  * zawartych w przekazanym napisie. Za literę zostałuje uznany każdy znak
  * z odpowiednim kodem ascii (czyli polskie i inne znaki są traktowane jak
  * litery).
  * @param s napis do przeszukania
  * @param letters napis zawierający litery
  * @param start indeks początkowy
  * @return najmniejszy indeks wystąpienia litery lub <code>-1</code>
  * nie znaleziono pasującej litery
  */
  public static int indexOfAnyLetter(String s,String letters,int start)
  {
    // Each character of s from start is looked up in letters, which acts as a character set; a
    // start at or past the end returns -1.
    int length=s.length();
    for(int i=start;i < length;i++)
    {
      int c=letters.indexOf(s.charAt(i));
      if(c!=-1) return i;
    }
    return -1;
  }

 /**
  * Poszukuje zakończenia stałej numerycznej zawartej w napisie. Zwraca
  * index pierwszego znaku po stałej.
  * @param s napis do przeszukania
  * @param start index początkowy
  * @return <code>int</code> index wskazujący na pierwszy znak po stałej.
  */
  public static int endOfLong(String s,int start)
  {
    // Accepts digits only, with no sign, dot or exponent: "123abc" from 0 gives 3, and a non-digit
    // at start gives start unchanged.
    for(int l=s.length();start < l;start++)
    {
      char c=s.charAt(start);
      if(c<'0' || c>'9')
        break;
    }
    return start;
  }

 /**
  * Poszukuje zakończenia słowa. Słowem są takie znaki alfanumeryczne, które
  * rozpoczynają się od litery.
  * @param s napis do przeszukania
  * @param i index początkowy
  * @return <code>int</code> index wskazujący na pierwszy znak po słowie.
  */
  public static int endOfWord(String s,int i)
  {
    char c;
    // The first character must be an ASCII letter or '_', and digits are allowed only after it;
    // otherwise i comes back unchanged.
    if(i<s.length() && (((c=s.charAt(i))>='a' && c<='z')
      || (c>='A' && c<='Z') || c=='_'))
    {
      for(i++;i < s.length();i++)
      {
        c=s.charAt(i);
        if((c<'a' || c>'z') && (c<'A' || c>'Z')
          && (c<'0' || c>'9') && c!='_')
        {
          break;
        }
      }
    }
    return i;
  }

 /**
  * Poszukuje zakończenia wyrażenia alfanumerycznego zawartego w kodzie
  * Palio. Za wyrażenie nie są uznawane wyrażenia rozpoczynające się od
  * znaku <code>'.'</code> i kończące na <code>'.'</code>.
  * @param code kod do przeszukania
  * @param i index początkowy
  * @return <code>int</code> index pierwszego niepasującego znaku lub
  * <code>i</code> w razie niemożliwości dopasowania do wzorca
  */
  public static int endOfCode(String code,int i)
  {
    int start=i;
    char c;
    if(i<code.length() && (((c=code.charAt(i))>='a' && c<='z')
      || (c>='A' && c<='Z') || c=='_'))
    {
      // notDot is false right after a dot, so two dots in a row stop the scan. If the scan stops
      // just after a dot, start is returned: "a.b c" gives 3, but "a." and "a..b" give 0.
      boolean notDot=true;
      for(i++;i < code.length();i++)
      {
        c=code.charAt(i);
        if( !((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') ||
          c=='_' || (c=='.' && notDot)))
        {
          break;
        }
        notDot=c!='.';
      }
      if(!notDot) return start;
    }
    return i;
  }

  /**
   * Szuka pierwszego nie bia³ego znaku.
   * @param s string do przeszukania
   * @param index index po³˝enia od którego przeszukiwany jest string
   * @return <code>int</code> index pierwszego nie bia³ego znaku <code>
   * s</code> lub d³ugość <code>s</code>, jeżeli bia³y znak nie zosta³ znaleziony.
   */
  public static int endOfWhitespace(String s,int index)
  {
    int length=s.length();
    while(index < length)
    {
      if(!isWhitespace(s.charAt(index)))
        break;
      index++;
    }
    return index;
  }

  /**
   * Odnajduje pozycję zamykającego cudzysłowia napisu rozpoczętego od
   * cudzysłowia.
   * @param text tekst do przeszukania
   * @param start index pierwszego cudzysłowia
   * @return <code>int</code> index zamykającego cudzysłowia lub <code>
   * -1</code> w przypadku nie znalezienia cudzysłowia zamykającego
   */
  public static int endOfString(String text,int start)
  {
    boolean escape=false;
    int length=text.length();
    // start must be the opening quote, which the pre-increment skips. A backslash escapes the next
    // character, so \" does not close the string.
    while(++start < length)
    {
      char c=text.charAt(start);
      if(!escape)
      {
        if(c=='"') break;
        if(c=='\\') escape=true;
      }
      else escape=false;
    }
    if(start < length)
      return start;
    return -1;
  }

  /**
   * Odnajduje indeks zamykającego znaku otwieranego nawiasu. W
   * <{@link #endOfString}> porównywane są także cudzysłowia.
   * @param text tekst do przeszukania
   * @param start index pierwszego nawiasu
   * @return <code>int</code> index zamykającego nawiasu lub <code>
   * -1</code> w przypadku nie znalezienia nawiasu zamykającego
   */
  public static int endOfBracket(String text,int start,char open,char close)
  {
    // start must be the index of the opening bracket. Only the given pair is counted, and quoted
    // strings are skipped, so brackets inside quotes are ignored. Running off the end, or into an
    // unclosed string, gives -1.
    int brackets=1;
    int length=text.length();
    while(brackets > 0)
    {
      if(++start >= length)
        return -1;
      char c=text.charAt(start);
      if(c=='"')
      {
        start=endOfString(text,start);
        if(start==-1)
          return -1;
      }
      else if(c==open) brackets++;
      else if(c==close) brackets--;
    }
    return start;
  }

  // zwraca indeks pod którym wystąpił operator
  public static int indexOfOperator(String text,char operator,int lo,int hi)
  {
    // Strings and (), {}, [] groups are jumped over as a whole, so only a top-level occurrence in
    // [lo, hi) is found.
    while(lo < hi)
    {
      char c=text.charAt(lo);
      if(c==operator)
        return lo;
      if(c=='"') lo=endOfString(text,lo);
      if(c=='(') lo=endOfBracket(text,lo,'(',')');
      if(c=='{') lo=endOfBracket(text,lo,'{','}');
      if(c=='[') lo=endOfBracket(text,lo,'[',']');
      if(lo==-1)
        return -1;
      lo++;
    }
    return -1;
  }

  /**
   * Locates the operator's first character at top level, then checks the rest; operator must be
   * non-empty. On a partial match lo++ resumes one past that character.
   */
  public static int indexOfOperator(String text,String operator,int lo,int hi)
  {
    for(;lo < hi;lo++)
    {
      lo=indexOfOperator(text,operator.charAt(0),lo,hi);
      if(lo==-1)
        return -1;
      if(text.startsWith(operator,lo))
        return lo;
    }
    return -1;
  }

  // szuka wstecz miejsca pierwszego niebiałego znaku
  public static int startOfWhitespace(String text,int index)
  {
    // Returns the index just after the last non-whitespace character before index; for "ab  )" and
    // index 4 it gives 2. A negative index gives -1.
    if(index<0)
      return -1;
    while(index!=0)
    {
      if(!isWhitespace(text.charAt(index-1)))
        break;
      --index;
    }
    return index;
  }

  /**
   * Odnajduje zakończenie stałego napisu Palio zapisanego w języku
   * Palio. Zwykłe napisy zapisywane są jako wartości pomiędzy
   * cudzysłowami, w których znaki '\' charakteryzują znaki specjalne
   * lub stanowią znak zwykły.
   * @param text tekst, na którym wykonywane jest przetrząsanie
   * @param index indeks pierwszego cudzysłowia
   * @return tablica <{@link ParseResult}>
   */
  public static ParseResult parseString(String text,int index,int limit)
  {
    // index must point at the opening quote. Unknown escapes keep their backslash, so \x stays
    // "\x". A string not closed before limit gives null; end is one past the closing quote.
    if(text.charAt(index++)!='"')
      return null;
    StringBuffer strCode=new StringBuffer(128);
    boolean escape=false;
    for(;index<limit;index++)
    {
      char c=text.charAt(index);
      if(!escape)
      {
        if(c=='"')
          break;
        if(c=='\\')
          escape=true;
        else
          strCode.append(c);
      }
      else
      {
        escape=false;
        switch(c)
        {
          case 'n':
            strCode.append('\n');
            break;
          case '"':
            strCode.append('"');
            break;
          case '\'':
            strCode.append('\'');
            break;
          case '\\':
            strCode.append('\\');
            break;
          case 't':
            strCode.append('\t');
            break;
          case 'f':
            strCode.append('\f');
            break;
          case 'r':
            strCode.append('\r');
            break;
          default:
            strCode.append('\\').append(c);
        }
      } // if(escape)
    } // for
    if(index>=limit)
      return null;
    return new ParseResult(
      ConstantsCache.cache(strCode.toString()),index+1);
  }

  /**
   * Przetrząsa kod źródłowy w poszukiwaniu wyrażenia rzutowania
   * javowego.
   */
  public static ParseResult parseClassCast(String text,int index,int limit)
  {
    if(index >= limit)
      return null;
    // After this increment index points past '(', and endOfBracket starts scanning from the
    // character after index. A -1 result is caught by the end<=index check.
    if(text.charAt(index++)!='(')
      return null;
    int end=endOfBracket(text,index,'(',')');
    if(end<=index)
      return null;
    Class cls=null;
    if((cls=ClassMapping.palioToJavaClass(text.substring(index,end)))!=null)
    {
      return new ParseResult(cls,end+1);
    }
    return null;
  }

  /**
   * Odnajduje metodę o podanej nazwie i typach parametrów.
   */
  public static Method matchMethod(Class declarator,String methodName,
    Class paramTypes[])
  {
    try
    {
      // An exact signature match wins; a null paramTypes looks up a no-argument method and returns
      // null if there is none.
      return declarator.getDeclaredMethod(methodName,paramTypes);
    }
    catch(NoSuchMethodException e)
    {
    }
    // ręczne dopasowywanie metody
    if(paramTypes == null)
      return null;
    // najpierw sprawdzane są interfejsy
    Method methods[]=declarator.getDeclaredMethods(),found=null;
    // getDeclaredMethods has no fixed order, so sorting by signature makes the choice among equal
    // candidates repeatable.
    Arrays.sort(methods,Comparator.comparing(Method::toString)); // stała kolejność
    // Only methods declared on this class take part, not inherited ones. In the first pass every
    // parameter must be an interface that the argument class itself lists.
    for(int i=0;i<methods.length;i++)
    {
      if(!methods[i].getName().equals(methodName))
        continue;
      // funkcja musi mieć dokładnie taką samą liczbę argumentów
      Class mParamTypes[]=methods[i].getParameterTypes();
      if(mParamTypes.length != paramTypes.length)
        continue;
      boolean matched=true;
      for(int j=0;j<mParamTypes.length;j++)
      {
        if(!mParamTypes[j].isInterface()
          || !PalioCompilerUtils.checkInterface(mParamTypes[j],paramTypes[j]))
        {
          matched=false;
          break;
        }
      }
      // When several candidates match, the one whose parameters are all assignable to the current
      // pick's parameters replaces it.
      if(matched && (found==null || moreSpecific(methods[i],found)))
        found=methods[i];
    }
    if(found!=null)
      return found;
    // jeśli dopasowanie do interfejsu się nie udało, to sprawdzana jest
    // hierarchia
    for(int i=0;i<methods.length;i++)
    {
      if(!methods[i].getName().equals(methodName))
        continue;
      // funkcja musi mieć dokładnie taką samą liczbę argumentów
      Class mParamTypes[]=methods[i].getParameterTypes();
      if(mParamTypes.length != paramTypes.length)
        continue;
      boolean matched=true;
      for(int j=0;j<mParamTypes.length;j++)
      {
        if(!mParamTypes[j].isAssignableFrom(paramTypes[j]))
        {
          matched=false;
          break;
        }
      }
      if(matched && (found==null || moreSpecific(methods[i],found)))
        found=methods[i];
    }
    return found;
  }

  // sprawdza, czy parametry m1 są węższe od parametrów m2 (jak wybiera javac)
  private static boolean moreSpecific(Method m1,Method m2)
  {
    // Assumes both methods have the same parameter count, which both matching passes guarantee.
    Class p1[]=m1.getParameterTypes(),p2[]=m2.getParameterTypes();
    for(int j=0;j<p1.length;j++)
      if(!p2[j].isAssignableFrom(p1[j]))
        return false;
    return true;
  }

  // sprawdza, czy przekazany typ implelentuje interfejs
  /*
   * @param interf klasa interfejsu
   * @param type klasa do porówania
   * @return <code>true</code> jeśli klasa implementuje interfejs
   */
  private static boolean checkInterface(Class interf,Class type)
  {
    // Only interfaces declared directly by type count; those of superclasses or inherited through
    // superinterfaces do not.
    Class interfaces[]=type.getInterfaces();
    for(int i=0;i < interfaces.length;i++)
    {
      if(interf.equals(interfaces[i]))
        return true;
    }
    return false;
  }

  /**
   * Zwraca moduł o podanej nazwie.
   */
  public static Object getModule(String name)
    throws PalioException
  {
    // The name is lower-cased, so module names are case-insensitive; a missing module throws
    // rather than returning null.
    Module o=Instance.getCurrent().getInstance()
      .getModule(name.toLowerCase());
    if(o==null)
      throw new PalioException(Messages.getLabel("Error.NotFoundModule"),name);
    return o;
  }

  /**
   * Sprawdza, czy wszystkie faktyczne parametry są napisami.
   */
  public static boolean allText(Class types[])
  {
    // These checks compare classes exactly, so subclasses fail, and an empty array returns true.
    for(int i=0;i<types.length;i++)
    {
      if(types[i]!=String.class)
        return false;
    }
    return true;
  }

  /**
   * Sprawdza, czy wszystkie parametry są liczbami całkowitymi.
   */
  public static boolean allLong(Class types[])
  {
    for(int i=0;i<types.length;i++)
    {
      if(types[i]!=Long.class)
        return false;
    }
    return true;
  }

  /**
   * Sprawdza, czy wszystkie parametry posiadają typ <code>Long</code> lub
   * <code>BigDecimal</code>
   */
  public static boolean allLongOrBigDecimal(Class types[])
  {
    for(int i=0;i<types.length;i++)
    {
      Class type=types[i];
      if(type!=Long.class && type!=BigDecimal.class)
        return false;
    }
    return true;
  }

  /**
   * Sprawdza, czy wszystkie wartości z tablicy są prawdą.
   */
  public static boolean allTrue(boolean v[])
  {
    for(int i=0;i<v.length;i++)
      if(!v[i])
        return false;
    return true;
  }
}
