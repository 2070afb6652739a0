/*
 * Static helper functions for a script module registered under the name "util". They cover tables
 * (Object[] and byte[]), collections and maps, Polish money amounts written in words, JPEG
 * thumbnails, lorem ipsum output, URL encoding and decoding, hex dumps, and date calls forwarded
 * to Time. Most methods are stateless and work only on their arguments. The shared state is the
 * word tables and the hex table, which static initializers fill once when the class loads; the
 * methods only read them afterwards. createMap(String[]), the loremIpsum overloads and the
 * date-format getters read Instance.getCurrent(), so they need a current instance to be set.
 */
package palio.modules;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.modules.util.RowsComparator;

/**
 * Module containing miscellaneous library functions.
 * 
 */
public class Util extends Module implements Constants {

    /**
     * Value returned by getVersion.
     */
    private final static String VERSION = "1.2.2";

    /**
     * Passes the owning Instance to Module. The non-static methods (the sort overloads and the
     * table-reading createThumbnail) need a Util object created this way.
     */
    public Util(Instance instance) {
        super(instance);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    static {
        // Runs once when the class loads and registers the class under "util". It also fills the
        // word tables that formatMoneyAmountUsingWords_PL and append1000 read.
        ModuleManager.registerModule("util", Util.class, ModuleManager.STANDARD);
        // The index equals the number, so numbers_0_19[7] is seven. The tens and hundreds tables
        // are indexed by the digit. append1000 never reads index 0 of any of the three tables,
        // because it tests for a nonzero value before each lookup.
        numbers_0_19 = new String[] { "zero", "jeden", "dwa ", "trzy", "cztery", "pięć", "szesć", "siedem", "osiem", "dziewięć", "dziesięć",
                "jedenaście", "dwanaście", "trzynaście", "czternaście", "pietnaście", "szesnaście", "siedemnaście", "osiemnaście", "dziewiętnaście" };
        numbers_10_multiplies = new String[] { "zero", "dziesięć", "dwadzieścia", "trzydzieści", "czterdzieści", "pięćdziesiąt", "sześćdziesiąt",
                "siedemdziesiąt", "osiemdziesiąt", "dziewięćdziesiąt" };
        numbers_100_multiplies = new String[] { "zero", "sto", "dwieście", "trzysta", "czterysta", "pięćset", "sześćset", "siedemset", "osiemset",
                "dziewięćset" };
        // Each triplet is indexed by pluralityMode: 0 is the form for exactly one, 1 is the form
        // for endings 2–4 (but not 12–14), and 2 covers everything else, including zero.
        numbers_1000 = new String[] { "tysiąc", "tysiące", "tysięcy" };
        numbers_1000000 = new String[] { "milion", "miliony", "milionów" };
        numbers_1000000000 = new String[] { "miliard", "miliardy", "miliardów" };
        money_dollars = new String[] { "złoty", "złote", "złotych" };
        money_cents = new String[] { "grosz", "grosze", "groszy" };

        // Pool of 13 sentences; both loremIpsum overloads index into it modulo its length.
        loremIpsum = new String[] {
                "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
                "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
                "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.",
                "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.",
                "Hanc ego cum teneam sententiam, quid est cur verear, ne ad eam non possim accommodare Torquatos nostros?",
                "Sed de clarorum hominum factis illustribus et gloriosis satis hoc loco dictum sit.",
                "Eademque ratione ne temperantiam quidem propter se expetendam esse dicemus, sed quia pacem animis afferat et eos quasi concordia quadam placet ac leniat.",
                "Temperantia est enim, quae in rebus aut expetendis aut fugiendis ut rationem sequamur monet.", "Nec enim satis est iudicare quid faciendum non faciendumve sit, sed stare etiam oportet in eo, quod sit iudicatum.",
                "Quae enim cupiditates a natura proficiscuntur, facile explentur sine ulla iniuria, quae autem inanes sunt, iis parendum non est.",
                "Nihil enim desiderabile concupiscunt, plusque in ipsa iniuria detrimenti est quam in iis rebus emolumenti, quae pariuntur iniuria.",
                "Itaque ne iustitiam quidem recte quis dixerit per se ipsam optabilem, sed quia iucunditatis vel plurimum afferat.",
                "Nam diligi et carum esse iucundum est propterea, quia tutiorem vitam et voluptatem pleniorem efficit." };
    }

    public static List asList(Object[] s) {
        return Arrays.asList(s);
    }

    /**
     * The Long is narrowed with intValue. The result is null when table is null or the index is at
     * or beyond the end.
     */
    public static Object get(Object[] table, Long idx) {
        int lidx = idx.intValue();
        return (table != null && table.length > lidx) ? table[lidx] : null;
    }

    /**
     * Writes only when table is non-null and the index is below its length; otherwise the call
     * does nothing.
     */
    public static void set(Object[] table, Long idx, Object value) {
        int lidx = idx.intValue();
        if (table != null && table.length > lidx)
            table[lidx] = value;
    }

    public static Long length(Object[] table) {
        return (table != null) ? new Long(table.length) : null;
    }

    /**
     * Returns the index of the first element equal to element, using element.equals, so element
     * must be non-null whenever table is non-null. Returns null when nothing matches or table is
     * null.
     */
    public static Long find(Object[] table, Object element) {
        if (table != null)
            for (int i = 0; i < table.length; i++) {
                if (element.equals(table[i]))
                    return new Long(i);
            }
        return null;
    }

    /**
     * Sorts in place by natural ordering, so all elements must be mutually Comparable.
     */
    public static void sort(Object[] a) {
        Arrays.sort(a);
    }

    /**
     * Builds a new array and leaves the input untouched; l counts down from the length. For
     * example, [a, b, c] gives rev[0]=a[2], rev[1]=a[1], rev[2]=a[0], which is [c, b, a].
     */
    public static Object[] reverse(Object[] a) {
        Object rev[] = null;
        int l = a.length;
        rev = new Object[l];
        for (int i = 0; i < rev.length; i++)
            rev[i] = a[--l];
        return rev;
    }

    /**
     * Bytes are signed, so a stored 0xFF reads back as -1. Negative or out-of-range indexes, and a
     * null table, give null.
     */
    public static Long get(byte[] table, Long idx) {
        int lidx = idx.intValue();
        return (table != null && lidx < table.length && lidx >= 0) ? new Long(table[lidx]) : null;
    }

    /**
     * The Long is narrowed to its low 8 bits, so storing 200 leaves -56 in the array.
     */
    public static void set(byte[] table, Long idx, Long value) {
        int lidx = idx.intValue();
        if (table != null && lidx < table.length && lidx >= 0)
            table[lidx] = value.byteValue();
    }

    public static Long length(byte[] table) {
        return (table != null) ? new Long(table.length) : null;
    }

    /**
     * A null or negative length gives an empty array instead of an exception.
     */
    public static byte[] emptyByteTable(Long l) {
        return (l != null && l.longValue() >= 0) ? new byte[l.intValue()] : new byte[0];
    }

    /**
     * Uses the same length rules as the one-argument form. When l is valid, b must be non-null.
     * For example, l=3 and b=7 give {7, 7, 7}; b=300 is narrowed to 44.
     */
    public static byte[] emptyByteTable(Long l, Long b) {
        if (l == null || l.longValue() < 0)
            return new byte[0];
        byte filler = b.byteValue();
        byte[] ret = new byte[l.intValue()];
        for (int i = 0; i < l.intValue(); i++)
            ret[i] = filler;
        return ret;
    }

    /**
     * Boxes each signed byte as a Long inside an Object[], so scripts can use the table helpers on
     * it; null stays null.
     */
    public static Object[] toLongTable(byte[] a) {
        if (a == null)
            return null;
        Object ret[] = new Object[a.length];
        for (int i = 0; i < a.length; i++)
            ret[i] = new Long(a[i]);
        return ret;
    }

    /**
     * Inverse of toLongTable. Every element must be a Long (anything else throws
     * ClassCastException) and is narrowed to 8 bits.
     */
    public static byte[] toByteTable(Object[] a) {
        if (a == null)
            return null;
        byte ret[] = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            ret[i] = ((Long) a[i]).byteValue();
        return ret;
    }

    public static LinkedList emptyList() {
        return new LinkedList();
    }

    public static Long length(Collection l) {
        return (l != null) ? new Long(l.size()) : null;
    }

    public static void add(Collection l, Collection p) {
        l.addAll(p);
    }

    /**
     * Mutates l in place; l must accept additions.
     */
    public static void add(Collection l, Object p) {
        l.add(p);
    }

    /**
     * Collection.remove drops at most one equal element; removeAll below drops every one.
     */
    public static void remove(Collection l, Object p) {
        l.remove(p);
    }

    /**
     * Walks the collection with its iterator and calls Iterator.remove on each element equal to p,
     * so l must support that operation. A null p leaves l untouched.
     */
    public static void removeAll(Collection l, Object p) {
        if (p == null)
            return;
        Iterator<?> iter = l.iterator();
        while (iter.hasNext()) {
            if (p.equals(iter.next()))
                iter.remove();
        }
    }

    /**
     * A null start defaults to 0 and a null end to l.size(). The result is a view backed by l, so
     * changes through either one show in both.
     */
    public static List subList(List l, Long start, Long end) {
        if (l == null)
            return null;
        return l.subList((start != null) ? start.intValue() : 0, (end != null) ? end.intValue() : l.size());
    }

    public static Object[] asArray(Collection c) {
        return c.toArray();
    }

    public static void reverse(List l) {
        Collections.reverse(l);
    }

    /**
     * Every element must be an Object[] long enough for column; the extracted values keep the
     * iteration order. Null or empty input gives null rather than an empty list.
     */
    public static LinkedList getColumn(Collection translations, Long column) {
        if (translations == null || translations.isEmpty())
            return null;
        LinkedList ll = new LinkedList();
        for (Object[] os : (Collection<Object[]>) translations) {
            ll.add(os[column.intValue()]);
        }
        return ll;
    }

    /**
     * Sorts rows in place with a RowsComparator built from the four options and returns the same
     * list object.
     */
    public List sort(List rows, Long column, Boolean ascending, Boolean nullsLast,
            Boolean caseSensitive) {
        Collections.sort(rows, new RowsComparator(column, ascending, nullsLast, caseSensitive));
        return rows;
    }

    /**
     * Passes Boolean.TRUE for ascending and null for nullsLast and caseSensitive, leaving those
     * two choices to RowsComparator.
     */
    public List sort(List rows, Long column) {
        Collections.sort(rows, new RowsComparator(column, Boolean.TRUE, null, null));
        return rows;
    }

    /**
     * A null collection counts as empty.
     */
    public static Boolean isEmpty(Collection l) {
        return (l != null && !l.isEmpty()) ? Boolean.FALSE : Boolean.TRUE;
    }

    public static Boolean isNotEmpty(Collection l) {
        return Logic.not(isEmpty(l));
    }

    /**
     * Uses List.get directly, so an out-of-range index throws IndexOutOfBoundsException.
     */
    public static Object get(List l, Long n) {
        return l.get(n.intValue());
    }

    public static void set(List l, Long n, Object p) {
        l.set(n.intValue(), p);
    }

    /**
     * The first static block assigns these fields. The declarations carry no initializer, so those
     * values survive. Adding "= null" here would erase them, because static initializers run in
     * textual order.
     */
    private static String[] numbers_0_19;
    private static String[] numbers_10_multiplies;
    private static String[] numbers_100_multiplies;
    private static String[] numbers_1000;
    private static String[] numbers_1000000;
    private static String[] numbers_1000000000;
    private static String[] money_dollars;
    private static String[] money_cents;

    private static String[] loremIpsum;

    /**
     * Returns the array or collection that directly holds an element equal to what, searching
     * nested arrays and collections depth-first. For example, searching [[1,2],[3]] for 3 returns
     * the inner [3]. Other types, or a null argument, give null.
     */
    public static Object deepFind(Object where, Object what) {
        if (where == null || what == null)
            return null;
        if (where instanceof Collection)
            return _deepFind((Collection) where, what);
        else if (where instanceof Object[])
            return _deepFind((Object[]) where, what);
        return null;
    }

    /**
     * Scans from the last index down, so when one level holds several matches, the match nearest
     * the end wins. Each element is compared before the search descends into it.
     */
    private static Object _deepFind(Object where[], Object what) {
        if (where == null)
            return null;
        for (int i = where.length - 1; i >= 0; i--) {
            if (what.equals(where[i]))
                return where;
            Object tmp = deepFind(where[i], what);
            if (tmp != null)
                return tmp;
        }
        return null;
    }

    /**
     * Scans in iteration order. A direct match returns this collection before any nested search.
     */
    private static Object _deepFind(Collection col, Object what) {
        if (col == null)
            return null;
        for (Iterator i = col.iterator(); i.hasNext();) {
            Object o = i.next();
            if (what.equals(o))
                return col;
            Object tmp = deepFind(o, what);
            if (tmp != null)
                return tmp;
        }
        return null;
    }

    public static Long size(Map map) {
        return (map != null) ? new Long(map.size()) : null;
    }

    /**
     * putAll copies entries; for a key present in both maps, the value from entries wins.
     */
    public static void add(Map map, Map entries) {
        map.putAll(entries);
    }

    public static void add(Map map, Object key, Object value) {
        map.put(key, value);
    }

    public static Boolean containsKey(Map map, Object key) {
        return (map.containsKey(key) ? Boolean.TRUE : Boolean.FALSE);
    }

    public static Boolean containsValue(Map map, Object value) {
        return (map.containsValue(value) ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Returns the live values view, so later changes to the map show through it. mapKeys instead
     * returns an array snapshot.
     */
    public static Collection mapValues(Map map) {
        return map.values();
    }

    public static Object[] mapKeys(Map map) {
        return map.keySet().toArray();
    }

    public static void put(Map map, Object key, Object value) {
        map.put(key, value);
    }

    public static Object get(Map map, Object key) {
        return map.get(key);
    }

    public static void remove(Map map, Object key) {
        map.remove(key);
    }

    /**
     * Null arrays count as length 0, and unequal lengths throw. Pairs are put in index order, so
     * with a duplicate key the later value wins. For example, keys [a, b] and values [1, 2] give
     * {a=1, b=2}.
     */
    public static HashMap createMap(Object[] keys, Object[] values) throws PalioException {
        int l1 = (keys != null) ? keys.length : 0;
        int l2 = (values != null) ? values.length : 0;
        if (l1 != l2)
            throw new PalioException(Messages.getLabel("Error.WrongArgumentType"));
        if (l1 == 0)
            return new HashMap();
        // obliczanie optymalnej pojemnoci HashMapy
        int capacity = l1 * 4 / 3 + 1;
        // The capacity l*4/3+1 keeps l entries under the 0.75 load factor. For example, 6 keys
        // give 9, and 9 × 0.75 = 6.75 ≥ 6.
        HashMap result = new HashMap(capacity, 0.75f);
        for (int i = 0; i < l1; i++)
            result.put(keys[i], values[i]);
        return result;
    }

    /**
     * A null array gives an empty map. Each key maps to the first element of the array that the
     * current instance's getParam returns for it, or to null when getParam returns null.
     */
    public static HashMap createMap(String[] keys) {
        if (keys == null)
            return new HashMap();
        int l = keys.length;
        // obliczanie optymalnej pojemnoci HashMapy
        int capacity = l * 4 / 3 + 1;
        HashMap<String, Object> result = new HashMap<String, Object>(capacity, 0.75f);
        Current inst = Instance.getCurrent();
        for (int i = 0; i < l; i++) {
            String key = keys[i];
            Object[] os = inst.getParam(key);
            result.put(key, (os != null) ? os[0] : null);
        }
        return result;
    }

    public static HashMap emptyMap() {
        return new HashMap();
    }

    public static TreeMap emptySortedMap() {
        return new TreeMap();
    }

    public static Object[] emptyTable(Long l) {
        return (l != null && l.longValue() >= 0) ? new Object[l.intValue()] : new Object[0];
    }

    /**
     * Every slot holds the same defValue reference, not a copy.
     */
    public static Object[] emptyTable(Long l, Object defValue) {
        if (l == null || l.longValue() < 0)
            return new Object[0];
        Object[] ret = new Object[l.intValue()];
        for (int i = 0; i < l.intValue(); i++)
            ret[i] = defValue;
        return ret;
    }

    /**
     * MIME Base64 output, wrapped at 76 characters with a bare '\n' between lines; null input
     * gives null.
     */
    public static String base64(byte[] b) {
        return (b != null) ? java.util.Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(b) : null;
    }

    /**
     * Zastpuje znaki '*' i '?' w sposb zgodny z modelem SQL-a.<br>
     * '*' jest zastpowane przez '%', a '?' jest zastpowane przez '_'<br>
     * Powysze znaki s uzywane w warunkach zapyta SQL do zastpowania
     * znakw oraz odpowiednio cigw i pojedynczych znakw
     * 
     * @param s
     *            Cig znakw
     * @return Cig znakw z zamienionymi symbolami.
     */
    public static String convertSearchStr(String s) {
        // replaceAll takes a regular expression, so '*' and '?' must be escaped. For example,
        // "a*b?%" becomes "a%b_%"; characters already in SQL form pass through unchanged.
        return s.replaceAll("\\*", "%").replaceAll("\\?", "_");
    }

    /**
     * Usuwa ze cieki dostpu do pliku zostawiajc sam nazw pliku.
     * 
     * @param s
     *            cieka dostpu do pliku.
     * @return Nazwa pliku z cieki dostpu.
     */
    public static String removePath(String s) {
        // operator index 0 powoduje NPE
        if (s == null) return null;
        
        // Whichever separator, '\' or '/', occurs last wins. For example, "C:\dir/sub\f.txt" gives
        // "f.txt", a bare "f.txt" comes back whole, and "dir/" gives null.
        int sepIndex = s.lastIndexOf('\\');
        if (s.lastIndexOf('/') > sepIndex)
            sepIndex = s.lastIndexOf('/');

        // jeli nie znaleziono separatora, zwrc cay cig znakw
        if (++sepIndex == 0)
            return s;

        // jeli cig konczy si na separatorze - przewiduje wyjtek
        if (sepIndex == s.length())
            return null;

        return s.substring(sepIndex);

    }

    /**
     * The amount is converted with BigDecimal.toString. A value printed in exponent form fails the
     * integer parse and yields "?". Any Throwable, such as a null amount, is wrapped into
     * PalioException.
     */
    public static String formatMoneyAmountUsingWords_PL(BigDecimal amount)
            throws PalioException {
        try {
            return formatMoneyAmountUsingWords_PL(amount.toString());
        } catch (Throwable e) {
            throw PalioException.putException(e);
        }
    }

    /**
     * Splits at the first '.'. Cents are the fraction digits padded with "00" and cut to two, so
     * fractions are truncated, not rounded. An integer part too large for int fails parseInt and
     * returns "?".
     */
    public static String formatMoneyAmountUsingWords_PL(String amount) {
        StringBuffer out = new StringBuffer();
        int dollars, cents;
        try {
            int split = amount.indexOf('.');
            // For example, "12.5" gives dollars=12 and cents from "500", which is 50. "12.345"
            // gives cents 34.
            if (split != -1) {
                dollars = Integer.parseInt(amount.substring(0, split));
                cents = Integer.parseInt((amount.substring(split + 1,
                        amount.length()) + "00").substring(0, 2));
            } else {
                dollars = Integer.parseInt(amount);
                cents = 0;
            }
        } catch (NumberFormatException e) {
            return "?";
        }
        int tmp;
        // Splits the złoty part into three-digit groups. For example, 1234567 gives ones=567,
        // thousands=234, millions=1 and milliards=0.
        int ones = dollars % 1000;
        tmp = dollars / 1000;
        int thousands = tmp % 1000;
        tmp /= 1000;
        int millions = tmp % 1000;
        tmp /= 1000;
        int milliards = tmp % 1000;

        if (dollars == 0) {
            out.append("zero złotych");
        } else {
            // Higher groups pass appendUnitIfZero=false, so a zero group prints nothing.
            // zeroOK=true adds a trailing space so the next group starts after a gap.
            append1000(out, milliards, numbers_1000000000, false, true);
            append1000(out, millions, numbers_1000000, false, true);
            append1000(out, thousands, numbers_1000, false, true);
            // The last group always prints its unit. For example, 1000 gives "jeden tysiąc " from
            // the thousands group and then "złotych" from a zero ones group, using the form for
            // zero.
            append1000(out, ones, money_dollars, true, false);
        }

        // The złoty and grosz parts are always joined by ", ", even when one of them is zero.
        out.append(", ");

        if (cents == 0) {
            out.append("zero groszy");
        } else
            append1000(out, cents, money_cents, true, false);

        return out.toString();
    }

    /**
     * Writes one group of 0–999 followed by the unit form from c. For example, 245 with
     * money_dollars appends "dwieście ", then "czterdzieści ", then "pięć ", then c[2], giving
     * "dwieście czterdzieści pięć złotych".
     */
    private static void append1000(StringBuffer out, int ones, String[] c,
            boolean appendUnitIfZero, boolean zeroOK) {
        int x = ones;
        if (ones == 0) {
            if (appendUnitIfZero) {
                out.append(c[pluralityMode(ones)]);
                if (zeroOK)
                    out.append(' ');
            }
            return;
        }
        // Hundreds come first, and x keeps the remainder below 100.
        if (ones >= 100) {
            out.append(numbers_100_multiplies[ones / 100]).append(' ');
            x = ones % 100;
        }
        // Numbers 1–19 have their own words. From 20 on, the tens word and the unit word are
        // written separately, and a zero unit digit is skipped.
        if (x < 20) {
            if (x != 0)
                out.append(numbers_0_19[x]).append(' ');
        } else {
            if (x / 10 != 0)
                out.append(numbers_10_multiplies[x / 10]).append(' ');
            if (x % 10 != 0)
                out.append(numbers_0_19[x % 10]).append(' ');
        }
        // The unit form is chosen from the whole group value, not the remainder. For example, 12
        // takes form 2 and 22 takes form 1.
        out.append(c[pluralityMode(ones)]);
        if (zeroOK)
            out.append(' ');
    }

    /**
     * Only exactly 1 gives 0. A last digit of 2–4 gives 1 unless the last two digits are 11–19, so
     * 2, 22 and 104 give 1, while 12 gives 2. Everything else, including 0, 5, 21 and 101, gives
     * 2.
     */
    private static int pluralityMode(int num) {
        if (num == 1)
            return 0;
        else if (num % 10 >= 2 && num % 10 <= 4 && (num % 100 <= 10 || num % 100 >= 20))
            return 1;
        else
            return 2;
    }

    /**
     * Returns the simple class name after the last dot. For example, java.lang.Long gives "Long".
     * Every reference array (String[] too) reports "Object[]". Primitive arrays other than byte[]
     * keep their JVM name, such as "[I".
     */
    public static String getParamType(Object o) {
        if (o == null)
            return null;
        if (o instanceof byte[])
            return "byte[]";
        if (o instanceof Object[])
            return "Object[]";
        String n = o.getClass().getName();
        int dotIdx = n.lastIndexOf('.');
        return (dotIdx < 0) ? n : n.substring(dotIdx + 1);
    }

    /**
     * A null fullName throws NullPointerException; false delegates to the short form.
     */
    public static String getParamType(Object o, Boolean fullName) {
        if (!fullName.booleanValue())
            return getParamType(o);
        if (o == null)
            return null;
        if (o instanceof byte[])
            return "java.lang.byte[]";
        if (o instanceof Object[])
            return "java.lang.Object[]";
        return o.getClass().getName();
    }

    /**
     * Builds the query text from the table name, column name and id. It takes the first column of
     * the single row readLine returns, which must be a byte[]. Any failure, including a cast
     * failure, is wrapped into PalioException.
     */
    public byte[] createThumbnail(String tableName, String columnName, Long id,
            Long width, Long height, Long quality, Long interpolation)
            throws PalioException {
        try {
            String sql = "select " + columnName + " from " + tableName
                    + " where id = " + id;
            Object[] val = instance.getDataConnector().readLine(sql);
            byte[] orig = (byte[]) val[0];
            return createThumbnail(orig, width, height, quality,
                    interpolation);
        } catch (Exception ex) {
            throw new PalioException(ex);
        }
    }

    /**
     * Tworzy miniaturke podanego pliku obrazka fitujc go do podanych
     * wymiarw. 
     * @param orig
     *            tablica bajtw orygina obrazka
     * @param width
     *            maksymalna szeroko miniaturki
     * @param height
     *            maksymalna wysoko miniaturki
     * @param quality
     *            jako miniaturki wyraona w liczbie z przedziau [0,100],
     *            gdzie 100 oznacza najlepsz jako (maksymalny rozmiar pliku)
     * @param interpolation
     *            metoda interpolacji, 0 = nearest neighbor, 1 = bilinear, 2 =
     *            bicubic
     * @return tablica bajtw miniaturki
     * @throws PalioException
     */
    public static byte[] createThumbnail(byte[] orig, Long width, Long height,
            Long quality, Long interpolation) throws PalioException {
        // Interpolation values 1 and 2 choose bilinear and bicubic; any other value falls back to
        // nearest neighbour.
        try {
            Object hintValue;
            switch (interpolation.intValue()) {
            case 1:
                hintValue = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                break;
            case 2:
                hintValue = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                break;
            default:
                hintValue = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                break;
            }
            // Toolkit decodes images asynchronously. Waiting on the MediaTracker ensures getWidth
            // and getHeight return real sizes and not -1.
            Image img = Toolkit.getDefaultToolkit().createImage(orig);
            MediaTracker tracker = new MediaTracker(new Container());
            tracker.addImage(img, 0);
            tracker.waitForID(0);
            int w = width.intValue();
            int h = height.intValue();
            // wymiary zredukowanego obrazka
            int w1, h1;
            // ekstremalnie szeroki obrazek?
            double maxRatio = (double) w / h;
            // Fits the image to the box while keeping its aspect ratio. For example, a 400×200
            // image in a 100×100 box has imgRatio 2 > maxRatio 1, so it becomes 100×50. A 200×400
            // image becomes 50×100. Smaller images are enlarged until they touch the box.
            double imgRatio = (double) img.getWidth(null) / img.getHeight(null);
            if (maxRatio < imgRatio) {
                w1 = w;
                h1 = (int) (w / imgRatio);
            } else {
                h1 = h;
                w1 = (int) (h * imgRatio);
            }
            // TYPE_INT_RGB carries no alpha channel; the output is an opaque JPEG.
            BufferedImage smallImage = new BufferedImage(w1, h1,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = smallImage.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hintValue);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(img, 0, 0, w1, h1, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Uses the first registered JPEG writer. Quality is clamped to 0–100 and scaled, so
            // 150 becomes 1.0 and 75 becomes 0.75.
            javax.imageio.ImageWriter encoder = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next();
            javax.imageio.ImageWriteParam param = encoder.getDefaultWriteParam();
            param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(
                    Math.max(0, Math.min(quality.intValue(), 100)) / 100.0f);
            javax.imageio.stream.ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(out);
            encoder.setOutput(ios);
            // The writer is disposed and the streams are closed before toByteArray, so all encoded
            // bytes are flushed into out.
            encoder.write(null, new javax.imageio.IIOImage(smallImage, null, null), param);
            encoder.dispose();
            ios.close();
            out.close();
            return out.toByteArray();
        } catch (Exception ex) {
            throw new PalioException(ex);
        }
    }

  //@formatter:off
  /**
   * Metafunkcja. Wstawia paragraf tekstu losowego. Skadnia u¿ycia:
   * <code>[$ loremIpsum n i]</code>, gdzie
   * <ul>
   *   <li><code>n</code> - liczba wstawianych zdań</li>
   *   <li><code>i</code> - indeks s³ownika tekstu (liczba rzutowana na liczbê ca³kowit¹,
   *       w przypadku argumentu <code>null</code> indeks jest 0) </li>
   * </ul>
   * s³ownikiem jest ustalony z góry s³ownik tekstu jakiegoœ tam. 
   */
  //@formatter:on
    public static void loremIpsum(Long ile, Long od) {
        // A null count prints nothing, as does a zero or negative count, because the loop never
        // runs.
        if (ile == null)
            return;

        PrintWriter writer = Instance.getCurrent().getWriter();

        // The start index wraps modulo 13, and a negative od is first made positive. For example,
        // od=-15 gives 15 % 13 = 2.
        int ofs = (od != null) ? Math.abs(od.intValue()) % loremIpsum.length
                : 0;

        // Prints ile sentences from ofs onward, wrapping to 0, with single spaces between them and
        // no trailing space. For example, ile=3 and od=12 print sentences 12, 0 and 1.
        for (int i = ile.intValue() - 1; i >= 0; --i) {
            writer.print(loremIpsum[ofs]);
            if (++ofs == loremIpsum.length)
                ofs = 0;
            if (i > 0)
                writer.print(" ");
        }
    }

  //@formatter:off
  /**
   * Metafunkcja. Wstawia paragraf tekstu przypadkowego. Skadnia u¿ycia:
   * <code>[$ loremIpsum n]</code>, gdzie
   * <ul>
   *   <li><code>n</code> - liczba wstawianych zdań</li>
   * </ul>
   * s³ownikiem jest ustalony z góry s³ownik tekstu jakiegoœ tam. 
   */
  //@formatter:on

    public static void loremIpsum(Long ile) {
        if (ile == null)
            return;

        int limit = loremIpsum.length;
        Random rnd = new Random();
        PrintWriter writer = Instance.getCurrent().getWriter();

        for (int i = ile.intValue() - 1; i >= 0; --i) {
            // Each sentence is drawn independently, so repeats are possible.
            writer.print(loremIpsum[rnd.nextInt(limit)]);
            if (i > 0)
                writer.print(" ");
        }
    }

    public static void loremIpsum() {
        // Passes LONG_THREE as the count and LONG_ZERO as the start index, both from Constants.
        loremIpsum(LONG_THREE, LONG_ZERO);
    }

    /**
     * Each element of eq must be an Object[] whose [0] is a node id and whose [1] is its parent
     * id. Returns every descendant of parent in depth-first pre-order. Null or empty input gives
     * null, while no matches give an empty list.
     */
    public static LinkedList getChildren(Collection eq, Object parent) {
        if (eq == null || eq.size() == 0 || parent == null)
            return null;
        // The input is copied into a LinkedList first, so the recursion iterates a private list
        // rather than the caller's collection.
        return getChildren(new LinkedList(eq), new LinkedList(), parent, false);
    }

    public static LinkedList getChildren(Collection eq, Object parent,
            Boolean includeParent) {
        if (eq == null || eq.size() == 0 || parent == null)
            return null;
        return getChildren(new LinkedList(eq), new LinkedList(), parent,
                includeParent.booleanValue());
    }

    /**
     * For each row whose [1] equals parent, the row is added and its own children are collected at
     * once. For example, rows (1,-),(2,1),(3,2) with parent 1 give [row2, row3]. The recursion
     * passes false, so only the top level adds rows whose [0] equals the starting parent.
     */
    private static LinkedList getChildren(LinkedList eq, LinkedList children,
            Object parent, boolean includeParent) {
        for (Object $row : eq) {
            Object[] row = (Object[]) $row;
            if (includeParent) {
                if (parent.equals(row[0]))
                    children.add(row);
            }
            if (parent.equals(row[1])) {
                children.add(row);
                getChildren(eq, children, row[0], false);
            }
        }
        return children;
    }

    /**
     * Letters, digits and the unreserved set pass through unchanged, and space becomes '+'. Other
     * characters become lowercase %xx UTF-8 bytes: one byte up to 0x7F, two up to 0x7FF, three
     * otherwise. A null s throws NullPointerException.
     */
    public static String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();
        int ls = s.length();
        for (int i = 0; i < ls; i++) {
            char c = s.charAt(i);
            if ('A' <= c && c <= 'Z')
                sb.append(c);
            else if ('a' <= c && c <= 'z')
                sb.append(c);
            else if ('0' <= c && c <= '9')
                sb.append(c);
            else if (unreserved.indexOf(c) != -1)
                sb.append(c);
            else if (c == ' ')
                sb.append('+');
            else if (c <= 0x7F)
                sb.append(hex[c]);
            else if (c <= 0x7FF) {
                // For example, 'ą' (0x105) gives hex[0xC0|4] = "%c4" and then hex[0x80|5] = "%85".
                sb.append(hex[0xC0 | (c >> 6)]);
                sb.append(hex[0x80 | (c & 0x3F)]);
            } else {
                sb.append(hex[0xE0 | (c >> 12)]);
                sb.append(hex[0x80 | ((c >> 6) & 0x3F)]);
                sb.append(hex[0x80 | (c & 0x3F)]);
            }
        }
        return sb.toString();
    }

    /**
     * Turns '+' into a space and each %xy into a byte value, then feeds every value through a
     * UTF-8 state machine that rebuilds multi-byte characters. A '%' followed by fewer than two
     * characters throws StringIndexOutOfBoundsException.
     */
    public static String urlDecode(String s) {
        StringBuffer sb = new StringBuffer();
        int leftBytes = -1;
        int leftChar = 0;
        int ls = s.length();
        for (int i = 0; i < ls; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '+':
                c = ' ';
                break;
            case '%':
                // Hex digits are read case-insensitively through toLowerCase.
                c = s.charAt(++i);
                int d1 = (Character.isDigit(c) ? c - '0'
                        : 10 + Character.toLowerCase(c) - 'a') & 0xF;
                c = s.charAt(++i);
                int d2 = Character.isDigit(c) ? c - '0'
                        : 10 + Character.toLowerCase(c) - 'a';
                // '&' binds tighter than '|', so this is (d1 << 4) | (d2 & 0xF).
                c = (char) ((d1 << 4) | d2 & 0xF);
                break;
            default:
                break;
            }
            // A continuation byte shifts six more bits into leftChar; when leftBytes reaches 0,
            // the character is emitted. For example, "%c4%85" sets leftChar=4 and leftBytes=1,
            // then 4<<6|5 = 0x105, which is 'ą'.
            if ((c & 0xC0) == 0x80) {
                leftChar = leftChar << 6 | c & 0x3F;
                --leftBytes;
                if (leftBytes == 0)
                    sb.append((char) leftChar);
            } else if ((c & 0x80) == 0)
                sb.append(c);
            else if ((c & 0xE0) == 0xC0) {
                leftChar = c & 0x1F;
                leftBytes = 1;
            } else if ((c & 0xF0) == 0xE0) {
                leftChar = c & 0x0F;
                leftBytes = 2;
            } else if ((c & 0xF8) == 0xF0) {
                leftChar = c & 0x07;
                leftBytes = 3;
            } else if ((c & 0xFC) == 0xF8) {
                leftChar = c & 0x03;
                leftBytes = 4;
            } else {
                leftChar = c & 0x01;
                leftBytes = 5;
            }
        }
        return sb.toString();
    }

    /**
     * hex[n] is "%" plus two lowercase hex digits, so hex[32] is "%20" and hex[255] is "%ff". This
     * field initializer runs before the block below fills the table.
     */
    static String hex[] = new String[256];

    static String unreserved;

    static {
        // Characters urlEncode copies through unencoded, in addition to letters and digits.
        unreserved = "-_.!~*\\()?";
        String s = "0123456789abcdef";
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++)
                hex[i * 16 + j] = "%" + s.charAt(i) + s.charAt(j);
        }
    }

