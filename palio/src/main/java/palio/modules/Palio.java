/*
 * Supplies the built-in functions of the palio scripting module: reading and writing named
 * parameters stored as Object[] arrays, compiling and running PalioCode, converting among String,
 * Long, BigDecimal, Date, Boolean and byte[], and the control-flow and arithmetic helpers that
 * scripts call. Parameter accessors and the element loops reach state through
 * Instance.getCurrent(), so they act on the calling thread's current context. ThreadExecutor
 * copies that context when it is built, so a background thread can run code with it. Loop helpers
 * bind each element to a parameter name before running the body. _return signals a script return
 * by throwing ReturnException, which _try rethrows instead of handling.
 */
package palio.modules;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.modules.core.Module;
import palio.modules.palio.Mutex;
import palio.modules.palio.MutexMap;

/**
 * Static methods find their context through Instance.getCurrent(). The instance methods, and
 * ThreadExecutor, also use the instance field inherited from Module.
 */
public final class Palio extends Module
{
  /**
   * Reported by getVersion.
   */
  private static final String VERSION = "1.2.5";
  /**
   * Holds the named locks for executeSynchronized(Object, PalioCode). The field is not static, so
   * a name only serializes calls made through the same Palio module object.
   */
  private MutexMap executeSynchronizedLocks = new MutexMap("executeSynchronized", true);

    /**
     * Runs once, when the class is initialized, and registers this class with ModuleManager under
     * the module name palio in the STANDARD group.
     */
    static
    {
        ModuleManager.registerModule("palio", Palio.class, ModuleManager.STANDARD);
    }

    @Override
    public final String getVersion()
    {
        return VERSION;
    }

    public Palio(Instance inst)
    {
        super(inst);
    }

    public static Object getLocalParam(String key) throws PalioException
    {
        return Instance.getCurrent().getLocalParam(key);
    }

    /**
     * A local variable counts as a vector only when it holds an Object[]. A null or scalar value
     * throws PalioException, and an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public static Object getLocalParam(String key, Long index) throws PalioException
    {
        Object res = Instance.getCurrent().getLocalParam(key);
        if(res instanceof Object[])
        {
            return ((Object[])res)[index.intValue()];
        }
        else
        {
            throw new PalioException("Local variable is not a vector: " + key);
        }
    }

    /**
     * Request parameters are stored as arrays, so this returns slot 0, or null when the key is
     * absent.
     */
    public static Object getParam(String key)
    {
        Object[] result = Instance.getCurrent().getParam(key);
        return result != null ? result[0] : null;
    }

    public static byte[] getBinaryParam(String key) throws Exception
    {
        if (key == null)
            return null;
        return null;
    }
    
    /**
     * Object parameters may hold either a single value or an Object[]; an array is unwrapped to
     * its first element, and anything else is returned as is.
     */
    public static Object getObjectParam(Long objectID)
    {
        Object res = Instance.getCurrent().getObjectParam(objectID);
        if (res != null && (res instanceof Object[]))
        {
          res = ((Object[])res)[0]; 
        }
        return res;
    }

    /**
     * Casts the raw value. A stored value that is not an Object[] throws ClassCastException here,
     * unlike the indexed overload below.
     */
    public static Object[] getObjectParamTable(Long objectID)
    {
        return (Object[])Instance.getCurrent().getObjectParam(objectID);
    }

    public Long getObjectParamsCount()
    {
        return Instance.getCurrent().getObjectParamsCount();
    }
    
    /**
     * An index at or past the end of the array gives null instead of throwing. A non-array value
     * is reported as PalioException with the localized Error.WrongArgumentType label.
     */
    public static Object getObjectParam(Long objectID, Long index) throws PalioException
    {
        try
        {
            Object[] result = (Object[])Instance.getCurrent().getObjectParam(objectID);
            final int i = index.intValue();
            return (result == null || result.length <= i) ? null : result[i];
        }
        catch(ClassCastException e)
        {
            throw new PalioException(Messages.getLabel("Error.WrongArgumentType"));
        }
    }

    /**
     * Same bounds rule as getObjectParam(Long, Long). For example, a parameter ["a","b"] with
     * index 5 returns null, and with index 1 returns "b".
     */
    public static Object getParam(String key, Long index)
    {
        Object[] result = Instance.getCurrent().getParam(key);
        final int i = index.intValue();
        return (result == null || result.length <= i) ? null : result[i];
    }

    public static Object[] getParamTable(String key)
    {
        return Instance.getCurrent().getParam(key);
    }

    /**
     * Builds a new array one slot longer and stores it in place of the old one, so earlier values
     * keep their order. For example, ["a","b"] with "c" added becomes ["a","b","c"]. An absent key
     * starts a one-element array.
     */
    public static void addParam(String key, Object value)
    {
        final Object[] s = Instance.getCurrent().getParam(key);
        final Object[] result;
        if (s != null)
        {
            result = new Object[s.length+1];
            System.arraycopy(s, 0, result, 0, s.length);
            result[s.length] = value;
        }
        else
        {
            result = new Object[] {value};
        }
        Instance.getCurrent().setParam(key, result);
    }

    public static void setLocalParam(String key, Object value) throws PalioException
    {
        Instance.getCurrent().setLocalParam(key, value);
    }

    /**
     * Writes into the array that getLocalParam returns, without calling setLocalParam. It follows
     * the same vector rule as the indexed getter.
     */
    public static void setLocalParam(String key, Object value, Long index) throws PalioException
    {
        Object res = Instance.getCurrent().getLocalParam(key);
        if(res instanceof Object[])
        {
            ((Object[])res)[index.intValue()] = value;
        }
        else
        {
            throw new PalioException("Local variable is not a vector: " + key);
        }
    }

    /**
     * Always wraps the value in a one-element array, keeping the invariant that every parameter is
     * an Object[].
     */
    public static void setParam(String key, Object value)
    {
        Instance.getCurrent().setParam(key, new Object[] {value});
    }

    /**
     * Overwrites one slot of the array returned by getParam, without calling setParam. The array
     * keeps its length, so the index must already lie inside it.
     */
    public static void setParam(String key, Object value, Long index)
    {
        Instance.getCurrent().getParam(key)[index.intValue()] = value;
    }

    public static void setParam(String key, Object[] value)
    {
        Instance.getCurrent().setParam(key, value);
    }

