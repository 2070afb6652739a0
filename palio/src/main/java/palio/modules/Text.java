/*
 * Static, null-tolerant string helpers, registered under the module name "text" when the class is
 * first initialised. Most public methods return null, false, 0 or -1 for a null input rather than
 * throwing. Overloads that take Long or Boolean arguments unbox them and forward to private int or
 * boolean versions, which hold the actual logic. The two rule tables feed permutation(Object[],
 * Object[]), which expands words into every spelling variant the rules can reach.
 */
package palio.modules;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

public class Text extends Module implements Constants {
    private static final String VERSION = "1.0.9";
    /**
     * Each entry is a {from, to} pair in the shape permutation(Object[], Object[]) expects; this
     * table mostly maps plain letters to diacritic forms, and doubled letters to single ones.
     */
    public static Object[][] defaultPermRules1;
    public static Object[][] defaultPermRules2;
    static {
        ModuleManager.registerModule("text", Text.class, ModuleManager.STANDARD);
        defaultPermRules1 = new Object[][] {
            {"i","j"},{"j","y"},{"ss","s"},
            {"mm","s"},{"nn","n"},{"tt","t"},
            {"ll","l"},{"v","w"},{"x","ks"},
            {"l","ł"},{"a","ą"},{"c","ć"},
            {"e","ę"},{"n","ń"},{"o","ó"},
            {"s","ś"},{"z","ź"},{"z","ż"}
        };
        // Mostly the reverse of defaultPermRules1: diacritic letters back to plain ones, plus a
        // few letter swaps.
        defaultPermRules2 = new Object[][] {
            {"y","j"},{"j","i"},{"w","v"},
            {"ks","x"},{"ł","l"},{"ą","a"},
            {"ć","c"},{"ę","e"},{"ń","n"},
            {"ó","o"},{"ś","s"},{"ź","z"},{"ż","z"}
        };
    }

    public Text( Instance instance ) {super(instance);}
    
    public String getVersion() {return VERSION;}
    
    // -----------------------------------------------------------------------
    // String manipulation & transformation
    // -----------------------------------------------------------------------

    public static String replaceRegex( String in, String expr, String repl ) {
        return (in != null) ? in.replaceAll(expr,repl) : null;
    }

    /**
     * An empty "from" returns the input unchanged; without that check indexOf would match at the
     * same index forever and the loop would never end. The text before startIndex is copied
     * verbatim. Example: replace("aXbX","X","-",2) copies "aX", finds X at 3, appends "b-", then
     * finds nothing more, giving "aXb-".
     */
    private static String replace( String in, String from, String to, int startIndex ) {
        if( in == null || from.length() == 0 ) return in;
        StringBuffer out = new StringBuffer(in.length()+128);
        if( startIndex > 0 ) out.append( in.substring(0, startIndex) );
        int i;
        while( true ) {
            i = in.indexOf(from, startIndex);
            if( i == -1 ) {
                return out.append( in.substring(startIndex) ).toString();
            }
            out.append( in.substring(startIndex, i) );
            out.append(to);
            // Scanning resumes after the match, so inserted text is never rescanned:
            // replace("aa","a","aa") gives "aaaa" rather than looping.
            startIndex = i + from.length();
        }
    }

    public static String replace( String in, String from, String to ) {
        return replace(in,from,to,0);
    }
    /**
     * startIndex must be non-null; it is unboxed before the call.
     */
    public static String replace( String in, String from, String to, Long startIndex ) {
        return replace(in,from,to,startIndex.intValue());
    }

    /**
     * If there is no match the original string is returned and the partly filled buffer is
     * discarded.
     */
    private static String replaceFirst( String in, String from, String to, int startIndex ) {
        if( in == null ) return null;
        StringBuffer out = new StringBuffer(in.length()+to.length());
        if( startIndex > 0 ) out.append( in.substring(0, startIndex) );
        int i = in.indexOf(from, startIndex);
        if( i == -1 ) return in;
        out.append( in.substring(startIndex, i) );
        out.append(to);
        return out.append( in.substring(i+from.length()) ).toString();
    }