    /**
     * Equivalent to length(Collection).
     */
    public static Long listLen(Collection c) {
        return (c != null) ? new Long(c.size()) : null;
    }

    public static Long mapSize(Map m) {
        return (m != null) ? new Long(m.size()) : null;
    }

    public static Long dateToMillis(Date d) {
        if (d == null)
            return null;
        return new Long(d.getTime());
    }

    public static Long dateToMillis() {
        return new Long(System.currentTimeMillis());
    }

    /**
     * Same checks as get(Object[], Long).
     */
    public static Object tableGet(Object[] t, Long idx) {
        int i = idx.intValue();
        return (t == null || t.length <= i) ? null : t[i];
    }

    /**
     * Same checks as set(Object[], Long, Object).
     */
    public static void tableSet(Object[] t, Long idx, Object val) {
        int i = idx.intValue();
        if (t != null && t.length > i)
            t[i] = val;
    }

    public static Long tableLen(Object[] t) {
        return (t != null) ? new Long(t.length) : null;
    }

    public static Long binaryLen(byte[] b) {
        return (b != null) ? new Long(b.length) : null;
    }

    /**
     * defaultDateFormat returns the same value.
     */
    public static String getDateFormat() {
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    public static String defaultDateFormat() {
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    public static Date sysDate() {
        return new Date();
    }

    public static Boolean mapContains(Map map, Object key) {
        return (map.containsKey(key) ? Boolean.TRUE : Boolean.FALSE);
    }

    public static Object mapGet(Map map, Object key) {
        return map.get(key);
    }

    public static void putIntoMap(Map map, Object key, Object value) {
        map.put(key, value);
    }

    public static void removeFromMap(Map map, Object key) {
        map.remove(key);
    }

    public static Object getFromMap(Map map, Object key) {
        return map.get(key);
    }

    /**
     * These date helpers forward unchanged to Time, and Time's exceptions pass through.
     */
    public static Date addDay(Date baseDate) throws PalioException {
        return Time.addDay(baseDate);
    }

    public static Date addDays(Date baseDate, Long days) throws PalioException {
        return Time.addDays(baseDate, days);
    }

    public static Date addWeek(Date baseDate) throws PalioException {
        return Time.addWeek(baseDate);
    }

    public static Date addWeeks(Date baseDate, Long weeks) throws PalioException {
        return Time.addWeeks(baseDate, weeks);
    }

    public static Date shiftCurrentDate(String unit, Long increment)
            throws PalioException {
        return Time.shift(unit, increment);
    }

    public static Date shiftDate(Date date, String unit, Long increment)
            throws PalioException {
        return Time.shift(date, unit, increment);
    }

    public static Long getDayOfWeek() {
        return Time.dayOfWeek();
    }

    public static Long getDayOfWeek(Date date) {
        return Time.dayOfWeek(date);
    }

    public static Object getNameOfDay(Date date, Object[] names) {
        return Time.nameOfDay(date, names);
    }

    public static String getNameOfDayPL(Date date) {
        return Time.nameOfDayPL(date);
    }

    public static Date rollDate(Date date, String unit, Long bound)
            throws PalioException {
        return Time.roll(date, unit, bound);
    }

    public static Object[] getWeekDates(Date week) {
        return Time.weekDates(week);
    }

    /**
     * Same search as find(Object[], Object).
     */
    public static Long tableFind(Object[] table, Object element) {
        if (table != null)
            for (int i = 0; i < table.length; i++) {
                if (element.equals(table[i]))
                    return new Long(i);
            }
        return null;
    }

    /**
     * Maps each signed byte to 0–255 and pads single digits with '0'. For example, {10, -1} gives
     * "0aff".
     */
    public static String toHexString(byte[] t) {
        StringBuffer sb = new StringBuffer(t.length * 2);
        for (int i = 0; i < t.length; ++i) {
            int ival = (t[i] < 0) ? 256 + t[i] : t[i];
            if (ival < 16)
                sb.append('0');
            sb.append(Integer.toHexString(ival));
        }
        return sb.toString();
    }

    /**
     * The separator goes only between bytes. For example, {1, -1} with ":" gives "01:ff".
     */
    public static String toHexString(byte[] t, String separator) {
        StringBuffer sb = new StringBuffer(t.length
                * (2 + separator.length()));
        for (int i = 0; i < t.length; ++i) {
            int ival = (t[i] < 0) ? 256 + t[i] : t[i];
            if (i > 0)
                sb.append(separator);
            if (ival < 16)
                sb.append('0');
            sb.append(Integer.toHexString(ival));
        }
        return sb.toString();
    }
}