    /**
     * Pairs keys[x] with values[x], walking from the last pair to the first. Non-String keys go
     * through toString(). An Object[] value is stored as is, and any other value is wrapped.
     * Because the walk is backwards, the first of two duplicate keys is written last and wins:
     * keys [k,k] with values [1,2] leave k = [1].
     */
    public static void setParam(Object[] keys, Object[] values)
    {
        int len = keys.length - 1;
        for(int x = len; x >= 0; x--)
        {
            Instance.getCurrent().setParam(keys[x] instanceof String ? (String)keys[x] : keys[x].toString(),
              values[x] instanceof Object[] ? (Object[])values[x] : new Object[] {values[x]});
        }
    }

    /**
     * The parameter holds a HashMap in slot 0. When the parameter is absent, a new map is stored
     * before the put, and since the array keeps a reference to the map, the entry added afterwards
     * is still visible through it. If slot 0 holds something other than a HashMap, this throws
     * ClassCastException.
     */
    public static void putIntoParam(String param, String key, Object value)
    {
        Object[] res = Instance.getCurrent().getParam(param);
        HashMap table = res != null ? (HashMap)res[0] : new HashMap();
        if (res == null)
        {
            Instance.getCurrent().setParam(param, new Object[]{table});
        }
        table.put(key, value);
    }

    /**
     * Compiles the source with delayed set to false and runs it, returning the script's return
     * value. Null source returns null without compiling.
     */
    public static Object execute(String code) throws PalioException
    {
        if (code != null)
        {
            return PalioCompiler.executeWithReturn(PalioCompiler.compileTag(code, false));
        }
        return null;
    }

    /**
     * Like execute(String), except it returns the text the code produced instead of its return
     * value.
     */
    public static String executeToBuffer(String code) throws PalioException
    {
        if(code == null)
        {
            return null;
        }

        return PalioCompiler.executeToBuffer(PalioCompiler.compileTag(code, false));
    }

    /**
     * Boolean.TRUE.equals turns a null flag into false, so only an explicit TRUE requests delayed
     * compilation.
     */
    public static Object execute(String code, Boolean delayed) throws PalioException
    {
        if (code != null)
        {
            return PalioCompiler.executeWithReturn(PalioCompiler.compileTag(code, Boolean.TRUE.equals(delayed)));
        }
        return null;
    }

    public static String executeToBuffer(String code, Boolean delayed) throws PalioException
    {
        if(code == null)
        {
            return null;
        }

        return PalioCompiler.executeToBuffer(PalioCompiler.compileTag(code, Boolean.TRUE.equals(delayed)));
    }

    /**
     * Wraps the compiled form in PalioCode so it can be passed to execute, executeSynchronized or
     * executeThread and run many times without recompiling.
     */
    public static PalioCode compile(String code) throws PalioException
    {
        if (code != null)
        {
            return new PalioCode(PalioCompiler.compileTag(code, false));
        }
        return null;
    }

    public static PalioCode compile(String code, Boolean delayed) throws PalioException
    {
        if (code != null)
        {
            return new PalioCode(PalioCompiler.compileTag(code, Boolean.TRUE.equals(delayed)));
        }
        return null;
    }

    public static Object execute(PalioCode code) throws PalioException
    {
        if (code != null)
        {
            return PalioCompiler.executeWithReturn(code.code);
        }
        return null;
    }

    /**
     * Holds the monitor of the Long returned by getObjectID() while the code runs. Monitors belong
     * to objects, not numeric values, so two calls exclude each other only when they get the same
     * Long instance.
     */
    public Object executeSynchronized(PalioCode palioCode) throws PalioException
    {
        if (palioCode == null) return null;

        synchronized (Instance.getCurrent().getObjectID()) {
            return PalioCompiler.executeWithReturn(palioCode.code);
        }
    }

    /**
     * A true global flag clears the current writer for the run. Null or false runs the code with
     * the writer unchanged. Either way the run holds the same monitor as
     * executeSynchronized(PalioCode).
     */
    public Object executeSynchronized(Boolean global, PalioCode palioCode) throws PalioException
    {
        if(palioCode == null)
        {
            return null;
        }

        if (global != null && global.booleanValue())
        {
            final Current p = Instance.getCurrent();
            final PrintWriter w = p.getWriter();
            // The writer saved before this line is put back in finally, so the context gets its
            // original writer back even when the code throws.
            p.setWriter(null);
            try
            {
                synchronized(Instance.getCurrent().getObjectID()){return PalioCompiler.executeWithReturn(palioCode.code);}
            }
            finally
            {
                p.setWriter(w);
            }
        }
        else
        {
            synchronized(Instance.getCurrent().getObjectID()){return PalioCompiler.executeWithReturn(palioCode.code);}
        }
    }

    /**
     * Uses the same object-ID monitor as executeSynchronized, but returns the text the code
     * produced instead of its return value.
     */
    public String executeSynchronizedToBuffer(PalioCode palioCode) throws PalioException
    {
        if(palioCode == null)
        {
            return null;
        }
        synchronized(Instance.getCurrent().getObjectID()){return PalioCompiler.executeToBuffer(palioCode.code);}
    }

    /**
     * Uses a Mutex from the per-module map, keyed by lockName, in place of the object ID. The
     * finally block pairs each getLock with one disposeLock, whether the code completes or throws.
     * The code's return value is discarded.
     */
    public void executeSynchronized(Object lockName, PalioCode palioCode) throws PalioException
    {
        final Mutex lock = executeSynchronizedLocks.getLock(lockName);
        try
        {
            synchronized(lock)
            {
                PalioCompiler.execute(palioCode.code);
            }
        }
        finally
        {
            executeSynchronizedLocks.disposeLock(lock);
        }
    }

    /**
     * Starts a daemon thread and returns at once. The thread runs the code against a copy of the
     * current context, and its output is not logged.
     */
    public void executeThread(PalioCode palioCode)
    {
        if(palioCode != null)
        {
            new ThreadExecutor(Instance.getCurrent().getObjectID(), palioCode, false, null).start();
        }
    }

    /**
     * The global flag becomes the thread's logOutput flag. TRUE sends the produced text to the
     * instance logger when the thread finishes, and the flag is unboxed when the thread is
     * created.
     */
    public void executeThread(Boolean global, PalioCode palioCode)
    {
        if(palioCode != null)
        {
            new ThreadExecutor(Instance.getCurrent().getObjectID(), palioCode, global, null).start();
        }
    }

    //same as executeThread(PalioCode), but the output of the executed code
    //is written to the logger named by the first parameter
    public void executeThread(String logFile, PalioCode palioCode)
    {
        if(palioCode != null)
        {
            new ThreadExecutor(Instance.getCurrent().getObjectID(), palioCode, true, logFile).start();
        }
    }

    public static String executeToBuffer(PalioCode code) throws PalioException
    {
        if(code == null)
        {
            return null;
        }

      return PalioCompiler.executeToBuffer(code.code);
    }