    public static String replaceFirst( String in, String from, String to ) {
        return replaceFirst(in,from,to,0);
    }
    public static String replaceFirst( String in, String from, String to, Long startIndex ) {
        return replaceFirst(in,from,to,startIndex.intValue());
    }

    /**
     * Only the first character of charFrom and charTo is used, so both must be non-empty.
     */
    public static String replaceChar( String in, String charFrom, String charTo ) {
        return (in != null) ? in.replace(charFrom.charAt(0),charTo.charAt(0)) : null;
    }

    public static String replaceFirstRegex( String in, String expr, String repl ) {
        return (in != null) ? in.replaceFirst(expr,repl) : null;
    }

    /**
     * The whole text must match expr, not just a part of it; a null text yields FALSE rather than
     * null.
     */
    public static Boolean matchRegex( String text, String expr ) {
        return (text != null) ? Boolean.valueOf(text.matches(expr)) : Boolean.FALSE;
    }

    public static Object[] splitRegex( String in, String expr ) {
        return (in != null) ? in.split(expr) : null;
    }

    /**
     * StringTokenizer treats each character of the delimiter as a separate delimiter and never
     * yields empty tokens. Example: split("a,,b", ",") gives {"a","b"}; with returnDelims it gives
     * {"a",",",",","b"}. The array is sized by countTokens, and the pre-increment fills it from
     * index 0.
     */
    private static Object[] split( String in, String delimeter, boolean returnDelims ) {
        if( in == null ) return null;
        StringTokenizer st = new StringTokenizer(in, delimeter, returnDelims);
        Object[] results = new Object[st.countTokens()];
        int c = -1;
        while( st.hasMoreElements() ) {
            results[++c] = st.nextElement();
        }
        return results;
    }

    public static Object[] split( String in, String delimter ) {return split(in,delimter,false);}
    public static Object[] split( String in, String delimter, Boolean returnDelims ) {
        return split(in,delimter,returnDelims.booleanValue());
    }

    public static String join( Object[] list ) {return join(list,null);}
    /**
     * Null elements are skipped, and the separator is written only between non-null elements, so
     * join({"a",null,"b"},"-") gives "a-b". The result is null when the list is null or empty, or
     * when nothing non-empty was appended.
     */
    public static String join( Object[] list, String separator ) {
        if( list == null || list.length == 0 ) return null;
        if( separator == null ) separator = "";
        StringBuffer buff = new StringBuffer(1024);
        boolean isSepWriteable = false;
        for( int i=0; i<list.length; i++ ) {
            if( list[i] != null ) {
                if( isSepWriteable ) {
                    buff.append(separator);
                } else {
                    isSepWriteable = true;
                }
                buff.append(list[i]);
            }
        }
        return (buff.length() > 0) ? buff.toString() : null;
    }

    /**
     * Only the space character is removed; tabs and line breaks stay.
     */
    public static String removeSpaces( String in ) {
        if( in == null ) return null;
        StringBuffer buff = new StringBuffer(in.length());
        int length = in.length();
        for( int i=0; i<length; i++ ) {
            char ch = in.charAt(i);
            if( ch == ' ' ) continue;
            buff.append(ch);
        }
        return buff.toString();
    }
    
    
    public static String toLower( String in ) {
        return (in != null) ? in.toLowerCase() : null;
    }
    
    public static String toUpper( String in ) {
        return (in != null) ? in.toUpperCase() : null;
    }
    
    /**
     * Only the first character changes case; the rest of the string is kept as is.
     */
    public static String toUpperFirst( String in ) {
        if( in != null ) {
            if( in.length() == 0 ) return in;
            char[] chars = in.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            return new String(chars);
        } else return null;
    }
    
