/*
 * Parses HTML-style Palio templates, where plain text is mixed with Palio commands and $-prefixed
 * comments. parseExecutable walks the text character by character, gathering literal text into
 * strings and asking the inherited parser to recognise a command at each position, so its result
 * is a list mixing text strings and parsed command objects. parseGetter and parseValue read one
 * value: a quoted string, a braced block that recurses into parseExecutable, a bracketed list, an
 * inherited getter, or a bare word turned into a literal, a call, a number, a date or text. A
 * command that fails to parse is reported with its line and column, and its text is kept as
 * literal.
 */
package palio.compiler.parser;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;

import palio.ClassMapping;
import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.Utils;
import palio.compiler.MethodCaller;
import palio.compiler.MethodParams;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.modules.Palio;
import palio.modules.Util;
import palio.pelements.PObject;

public class HTMLPalioLanguage extends PalioLanguage
{
  /**
   * The index points just past the opening character, so depth starts at 1 and each nested opener
   * raises it. The result's end is one past the matching endInstruction; with '\0' the rest of the
   * text is consumed.
   */
  public ParseResult parseExecutable(String text,int index,char endInstruction)
  {
    LinkedList commands=new LinkedList();
    int length=text.length();
    StringBuffer command=new StringBuffer(length-index);
    boolean escape=false;
    int depth=1;
    char space='\0';

    boolean compression=isCompression();

    char enterInstruction=getEnterChar(endInstruction);
    while(index < length)
    {
      char c=text.charAt(index);

      // A backslash before the end character yields that character alone, so it neither closes nor
      // nests; before anything else the backslash is kept and the character is handled normally
      // below.
      if(escape)
      {
        escape=false;
        if(c==endInstruction)
        {
          command.append(c);
          index++;
          continue;
        }
        else
          command.append('\\');
      }

      if(compression)
      {
        // With compression on, each run of whitespace becomes one character, a newline if the run
        // held any newline and a space otherwise, written only when the next non-whitespace
        // character arrives; whitespace still pending when the text runs out is dropped.
        if(PalioCompilerUtils.isWhitespace(c))
        {
          // konwersja
          space=PalioCompilerUtils.getOutputWhitespaceCharacter(space,c);
          index++;
          continue;
        }
        else
        {
          if(space!='\0')
          {
            command.append(space);
            space='\0';
          }
        }
      }
      if(c==enterInstruction)
      {
        depth++;
        command.append(c);
        index++;
        continue;
      }
      else if(c==endInstruction && --depth==0)
      {
        if(command.length()>0)
          commands.add(command.toString());
        return new ParseResult(commands,index+1);
      }
      else if(c=='\\')
      {
        index++;
        escape=true;
        continue;
      }
      ParseResult comment;
      if((comment=tryComment(text,index))!=null)
      {
        index=comment.end;
        continue;
      }
      else
      {
        // wyszukanie poleceń Palio
        try
        {
          // Before a recognised command is added, the text gathered so far is flushed so the list
          // keeps source order; the PREPROCESSOR marker is consumed but never added.
          ParseResult pr=super.parseExecutable(text,index,'\0');
          if(pr!=null)
          {
            index=pr.end;
            assert pr.result!=null;
            if(command.length()>0)
            {
              commands.add(command.toString());
              command.setLength(0);
            }
            if(pr.result!=PREPROCESSOR)
              commands.add(pr.result);
            continue;
          }
        }
        catch(palio.PalioException e)
        {
          // col holds the index of the last newline before the error, starting at -1, so index-col
          // is a 1-based column; for ab, newline, cd with the error at index 4, line is 2, col is
          // 2 and the column is 2.
          int line=1;
          int col=-1;
          // obliczanie kolumny z bαdem
          while(true)
          {
            int newline=text.indexOf('\n',col+1);
            if(newline==-1 || newline>=index)
              break;
            line++;
            col=newline;
          }
          writeError(line,index-col,e);
        }
      }
      command.append(c);
      index++;
    }

    // Running out of text while a closing character is still required means the block is
    // unterminated, so the result is null; at top level a trailing lone backslash and the
    // remaining text are kept.
    if(endInstruction!='\0')
    {
      return null;
    }
    else
    {
      if(escape)
        command.append('\\');
      if(command.length()>0)
        commands.add(command.toString());
      return new ParseResult(commands,length);
    }
  } // parseExecutable