    public static Object execute(Boolean global, PalioCode code) throws PalioException
    {
        if(code == null)
        {
            return null;
        }

        if (global != null && global.booleanValue())
        {
            final Current p = Instance.getCurrent();
            final PrintWriter w = p.getWriter();
            p.setWriter(null);
            try
            {
                return PalioCompiler.executeWithReturn(code.code);
            }
            finally
            {
                p.setWriter(w);
            }
        }
        else
        {
            return PalioCompiler.executeWithReturn(code.code);
        }
    }

    /**
     * Calls a public method by reflection. A null values array selects the no-argument method.
     * Otherwise each parameter type comes from paramNames, either as a class name loaded with
     * Class.forName or as a Class, or from the value's runtime class. getMethod needs an exact
     * type match, so methods declared with primitive or supertype parameters can only be reached
     * through explicit paramNames.
     */
    public Object invoke(Object object, String method, Object[] paramNames, Object[] values) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        if(values == null)
        {
            final Class clazz = object.getClass();
            final java.lang.reflect.Method m = clazz.getMethod(method, (Class[])null);
            return m.invoke(object, (Object[])null);
        }
        final Class[] paramClasses = new Class[values.length];
        // When paramNames is null, paramTypes is paramClasses itself. Its slots are still null
        // when read, so every type falls back to values[x].getClass().
        Object[] paramTypes = paramNames != null ? paramNames : paramClasses;
        for(int x = 0;x < values.length;x++)
        {
            if(paramTypes[x] != null)
            {
                if(paramTypes[x] instanceof String)
                {
                  paramClasses[x] = Class.forName((String)paramTypes[x]);
                }
                else
                {
                  paramClasses[x] = (Class)paramTypes[x];
                }
            }
            else
            {
              paramClasses[x] = values[x].getClass();
            }
        }
        final Class clazz = object.getClass();
        final java.lang.reflect.Method m = clazz.getMethod(method, paramClasses);
        return m.invoke(object, values);
    }

    /**
     * Converts seconds to milliseconds, for example 3 becomes 3000. An interrupt ends the sleep
     * early, and the method returns normally without rethrowing.
     */
    public static void sleep(Long seconds)
    {
        try
        {
            Thread.sleep(seconds.longValue()*1000L);
        }
        catch(InterruptedException e){}
    }

    public static void sleepMillis(Long millis)
    {
        try
        {
            Thread.sleep(millis.longValue());
        }
        catch(InterruptedException e){}
    }

    public static Object object(Long objectID) throws PalioException
    {
        return object(objectID, null);
    }

    /**
     * Looks up the object by ID in the current context's instance and executes it with params,
     * which may be null. A null ID returns null without a lookup.
     */
    public static Object object(Long objectID, Object[] params) throws PalioException
    {
        if(objectID != null)
        {
            return Instance.getCurrent().getInstance().getObject(objectID).execute(params);
        }
        return null;
    }

    /**
     * Resolves the code to an object ID through the instance's element-by-code cache, using the
     * Instance.OBJECT element type, then goes through object(Long, Object[]).
     */
    public final Object object(String code, Object[] params) throws PalioException
    {
        return object(instance.getElementByCodeCache().getElementByCode(Instance.OBJECT, code), params);
    }

    public final Object object(String code) throws PalioException
    {
        return object(code, null);
    }

    /**
     * Only null and objects equal to the empty string count as null. Zero, false and whitespace do
     * not.
     */
    public static Boolean isNull(Object value)
    {
        if(value == null || value.equals(""))
        {
            return Boolean.TRUE;
        }
        else
        {
            return Boolean.FALSE;
        }
    }
    /**
     * A Collection counts as null when it is null or has no elements.
     */
    public static Boolean isNull(Collection values)
    {
        if(values == null || values.size() <= 0)
        {
            return Boolean.TRUE;
        }
        else
        {
            return Boolean.FALSE;
        }
    }
    /**
     * An array counts as null when it is null or when every element is null or "". An empty array
     * is therefore null, and [null, "", "x"] is not. The loop stops at the first non-empty
     * element.
     */
    public static Boolean isNull(Object[] values)
    {
        if(values == null)
        {
            return Boolean.TRUE;
        }
        boolean result = true;
        for(int x = 0;result && x < values.length;x++)
        {
            if(values[x] != null && !values[x].equals(""))
            {
                result = false;
            }
        }
        return result ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean isNotNull(Object value)
    {
        if(value != null && !value.equals(""))
        {
            return Boolean.TRUE;
        }
        else
        {
            return Boolean.FALSE;
        }
    }

    public static Boolean isNotNull(Collection values)
    {
        if(values != null && values.size() > 0)
        {
            return Boolean.TRUE;
        }
        else
        {
            return Boolean.FALSE;
        }
    }

    /**
     * The inverse of isNull(Object[]). It is TRUE as soon as one element is neither null nor "",
     * and it is FALSE for an empty array.
     */
    public static Boolean isNotNull(Object[] values)
    {
        if(values == null)
        {
            return Boolean.FALSE;
        }
        boolean result = false;
        for(int x = 0;!result && x < values.length; x++)
        {
            if(values[x] != null && !values[x].equals(""))
            {
                result = true;
            }
        }
        return result ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Every key must be present, and every value in its array must be non-empty. A single empty
     * value anywhere returns FALSE, and an empty keys array returns TRUE. Each key must be a
     * String.
     */
    public static Boolean isNotNullParams(Object[] keys)
    {
        for(int x = 0; x < keys.length; x++)
        {
            Object[] s = Instance.getCurrent().getParam((String)keys[x]);
            if (s == null) return Boolean.FALSE;
            for(int y = 0; y < s.length; y++)
            {
                if (s[y] == null || s[y].equals("")) return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
    public static void toDateParams(Object[] keys)
    {
        toDateParams(keys, null, null);
    }
    public static void toDateParams(Object[] keys, String format)
    {
        toDateParams(keys, format, null);
    }
    /**
     * Converts every non-empty value of each named parameter in place, in the array that getParam
     * returns; setParam is never called. Values must be Strings. A format selects the pattern
     * parser, and a country as well selects its locale. Text that fails to parse becomes null, and
     * absent keys are skipped.
     */
    public static void toDateParams(Object[] keys, String format, String country)
    {
        for(int x = 0; x < keys.length; x++)
        {
            final Object[] s = Instance.getCurrent().getParam((String)keys[x]);
            if (s != null)
            {
                for(int y = 0; y < s.length; y++)
                {
                    if(s[y] == null || s[y].equals("")) continue;
                    if (format != null)
                    {
                        if (country != null)
                        {
                            s[y] = toDate((String)s[y], format, country);
                        }
                        else
                        {
                            s[y] = toDate((String)s[y], format);
                        }
                    }
                    else
                    {
                        s[y] = toDate((String)s[y]);
                    }
                }
            }
        }
    }

    //mass conversions
    public static void toLongParams(Object[] keys)
    {
        // Converts the non-empty String values in place, like toDateParams. A non-numeric value
        // throws NumberFormatException out of the method, and entries converted before it stay
        // converted.
        for(int x = 0; x < keys.length; x++)
        {
            final Object[] s = Instance.getCurrent().getParam((String)keys[x]);
            if (s != null)
            {
                for(int y = 0; y < s.length; y++)
                {
                    if(s[y] == null || s[y].equals(""))
                    {
                        continue;
                    }
                    s[y] = new Long((String)s[y]);
                }
            }
        }
    }
    public static void toBigDecimalParams(Object[] keys) throws PalioException
    {
        toBigDecimalParams(keys, null, null, null);
    }
    public static void toBigDecimalParams(Object[] keys, String thousand, String decimal) throws PalioException
    {
        toBigDecimalParams(keys, thousand, decimal, null);
    }
    /**
     * Converts in place. With both separators null it uses the plain parser, which turns bad text
     * into null and ignores scale. Otherwise it uses the separator-aware parser, which throws
     * PalioException on bad text, then rounds HALF_EVEN to scale when one is given.
     */
    public static void toBigDecimalParams(Object[] keys, String thousand, String decimal, Long scale) throws PalioException
    {
        for(int x = 0; x < keys.length; x++)
        {
            final Object[] s = Instance.getCurrent().getParam((String)keys[x]);
            if (s != null)
            {
                for(int y = 0; y < s.length; y++)
                {
                    if(s[y] == null || s[y].equals("")) continue;
                    if (thousand == null && decimal == null)
                    {
                        s[y] = toBigDecimal((String)s[y]);
                    }
                    else
                    {
                        if (scale != null)
                        {
                            s[y] = toBigDecimal((String)s[y], thousand, decimal, scale);
                        }
                        else
                        {
                            s[y] = toBigDecimal((String)s[y], thousand, decimal);
                        }
                    }
                }
            }
        }
    }

    public static Date toDate(Date date)
    {
        return date;
    }
    
    /**
     * Truncates the date to a unit chosen by mode: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6
     * second, in the instance's time zone and locale. For example, 14:37:52.123 with mode 4
     * becomes 14:00:00.000. Any other mode throws PalioException, and a null date returns null
     * without reading mode.
     */
    public static Date toDate(Date dt, Long mode) throws PalioException
    {
        
        if(dt != null)
        {
            final int m = mode.intValue();
            final Instance instance = Instance.getCurrent().getInstance();
            final Calendar calendar = Calendar.getInstance(instance.getTimeZone(), instance.getLocale());
            calendar.setTime(dt);
            // Calendar.set with year to second leaves the milliseconds untouched, so they are
            // cleared here first. Without this, every mode would keep the original milliseconds.
            calendar.set(Calendar.MILLISECOND, 0);
            switch(m)
            {
                case 1:
                    calendar.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);
                    break;
                case 2:
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
                    break;
                case 3:
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    break;
                case 4:
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), 0, 0);
                    break;
                case 5:
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
                    break;
                case 6:
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                    break;
                default:
                    throw new PalioException("Error.InvalidScaleMode");
            }
            return calendar.getTime();
        }
        else
        {
            return null;
        }
    }
    
    //conversions
    
    public static Date toDate(String dt)
    {
        // Tries four formats in a fixed order and returns the first successful parse, so the
        // earlier formats take priority when several accept the same text. If all four fail, the
        // result is null.
        if(dt != null){
            try{
                return Utils.timeStampFormat1.parse(dt);
            }catch(ParseException e){}
            try{
                return Utils.timeStampFormat2.parse(dt);
            }catch(ParseException e){} 
            try{
                return Utils.dateFormat.parse(dt);
            }catch(ParseException e){}    
            try{
              return Instance.getCurrent().getInstance().getDateFormat().parse(dt);
            }catch(ParseException e){} 
            
        }
        return null;
    }
    
    /**
     * Uses the instance locale with lenient parsing, so out-of-range fields roll over instead of
     * failing. Unparseable text returns null.
     */
    public static Date toDate(String dt, String pattern)
    {
        try
        {
            final Instance instance = Instance.getCurrent().getInstance();
            final SimpleDateFormat formatter = new SimpleDateFormat(pattern, instance.getLocale());
            formatter.setLenient(true);
            return formatter.parse(dt);
        }
        catch(ParseException e)
        {
            return null;
        }
    }
    /**
     * The country code serves as both language and country: "de" builds the locale de_DE. Text
     * that fails to parse returns null.
     */
    public static Date toDate(String dt, String pattern, String country)
    {
        try
        {
            final SimpleDateFormat formatter = new SimpleDateFormat(pattern, new Locale(country.toLowerCase(), country.toUpperCase()));
            formatter.setLenient(true);
            return formatter.parse(dt);
        }
        catch(ParseException e)
        {
            return null;
        }
    }

    /**
     * Dispatches at run time so a Date held in an Object field still goes through the instance
     * date format; every other type uses its own toString().
     */
    public static String toString(Object obj)
    {
        if (obj != null)
        {
            if(obj instanceof Date)
            {
                return toString((Date)obj);
            }
            else
            {
                return obj.toString();
            }
        }
        else
        {
            return null;
        }
    }
    public static String toString(Date date)
    {
        return date != null ? Instance.getCurrent().getInstance().getDateFormat().format(date) : null;
    }
    public static String toString(Date date, String pattern)
    {
        return date != null ? (new SimpleDateFormat(pattern, Instance.getCurrent().getInstance().getLocale()).format(date)) : null;
    }

    public static String toString(Date date, String pattern, String country)
    {
        return(date != null ?
          (new SimpleDateFormat(pattern, new Locale(country.toLowerCase(), country.toUpperCase())).format(date)) : null);
    }

    public static String toString(String str)
    {
        return str;
    }

    public static String toString(Long l)
    {
        return l != null ? l.toString() : null;
    }

    public static String toString(BigDecimal bd)
    {
        return bd != null ? bd.toString() : null;
    }

    /**
     * Formats the digits of the unscaled value, placing the comma string at the scale boundary and
     * the thousand string every three integer digits. For example, 1234567.89 with "," and "."
     * reads the digits "123456789" at scale 2, so 7 digits come before the comma, and the result
     * is "1,234,567.89". A null thousand string turns off grouping.
     */
    public static String toString(BigDecimal number, String thousand, String comma)
    {
        if (number == null) return null;
        
        final int sign = number.signum();
        final BigDecimal tmp = number.abs();
        final String tmpString = tmp.unscaledValue().toString();
        final int scale = tmp.scale();

        // A value of zero or less means the number is below one. For 0.05, the digits "5" at scale
        // 2 give -1.
        int beforeComma  = tmpString.length() - scale;
        final StringBuffer result = new StringBuffer(128);

        if (beforeComma > 0)
        {
            int length = tmpString.length();
            for (int i = 0; i<length; i ++)
            {
              result.append(tmpString.charAt(i));

              --beforeComma;

              // beforeComma counts the integer digits still to come, so a separator goes in when a
              // positive multiple of three remains. The comma goes in right after the last integer
              // digit, and only when a fraction follows.
              if (thousand != null && beforeComma > 0 && beforeComma%3 == 0)
                result.append(thousand);
              else if (beforeComma == 0 && scale > 0)
                result.append(comma);
            }
        }
        else
        {
            // Pads the fraction with zeros until the digits reach their place. For 0.05, one '0'
            // is added before "5", giving "0.05", and 0.12 gives "0.12" with no padding.
            result.append('0');
            result.append(comma);

            while (beforeComma ++ < 0)
            {
              result.append('0');
            }

            result.append(tmpString);
        }

        // The digits come from abs(), so the sign is added back at the front once the formatting
        // is done.
        if (sign == -1) result.insert(0, '-');

        return result.toString();
    }

    /**
     * With round false and a non-zero number, the digits past scale are cut first: 2.789 at scale
     * 2 becomes 2.78, while round true gives 2.79. The later HALF_EVEN step then has nothing left
     * to round.
     */
    public static String toString(BigDecimal number, String thousand, String comma, Long scale, Boolean round)
    {
        final boolean r = round.booleanValue();
        final BigDecimal tmp;
        if((!r) && (number.compareTo(new BigDecimal(0)) != 0))
        {
            // truncate to the requested number of decimal places
            tmp = number.setScale(scale.intValue(), BigDecimal.ROUND_DOWN);
        }
        else
        {
            tmp = number;
        }
        return toString(tmp, thousand, comma, scale);
    }

    public static String toString(BigDecimal decimal, String format)
    {
        return(decimal == null ? null : (new DecimalFormat(format)).format(decimal));
    }

    /**
     * Rounds HALF_EVEN to the given scale before formatting, so 2.345 at scale 2 becomes 2.34 and
     * 2.355 becomes 2.36.
     */
    public static String toString(BigDecimal number, String thousand, String comma, Long scale)
    {
        return (number != null) ?
          toString(number.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN), thousand, comma) : null;
    }

    public static String toString(byte[] bytes, String charsetName) throws UnsupportedEncodingException
    {
        return bytes != null ? new String(bytes, charsetName) : null;
    }
    
    public static String toString(byte[] bytes)
    {
        return bytes != null ? new String(bytes) : null;
    }
    
    public static byte[] toBytes(String str, String charsetName) throws UnsupportedEncodingException
    {
        return str != null ? str.getBytes(charsetName) : null;
    }
    
    public static byte[] toBytes(String str)
    {
        return str != null ? str.getBytes() : null;
    }

    /**
     * Uses the instance's currency scale and separators, rounding HALF_EVEN, so the number of
     * decimals shown is always the currency scale.
     */
    public static String toCurrency(BigDecimal arg)
    {
        final Instance i = Instance.getCurrent().getInstance();
        return arg != null ? toString(arg.setScale(i.getCurrencyScale(), BigDecimal.ROUND_HALF_EVEN), i.getCurrencyThousand(), i.getCurrencyDecimal()) : null;
    }

    
    /**
     * Null maps to "N", the same as FALSE, so toBoolean(toString(x)) never restores a null.
     */
    public static String toString(Boolean bool)
    {
        return bool != null ?
          (bool.booleanValue() ? "Y" : "N") :
          "N";
    }

    /**
     * Joins the elements with a comma and no spaces. Null elements print as "null", so ["a", 1L,
     * null] gives "a,1,null". A null or empty array returns null.
     */
    public static String toString(Object[] strings)
    {
        if(strings == null || strings.length == 0)
        {
            return null;
        }
        final StringBuffer result = new StringBuffer(512);
        final int length = strings.length - 1;
        for(int i = 0;i < length;i ++)
        {
            result.append(strings[i]);
            result.append(',');
        }
        result.append(strings[length]);
        return result.toString();
    }

    /**
     * Only the exact string "Y" is true; "y", "yes" and null all give FALSE.
     */
    public static Boolean toBoolean(String str)
    {
        return str != null ?
          (str.equals("Y") ? Boolean.TRUE : Boolean.FALSE) :
          Boolean.FALSE;
    }

    //to Long conversions

    public static Long toLong(Long l)
    {
        return l;
    }

    /**
     * A null string also raises NumberFormatException in the Long constructor, so null input and
     * malformed text both return null.
     */
    public static Long toLong(String l)
    {
        try
        {
            return new Long(l);
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * The fraction is dropped toward zero: 3.99 gives 3 and -3.99 gives -3.
     */
    public static Long toLong(BigDecimal decimal)
    {
        return decimal != null ? new Long(decimal.longValue()) : null;
    }

    //to BigDecimal conversions
    public static BigDecimal toBigDecimal(BigDecimal bd)
    {
        return bd;
    }

    public static BigDecimal toBigDecimal(BigDecimal bd, Long scale)
    {
        return bd != null ? bd.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN) : null;
    }

    /**
     * Accepts only BigDecimal's own syntax, with '.' as the decimal point; anything else returns
     * null.
     */
    public static BigDecimal toBigDecimal(String bd)
    {
      if (bd == null) return null;

      BigDecimal bigDecimal = null;
      try
      {
        bigDecimal = new BigDecimal(bd);
      }
      catch(NumberFormatException nfe)
      {}
      return bigDecimal;
    }
    
    /**
     * Removes the thousand character and turns the comma character into '.' before parsing. For
     * example, "1.234,56" with "." and "," gives 1234.56. Only the first character of each
     * separator is used. Parse failures are wrapped in PalioException instead of returning null.
     */
    public static BigDecimal toBigDecimal(String number, String tho, String cma) throws PalioException
    {
        if(number == null) return null;
        
        BigDecimal result = null;
        try
        {
            // A null thousand separator becomes the NUL character, so in practice no character is
            // removed. A null comma defaults to '.'.
            final char thousand = tho != null ? tho.charAt(0) : (char)0;
            final char comma = cma != null ? cma.charAt(0) : '.';

            final StringBuffer normalizedNum = new StringBuffer(128);
            for (int i = 0, length= number.length(); i < length; i++)
            {
              char ch = number.charAt(i);
              if (ch != thousand)
              {
                if (ch == comma)
                  normalizedNum.append('.');
                else
                  normalizedNum.append(ch);
              }
            }
            result = new BigDecimal(normalizedNum.toString());
        }
        catch(NumberFormatException e)
        {
            throw  new PalioException(e);
        }
        return result;
        }

    /**
     * Rounds the separator-aware parse HALF_EVEN to scale. Null input returns null before scale is
     * read.
     */
    public static BigDecimal toBigDecimal(String bd, String thousand, String comma, Long scale) throws PalioException
    {
        final BigDecimal result = toBigDecimal(bd, thousand, comma);
        return result != null ? result.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN) : null;
    }
    
    public static BigDecimal toBigDecimal(Long l)
    {
        return(l != null ? BigDecimal.valueOf(l.longValue()) : null);
    }
    
    // Execute COND

    /* EXECUTE */
    public static void _if(Boolean c, PalioCode s1, PalioCode s0) throws PalioException
    {
        // A null condition takes the else branch, the same as FALSE.
        if(c != null && c.booleanValue())
        {
            PalioCompiler.execute(s1.code);
        }
        else
        {
            PalioCompiler.execute(s0.code);
        }
    }
    public static void _if(Boolean c, PalioCode s1) throws PalioException
    {
        if(c != null && c.booleanValue())
        {
            PalioCompiler.execute(s1.code);
        }
    }

    // Execute RETURNABLE

    public static Object _if(Boolean c, Object s1, Object s0)
    {
      // Both values are already evaluated; this only chooses between them, with a null condition
      // choosing s0.
      return(c != null && c.booleanValue()) ? s1 : s0;
    }
    
    public static void _return()  throws ReturnException
    {
        _return(null);
    }
    
    /**
     * Script returns travel as an exception, so every helper that runs code must let
     * ReturnException pass for the value to reach the caller.
     */
    public static void _return(Object obj)  throws ReturnException
    {
        throw new ReturnException(obj);
    }

    // Execute LOOP

    public static void _for(String c, PalioCode s) throws PalioException
    {
        Object[] l;
        // Re-reads parameter c before each pass. The loop ends when c is absent, its first slot is
        // null, or it is FALSE, so the body must change c to stop. A non-Boolean first slot throws
        // ClassCastException.
        while((l = Instance.getCurrent().getParam(c)) != null && l[0] != null
          && ((Boolean)l[0]).booleanValue()) PalioCompiler.execute(s.code);
    }

    /**
     * Each element is bound to parameter c before the body runs. An Object[] element becomes the
     * whole parameter array, and any other element is wrapped. After the loop, c keeps the last
     * element.
     */
    public static void _for(String c, Collection s, PalioCode s0) throws PalioException
    {
        if(s != null)
        {
            final Iterator keys = s.iterator();
            Object key;
            while(keys.hasNext())
            {
                key = keys.next();
                Instance.getCurrent().setParam(c, key instanceof Object[] ? (Object[])key : new Object[] {key});
                PalioCompiler.execute(s0.code);
            }
        }
    }

    public static void _for(String c, Collection s, String c1, PalioCode s0) throws PalioException
    {
        if(s != null)
        {
            Object[] l;
            final Iterator keys = s.iterator();
            Object key;
            while(keys.hasNext())
            {
                // The guard parameter c1 is checked before each element is taken, so when it turns
                // false the loop stops without binding another element. An absent c1 ends the loop
                // before the first pass.
                if((l = Instance.getCurrent().getParam(c1)) == null || l[0] == null
                  || !((Boolean)l[0]).booleanValue()) return;
                key = keys.next();
                Instance.getCurrent().setParam(c, key instanceof Object[] ? (Object[])key : new Object[] {key});
                PalioCompiler.execute(s0.code);
            }
        }
    }

    public static void _for(String c, Collection s, Long max, PalioCode s0) throws PalioException
    {
        if(s != null && max != null)
        {
            Object key;
            final Iterator it = s.iterator();
            int m = max.intValue();
            // The count is checked only after hasNext, and it is decremented on each check. With
            // max 2 over five elements the body runs twice, and a max of 0 or less runs nothing.
            while(it.hasNext() && (m--) > 0)
            {
                key = it.next();
                Instance.getCurrent().setParam(c, key instanceof Object[] ? (Object[])key : new Object[] {key});
                PalioCompiler.execute(s0.code);
            }
        }
    }
    /**
     * Walks the list from the end with a ListIterator started at size(), binding elements to c in
     * reverse order.
     */
    public static void forRev(String c, List s, PalioCode s0) throws PalioException
    {
        if(s != null)
        {
            Object key;
            final ListIterator keys = s.listIterator(s.size());
            while(keys.hasPrevious())
            {
                key = keys.previous();
                Instance.getCurrent().setParam(c, key instanceof Object[] ? (Object[])key : new Object[] {key});
                PalioCompiler.execute(s0.code);
            }
        }
    }

    public static void _for(String c, Enumeration s, PalioCode s0) throws PalioException
    {
        if(s != null)
        {
            Object key;
            while(s.hasMoreElements())
            {
                key = s.nextElement();
                Instance.getCurrent().setParam(c, key instanceof Object[] ? (Object[])key : new Object[] {key});
                PalioCompiler.execute(s0.code);
            }
        }
    }

    public static void _for(String c, Object[] s, Long max, PalioCode s0) throws PalioException
    {
        if(s != null && max != null)
        {
            int max_ = max.intValue();
            for(int i = 0; i < s.length;i++)
            {
                // Same limit rule as the Collection form: with max 2 the body runs for indexes 0
                // and 1, then the method returns.
                if((max_--) <= 0) return;
                Instance.getCurrent().setParam(c, s[i] instanceof Object[] ? (Object[])s[i] : new Object[] {s[i]});
                PalioCompiler.execute(s0.code);
            }
        }
    }

    public static void _for(String c, Object[] s, PalioCode s0) throws PalioException
    {
        if(s != null)
        {
            for(int i = 0; i < s.length;i++)
            {
                Instance.getCurrent().setParam(c, s[i] instanceof Object[] ? (Object[])s[i] : new Object[] {s[i]});
                PalioCompiler.execute(s0.code);
            }
        }
    }

    public static void forRev(String c, Object[] s, PalioCode s0) throws PalioException
    {
        if(s != null)
        {
            // The post-decrement in the condition visits indexes length-1 down to 0, and an empty
            // array runs nothing.
            for(int i = s.length; i--!=0; )
            {
                Instance.getCurrent().setParam(c, s[i] instanceof Object[] ? (Object[])s[i] : new Object[] {s[i]});
                PalioCompiler.execute(s0.code);
            }
        }
    }

    /**
     * Runs the body count times without binding any parameter. A count of zero or less runs
     * nothing.
     */
    public static void _for(Long c, PalioCode s) throws PalioException
    {
        final int count = c.intValue();
        for (int i=0; i<count; i++) PalioCompiler.execute(s.code);
    }

  public static void _try(PalioCode s1, PalioCode s0) throws PalioException
  {
    try
    {
      // ReturnException is caught first and rethrown, so a return inside the try body leaves the
      // script instead of running the handler.
      PalioCompiler.tryExecute(s1.code);
    }
    catch(ReturnException ex)
    {
      throw ex;
    }
    catch(Throwable e)
    {
      // The error is published as the last exception only while the handler runs. The finally
      // block clears it even when the handler throws, so later code never sees a stale error.
      Instance.getCurrent().setLastException(e);
      try
      {
        PalioCompiler.execute(s0.code);
      }
      finally
      {
        Instance.getCurrent().setLastException(null);
      }
    }
  }


  /**
   * Sums Longs whose flags say whether each is added or subtracted: [5,3,2] with [true,false,true]
   * gives 5 - 3 + 2 = 4. Arithmetic is plain long, so large sums wrap around.
   */
  public static Long _addLong(Object[] args, boolean[] added)
  {
    long pi; // positive integer
    long ni; // negative integer
    pi = ni = 0;

    for (int i=0; i<args.length; i++)
    {
      if ( added[i])
        pi += ((Long)args[i]).longValue();
      else
        ni -= ((Long)args[i]).longValue();
    }
    return new Long(pi + ni);
  }

  /**
   * BigDecimal terms are summed exactly in bd, with the first one negated if it is subtracted.
   * Long terms are summed as longs and added at the end. For example, 1.5 + 0.25 - 2L gives bd =
   * 1.75 and a Long sum of -2, so the result is -0.25. All-Long input returns a BigDecimal of
   * scale 0.
   */
  public static BigDecimal _addBigDecimal(Object[] args, boolean[] added)
  {
    long pi; // positive integer
    long ni; // negative integer
    BigDecimal bd = null;
    pi = ni = 0;

    for (int i=0; i<args.length; i++)
    {
      if ( args[i] instanceof BigDecimal)
      {
        final BigDecimal b = (BigDecimal) args[i];
        if ( bd == null)
          if ( added[i])
            bd = b;
          else
            bd = b.negate();
        else
          if ( added[i])
            bd = bd.add(b);
        else
          bd = bd.subtract(b);
      }
      else
      {
        if ( added[i])
          pi += ((Long)args[i]).longValue();
        else
          ni -= ((Long)args[i]).longValue();
      }
    }

    // When the Long terms cancel out, bd is returned unchanged, keeping its own scale.
    if ( bd == null)
      return BigDecimal.valueOf(pi + ni);
    else
      if ( pi + ni == 0)
        return bd;
      else
        return bd.add( BigDecimal.valueOf(pi + ni));
  }

  /**
   * Multiplies all arguments as long values, starting from 1, so an empty array gives 1. Each
   * argument must be a Long.
   */
  public static Long _multiplyLong(Object[] args)
  {
    long result = 1;

    for (int i=0; i<args.length; i++)
    {
      result *= ((Long)args[i]).longValue();
    }
    return new Long(result);
  }

  /**
   * Long multipliers are collected in a long product. BigDecimal factors multiply bd exactly. A
   * division before bd exists sets bd to the reciprocal through double, and later divisions keep
   * bd's current scale, rounding HALF_EVEN. For example, 2L × 0.50 ÷ 4L gives 0.50/4 = 0.125,
   * which rounds to 0.12 at scale 2, then × 2 = 0.24.
   */
  public static BigDecimal _multiplyBigDecimal(Object[] args, boolean[] multiplied)
  {
    long result = 1;
    BigDecimal bd = null;

    for (int i=0; i<args.length; i++)
    {
      if ( args[i] instanceof BigDecimal)
      {
        final BigDecimal b = (BigDecimal) args[i];
        if ( bd == null)
        {
          if ( multiplied[i])
            bd = b;
          else
            bd = BigDecimal.valueOf(1.0 / b.doubleValue());
        }
        else
          if ( multiplied[i])
            bd = bd.multiply(b);
          else
            bd = bd.divide(b, BigDecimal.ROUND_HALF_EVEN);
      }
      else
      {
        final long n = ((Long)args[i]).longValue();
        if ( multiplied[i])
          result *= n;
        else
        {
          // A Long divisor seen before any BigDecimal starts bd as 1.0/n in double, so 1 ÷ 4
          // becomes 0.25.
          if ( bd == null)
            bd = BigDecimal.valueOf(1.0 / n);
          else
            bd = bd.divide(BigDecimal.valueOf(n), BigDecimal.ROUND_HALF_EVEN);
        }
      }
    }

    // The long product is folded in last. A product of exactly 1 leaves bd untouched, keeping its
    // scale.
    if ( bd == null)
      return BigDecimal.valueOf(result);
    else
      if ( result == 1)
        return bd;
      else
      return bd.multiply( BigDecimal.valueOf(result));
  }

    public static Long defaultPageID()
    {
        return Instance.getCurrent().getInstance().getDefaultPageID();
    }

    public static Long currentPage()
    {
        return Instance.getCurrent().getPageID();
    }
    
    public static Long currentObject()
    {
        return Instance.getCurrent().getObjectID();
    }

    public static String currentInstance()
    {
        return Instance.getCurrent().getInstance().getName();
    }
    
    /**
     * Both clone overloads make shallow copies: the container is new, but its elements are shared
     * with the original.
     */
    public static Object[] clone(Object[] obj)
    {
        return obj.clone();
    }

    public static LinkedList clone(LinkedList v)
    {
        return(LinkedList)(v.clone());
    }

    // aliases
    public static void condition(Boolean c, PalioCode s1, PalioCode s0) throws PalioException
    {
        _if(c, s1, s0);
    }

    /**
     * The condition and loop overloads are aliases that forward their arguments unchanged to the
     * matching _if and _for overload.
     */
    public static void condition(Boolean c, PalioCode s1) throws PalioException
    {
        _if(c, s1);
    }

    public static Object condition(Boolean c, Object s1, Object s0)
    {
        return _if(c, s1, s0);
    }

    public static void loop(String c, PalioCode s) throws PalioException
    {
        _for(c, s);
    }

    public static void loop(String c, Collection s, PalioCode s0) throws PalioException
    {
        _for(c, s, s0);
    }

    public static void loop(String c, Object[] s, PalioCode s0) throws PalioException
    {
        _for(c, s, s0);
    }

    public static void loop(Long c, PalioCode s) throws PalioException
    {
        _for(c, s);
    }

    /**
     * The URL helpers and the redirect helpers below delegate to Page without changing their
     * arguments.
     */
    public static String mediaURL(Object value)
    {
        return Page.mediaURL(value);
    }

  public static String jsURL(Object value)
    {
    return Page.jsURL(value);
    }
    
    public static String pageURL(String host, Object pageID, Object rowID, String addAttrs)
    {
        return Page.pageURL(host, pageID, rowID, addAttrs);
    }
    
    public static String pageURL(String host, Object pageID, String addAttrs)
    {
        return Page.pageURL(host, pageID, addAttrs);
    }
    
    public static String pageURL(String host, Object pageID, Object rowID)
    {
        return Page.pageURL(host, pageID, rowID);
    }
    
    public static String pageURL(String host, Object pageID)
    {
        return Page.pageURL(host, pageID);
    }
    
    public static String pageURL(Object pageID, Object rowID, String addAttrs)
    {
        return Page.pageURL(pageID, rowID, addAttrs);
    }
    
    public static String pageURL(Object pageID, String addAttrs)
    {
        return Page.pageURL(pageID, addAttrs);
    }
    
    public static String pageURL(Object pageID, Object rowID)
    {
        return Page.pageURL(pageID, rowID);
    }
    
    public static String pageURL(Object pageID)
    {
        return Page.pageURL(pageID);
    }
    

    /**
     * The shorter redirect overloads pass null for the title and HTML body they do not take.
     */
    public static void redirect(String url, String title, PalioCode html) throws PalioException
    {
        Page.redirectObject(url, title, html);
    }

    public static void redirect(String url, String title) throws PalioException
    {
        Page.redirectObject(url, title, null);
    }

    public static void redirect(String url) throws PalioException
    {
        Page.redirectObject(url, null, null);
    }

    //last error
    public static void lastError()
    {
        // Delegates to Error.stackTrace().
        Error.stackTrace();
    }
    

/**
 * Null check on variable.<br>
 * <code>
 * ifNull(a) &lt;procName&gt;&lt;/procName&gt;
 * </code>
 *
 * @param a Variable.
 * @param procName Executable PALIO code.
 * @throws PalioException when the execution of the procedure fails.
 */
    public static void ifNull(Object a, PalioCode procName) throws PalioException
    {
        // The parameter's static type is Object, so the Object overload of isNull is chosen at
        // compile time. An empty Collection or array passed here is therefore not treated as null;
        // only null and "" are.
        if(isNull(a))
        {
            PalioCompiler.execute(procName.code);
        }
    }

/**
 * NotNull check on variable.<br>
 * <code>
 * ifNotNull(a) &lt;procName&gt;&lt;/procName&gt;
 * </code>
 *
 * @param a Variable.
 * @param procName Executable PALIO code.
 * @throws PalioException when the execution of the procedure fails.
 */
    public static void ifNotNull(Object a, PalioCode procName) throws PalioException
    {
        if(isNotNull(a))
        {
            PalioCompiler.execute(procName.code);
        }
    }
    
/**
 * Null check on variable.<br>
 * <code>
 * ifNull(a) &lt;procName&gt;&lt;/procName&gt;
 *           &lt;elseProcName&gt;&lt;/elseProcName&gt;
 * </code>
 *
 * @param a Variable.
 * @param procName Executable PALIO code.
 * @param elseProcName Executable PALIO code run if null check is not true.
 * @throws PalioException when the execution of the procedure fails.
 */
    public static void ifNull(Object a, PalioCode procName, PalioCode elseProcName) throws PalioException
    {
        if(isNull(a))
        {
            PalioCompiler.execute(procName.code);
        }
        else
        {
            PalioCompiler.execute(elseProcName.code);
        }
    }
    
/**
 * NotNull check on variable.<br>
 * <code>
 * ifNotNull(a) &lt;procName&gt;&lt;/procName&gt;
 *           &lt;elseProcName&gt;&lt;/elseProcName&gt;
 * </code>
 *
 * @param a Variable.
 * @param procName Executable PALIO code.
 * @param elseProcName Executable PALIO code run if not null check is not true.
 * @throws PalioException when the execution of the procedure fails.
 */
    public static void ifNotNull(Object a, PalioCode procName, PalioCode elseProcName) throws PalioException
    {
        if(isNotNull(a))
        {
            PalioCompiler.execute(procName.code);
        }
        else
        {
            PalioCompiler.execute(elseProcName.code);
        }
    }

    /**
     * Runs PalioCode on its own thread with a copy of the creating thread's Current. It optionally
     * logs the produced text, and it logs any failure.
     */
    private class ThreadExecutor extends Thread
    {
        private final PalioCode code;
        private boolean logOutput;
        private String logger;
        private final Current current;
        
        public ThreadExecutor(Long objectID, PalioCode palioCode, boolean logOutput, String logFile)
        {
            // The thread name carries the instance name and the object ID, so a running script can
            // be told apart in thread dumps.
            super("jPALIO - " + instance.getName() + " - $executeThread in Object " + objectID);
            // As a daemon, a still-running script does not keep the JVM alive at shutdown.
            setDaemon(true);
            // Copied in the constructor, which runs on the caller's thread, because
            // Instance.getCurrent() inside run() would look at the new thread instead.
            current = new Current(Instance.getCurrent());
            code = palioCode;
            this.logOutput = logOutput;
            this.logger = logFile;
        }

        @Override
        public void run()
        {
          try
          {
              // Installs the copied context before running, so any Instance.getCurrent() call made
              // by the script resolves to it.
              Instance.setCurrent(current);
              String res = PalioCompiler.executeToBuffer(code.code);
              if (logOutput)
              {
                if(logger == null){
                  Logger.info(instance, res);
                }else{
                  Logger.getLogger(instance, logger).info(res);
                }
              }
          }
          catch(Throwable t)
          {
            // A failure goes to the instance error log when no logger name is set, otherwise to
            // that named logger. Everything thrown is caught, so a failure never escapes the
            // thread.
            if(logger == null){
              Logger.error(instance, "executeThread", t);
            }else{
              Logger.getLogger(instance, logger).error(t.toString(), t);
            }
            // Every failure is also written, a second time, to the logger whose name is the logger
            // name with ".error" appended.
            Logger.getLogger(instance, logger + ".error").error(t.toString(), t);
          }
        }
    }
}