    public static String toInitCap( String in ) {
        if( in != null ) {
            StringBuffer buff = new StringBuffer(1024);
            char[] cc;
            // The delimiters are returned as tokens too, so the output keeps every separator.
            // Tokens are never empty, which makes cc[0] safe. Each word is capitalised and the
            // rest of it lowercased: "hELLO wORLD" becomes "Hello World". A hyphen is not a
            // delimiter, so "jean-luc" becomes "Jean-luc".
            StringTokenizer stk = new StringTokenizer(in," \t\n\r\f,./?!:;\"|()[]{}<>",true);
            while( stk.hasMoreTokens() ) {
                cc = stk.nextToken().toCharArray();
                cc[0] = Character.toUpperCase(cc[0]);
                for( int i=1; i < cc.length; i++ ) cc[i] = Character.toLowerCase(cc[i]);
                buff.append(cc);
            }
            return buff.toString();
        } else return null;
    }
    /**
     * A null toIndex means "to the end", and a toIndex past the end is clamped rather than
     * throwing: subString("abc",1,10) gives "bc". fromIndex must be non-null and within range.
     */
    public static String subString( String in, Long fromIndex, Long toIndex ) {
        if( in == null ) return null;
        int end = (toIndex != null) ? toIndex.intValue() : in.length();
        int start = fromIndex.intValue();
        return ( end < in.length() ) ? in.substring( start, end ) : in.substring( start );
    }
    public static String subString( String in, Long fromIndex ) {
        return (in != null) ? in.substring(fromIndex.intValue()) : null;
    }

    /**
     * A null string counts as length 0.
     */
    public static Long stringLen( String in ) {
        return (in != null) ? new Long(in.length()) : LONG_ZERO;
    }
    
    /**
     * A null input reports -1, the same as "not found".
     */
    public static Long indexOf( String in, String what ) {
        return (in != null) ? new Long(in.indexOf(what)) : LONG_MINUS_ONE;
    }
    public static Long indexOf( String in, String what, Long startIndex ) {
        return (in != null) ? new Long(in.indexOf(what,startIndex.intValue())) : LONG_MINUS_ONE;
    }
    public static Long lastIndexOf( String in, String what ) {
        return (in != null) ? new Long(in.lastIndexOf(what)) : LONG_MINUS_ONE;
    }
    public static Long lastIndexOf( String in, String what, Long startIndex ) {
        return (in != null) ? new Long(in.lastIndexOf(what,startIndex.intValue())) : LONG_MINUS_ONE;
    }
    
    /**
     * Null elements are skipped. Date elements are formatted with the current Instance's date
     * format; any other element is appended through its string form. The array itself must be
     * non-null.
     */
    public static String add( Object[] in ) {
        StringBuffer buff = new StringBuffer(2048);
        for( int i=0; i < in.length; i++ ) {
            if( in[i] != null ) {
                buff.append( (in[i] instanceof Date) ? Instance.getCurrent().getInstance().getDateFormat().format((Date)in[i]) : in[i] );
            }
        }
        return buff.toString();
    }

    /**
     * If either argument is null, the other is returned as is, so two nulls yield null.
     */
    public static String add( String in1, String in2 ) {
        if( in1 == null ) return in2;
        if( in2 == null ) return in1;
        return in1.concat(in2);
    }
    public static String add( Object in1, Object in2 ) {
        if( in1 == null ) return Palio.toString(in2);
        if( in2 == null ) return Palio.toString(in1);
        return Palio.toString(in1).concat( Palio.toString(in2) );
    }

    /**
     * Only newline, space, tab and carriage return are stripped, unlike String.trim. An empty or
     * all-blank input yields null instead of "".
     */
    public static String trim( String in ) {
        if( in == null ) return null;
        if( in.length() == 0 ) return null;
        int st = 0;
        int len = in.length();
        while( (st < len) && (in.charAt(st) == '\n' || in.charAt(st) == ' ' || in.charAt(st) == '\t' || in.charAt(st) == '\r' )) { st++; }
        while( (len > st) && (in.charAt(len - 1) == '\n' || in.charAt(len - 1) == ' ' || in.charAt(len - 1) == '\t' || in.charAt(len - 1) == '\r' )) { len--; }
        return (st == len) ? null : in.substring(st, len);
    }