  /**
   * Uses the current object's ID and code as the error context; if that object cannot be fetched,
   * the context falls back to the bare object ID.
   */
  private void writeError(int line,int column,Exception e)
  {
    Current current=Instance.getCurrent();
    try
    {
      PObject object=current.getInstance().getObject(current.getObjectID());
      StringBuffer buf=new StringBuffer(256);
      String context=buf.append(
        Messages.getLabel("Compiler.Error"))
        .append(object.getID()).append(" (")
        .append(object.getCode()).append(")").toString();
      buf.setLength(0);
      current.writeError(context,buf
        .append(Messages.getLabel("Compiler.InLine"))
        .append(line).append(Messages.getLabel("Compiler.InColumn"))
        .append(column).toString(),e.getMessage(),null);
    }
    catch(PalioException ex)
    {
      current.writeError(
        Messages.getLabel("Compiler.Error")+current.getObjectID(),
        Messages.getLabel("Compiler.InLine")+line
        +Messages.getLabel("Compiler.InColumn")+column,
        e.getMessage(),null);
    }
  }

  /**
   * Parsuje getter, który może być poprzedzony rzutowaniem na typ
   * podany w nawiasach, np. <code>(String) "tekst"</code>.
   */
  public ParseResult parseGetter(String text,int index)
    throws palio.PalioException
  {
    Class forceType=null;
    int length=text.length();
    index=PalioCompilerUtils.endOfWhitespace(text,index);
    if(index >= length)
      return null;
    // An optional cast in parentheses is resolved through ClassMapping; parenthesised text naming
    // no mapped class makes the whole getter return null instead of being read as a value.
    if(text.charAt(index)=='(')
    {
      int end=PalioCompilerUtils.endOfBracket(text,index+1,'(',')');
      if(end<=index)
        return null;
      if((forceType=ClassMapping.palioToJavaClass(
          text.substring(index+1,end)))==null)
      {
        return null;
      }
      index=end+1;
    }
    ParseResult pr=parseValue(text,index,length);
    if(forceType!=null && pr!=null)
    {
      return new ParseResult(new Language.Getter(
        ((Language.Getter)pr.result).target,forceType),pr.end);
    }
    return pr;
  }

  /**
   * Wszystkie dane potrzebne Getterowi są przechowywane w uniwersalnym
   * karcie zawierającym dwa elementy. Element pierwszy jest pewnym obiektem,
   * który ma być zwrócony. Drugi element jest klasą tego wyniku.
   */
  private ParseResult parseValue(String text,int index,int limit)
    throws palio.PalioException
  {
    int start=PalioCompilerUtils.endOfWhitespace(text,index);
    if(start >= limit)
      return null;
    char c=text.charAt(start);
    // A quoted value may run past its closing quote up to the next , ) } ] ; or the limit, and
    // quoted parts are skipped whole so delimiters inside them do not end it. Trailing whitespace
    // is trimmed and transform removes the quotes and escapes.
    if(c=='"')
    {
      // napis w notacji version=1
      int end=start;
      do
      {
        c=text.charAt(end);
        if(c=='"')
        {
          if((end=Version1.invertedCommasEnd(text,end))==-1)
            break;
        }
        else if(c==','||c==')'|| c=='}'|| c==']'|| c==';')
        {
          break;
        }
        end++;
      }
      while(end < limit);

      // An unclosed quote leaves end at -1, so the value falls through to the later attempts.
      if(end!=-1)
      {
        return new ParseResult(new Language.Getter(Version1.transform(
          text.substring(start,PalioCompilerUtils.startOfWhitespace(
          text,end))),String.class),end);
      }
    }

    ParseResult pr=null;

    // wyszukiwanie kodu Palio. Klasą stałej jest
    // palio.compiler.PalioCode.class.
    if(c=='{' && (pr=parseExecutable(text,start+1,'}'))!=null)
    {
      return new ParseResult(new Language.Getter(
        new PalioCode((LinkedList)pr.result),PalioCode.class),pr.end);
    }

    // wyszukiwanie tablicy [ ..., ... ]
    if(c=='[' && (pr=parseParams(text,start+1))!=null)
    {
      return new ParseResult(new Language.Getter(
        ((MethodParams)pr.result).objects,Object[].class),pr.end+1);
    }

    // wyszukiwanie gettera w notacji Palio
    if((pr=super.parseGetter(text,start))!=null)
    {
      return pr;
    }
    // A bare word runs up to the first of ) } ] , ; with trailing whitespace trimmed; with no such
    // delimiter, or an empty word, the value is not recognised.
    index=PalioCompilerUtils.indexOfAnyLetter(text,")}],;",start);
    index=PalioCompilerUtils.startOfWhitespace(text,index);

    if(index==-1 || index==start)
    {
      return null;
    }

    String word=text.substring(start,index);
    // Only lowercase null, true and false are literals; sysdate and defaultpage match in any case
    // and become MethodCaller wrappers around static methods; if reflection cannot find the
    // method, the word falls through to the number and date attempts.
    if(word.equals("null"))
      return new ParseResult(new Language.Getter(null,Object.class),index);
    else if(word.equals("false"))
      return new ParseResult(new Language.Getter(Boolean.FALSE,Boolean.class),index);
    else if(word.equals("true"))
      return new ParseResult(new Language.Getter(Boolean.TRUE,Boolean.class),index);
    else if(word.toLowerCase().equals("sysdate"))
    {
      try
      {
        return new ParseResult(new Language.Getter(new MethodCaller(null,
          Util.class.getDeclaredMethod("sysDate",(Class[])null),
          null),Date.class),index);
      }
      catch(NoSuchMethodException e)
      {
      }
    }
    else if(word.toLowerCase().equals("defaultpage"))
    {
      try
      {
        return new ParseResult(new Language.Getter(new MethodCaller(null,
          Palio.class.getDeclaredMethod("defaultPageID",(Class[])null),
          null),Long.class),index);
      }
      catch(NoSuchMethodException e)
      {
      }
    }
    // The attempts run in fixed order: 12 becomes a Long, while 1.5 and 99999999999999999999,
    // which overflows long, fail as Long and become BigDecimal; the first date format that parses
    // wins, and anything left is plain text.
    try // w przypadku Long
    {
      return new ParseResult(new Language.Getter(Long.valueOf(word),
        Long.class),index);
    }
    catch(Exception e)
    {
    }
    try // w przypadku Big Decimal
    {
      return new ParseResult(new Language.Getter(new BigDecimal(word),
        BigDecimal.class),index);
    }
    catch(Exception e)
    {
    }
    try // w przypadku TimeStamp
    {
      return new ParseResult(new Language.Getter(
        Utils.timeStampFormat1.parse(word),Date.class),index);
    }
    catch(Exception e)
    {
    }
    try // w przypadku TimeStamp
    {
      return new ParseResult(new Language.Getter(
        Utils.timeStampFormat2.parse(word),Date.class),index);
    }
    catch(Exception e)
    {
    }
    try // w przypadku Date
    {
      return new ParseResult(new Language.Getter(
        Utils.dateFormat.parse(word),Date.class),
        index);
    }
    catch(Exception e)
    {
    }
    try // w przypadku Date
    {
      return new ParseResult(new Language.Getter(
        Instance.getCurrent().getInstance().getDateFormat().parse(word),
        Date.class),index);
    }
    catch(Exception e)
    {
    }
    // nierozpoznane słowo traktowane jest jako napis
    return new ParseResult(new Language.Getter(word,String.class),index);
  }