    // cuts the text at the last space within the given length
    public static String lead( String in, Long length ) {
        // A length of zero or less, or one not below the string length, returns the input
        // unchanged.
        if( in == null || length == null ) return in;
        int len = length.intValue();
        if( len >= in.length() || len <= 0 ) return in;
        // The first len+1 characters are searched, so a space just after the limit still counts.
        // Example: lead("hello world",5) checks "hello ", finds the space at 5 and returns
        // "hello". lead("abcdef",3) finds no space and returns "".
        int index = in.substring(0, len+1).lastIndexOf(" ");
        return (index > 0) ? in.substring(0, index).trim() : "";
    }

    // applies every matching rule {from,to} to the first occurrence, recursively collecting all variants
    private static void permutation( HashSet set, String in, Object[] rules ) {
        // Each step replaces only the first occurrence of a rule's "from"; later occurrences are
        // reached when the new variant is recursed into. The set doubles as a visited list: a
        // variant already present is not expanded again. Example: for "las" with rules {l→ł, s→ś},
        // the set gains "łas", "łaś" and "laś", and the second route to "łaś" stops because that
        // variant is already there.
        for( int i=0; i<rules.length; i++ ) {
            Object[] rule = (Object[])rules[i];
            if( in.indexOf((String)rule[0]) != -1 ) {
                String permuted = replaceFirst(in,(String)rule[0],(String)rule[1],0);
                if( set.add(permuted) ) permutation(set,permuted,rules);
            }
        }
    }

    public static Object[] permutation( Object[] words, Object[] rules ) {
        // Null words or rules return words unchanged. Every word must be a String because of the
        // cast.
        if( words == null || rules == null ) return words;
        HashSet set = new HashSet(31);
        for( int i=0; i<words.length; i++ ) {
            set.add(words[i]);
            permutation(set,(String)words[i],rules);
        }
        // The original words are included, duplicates collapse, and the order follows the HashSet,
        // not the input.
        return set.toArray();
    }
    
    public static String wrap( String in, Long wrapLength ) {
        if( in == null ) return null;
        int maxWidth = wrapLength.intValue();
        // Text no longer than the limit, or a limit of zero or less, is returned unchanged.
        // wrapLength must be non-null.
        if( in.length() <= maxWidth || maxWidth <= 0 ) return in;
        StringTokenizer st = new StringTokenizer(in,"\n");
        StringBuffer result = new StringBuffer(in.length());

        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if( line.length() <= maxWidth ) result.append(line);
            else {
                int start = 0;
                // Each chunk of maxWidth characters is cut at its last space, and that space is
                // dropped. A chunk with no space is cut hard at maxWidth. Example: wrap("aaa bbb
                // ccc",5) cuts "aaa b" at 3, then "bbb c" at 3, and appends the rest, giving
                // "aaa\nbbb\nccc".
                while ( line.length() > start + maxWidth  ) {
                    String word = line.substring(start ,start + maxWidth);
                    int index = word.lastIndexOf(" ");
                    boolean inserted = true;
                    if( index == -1 ) {
                        inserted = false;
                        index = word.length();
                    }
                    result.append(word.substring(0,index));
                    start += index + (inserted ? 1 : 0);
                    result.append("\n");
                }
                result.append(line.substring(start));
            }
            if( st.hasMoreTokens() ) result.append("\n");
        }
        return result.toString();
    }
    
    public static Boolean startsWith( String in, String what ) {
        // Null or empty arguments return false, whereas String.startsWith("") would return true.
        if( in == null || what == null || "".equals(in) || "".equals(what) ) return false;
        return in.startsWith(what);
    }

    /**
     * Produces one single-character String per UTF-16 char; the input must be non-null.
     */
    public static Object[] toChars( String in ) {
        char[] ins = in.toCharArray();
        String[] out = new String[ins.length];
        for( int i=out.length-1; i >= 0 ; i-- ) out[i] = String.valueOf(ins[i]);
        return out;
    }

    /**
     * The usual MessageFormat rules apply: {0}, {1} and so on index into values, and single quotes
     * mark literal text.
     */
    public static String format( String pattern, Object[] values ) {
        return MessageFormat.format(pattern, values);
    }
    
}