  private ParseResult tryComment(String text,int index)
  {
    int length=text.length();
    if(index+2 >= length)
      return null;

    if(text.charAt(index++)!='$')
      return null;

    if(text.charAt(index++)!='/')
      return null;
    else if(text.charAt(index)=='/')
    {
      int end=text.indexOf('\n',index+1);
      return new ParseResult(null,end!=-1?end+1:length);
    }
    else if(text.charAt(index)=='*')
    {
      int end=text.indexOf("$*/",index+1);
      if(end!=-1)
      {
        return new ParseResult(null,end+3);
      }
    }
    return null;
  }

  /**
   * Only ) and } have nesting openers; for any other end character, including '\0', the opener is
   * '\0'.
   */
  public static char getEnterChar(char endInstruction)
  {
    switch(endInstruction)
    {
      case ')':
        return '(';
      case '}':
        return '{';
    }
    return '\0';
  }

  private static class Version1
  {
    /**
     * Odnajduje zakończenie stałego napisu Palio zapisanego w oryginalnej
     * wersji Palio.
     */
    public static int invertedCommasEnd(String text,int index)
    {
      boolean escape=false;
      int length=text.length();
      while(++index<length)
      {
        char c=text.charAt(index);
        if(escape)
        {
          escape=false;
        }
        else if(c=='\\')
        {
          escape=true;
        }
        else if(c=='"')
        {
          return index;
        }
      }
      return -1;
    }

    /**
     * Usuwa cudzysłowia i sekwencje ucieczki.
     * @param quoted string ujęty w cudzysłowem wraz z ucieczkami
     */
    public static String transform(String quoted)
    {
      assert quoted.charAt(0)=='\"';
      StringBuffer buf=new StringBuffer(quoted.length()-2);
      // The first and last characters, the quotes, are left out; known escapes are decoded and
      // unknown ones keep their backslash, so backslash q stays as written.
      for(int i=1,l=quoted.length()-1;i < l;i++)
      {
        char c=quoted.charAt(i);
        if(c=='\\')
        {
          c=quoted.charAt(++i);
          switch(c)
          {
            case 'n':
              buf.append('\n');
              break;
            case '"':
              buf.append('"');
              break;
            case '\'':
              buf.append('\'');
              break;
            case '\\':
              buf.append('\\');
              break;
            case 't':
              buf.append('\t');
              break;
            case 'f':
              buf.append('\f');
              break;
            case 'r':
              buf.append('\r');
              break;
            default:
              buf.append('\\').append(c);
          }
        }
        else
        {
          buf.append(c);
        }
      }
      return buf.toString();
    } // transform
  }
} // class
