/*
 * Exposes SQL database work to PALIO scripts as the module registered under the name sql, and adds
 * static helpers for result rows held as Object[] arrays. Instance methods pick a connector and
 * pass the call on to it. The connector is either the instance's default data connector or one
 * looked up by name and cast to SQLConnectable. transaction runs a compiled code block between
 * transactionStart and commit, rolls back on failure and retries once for error code 1. The static
 * helpers build an SQL IN list, merge rows without duplicates, sort rows on one or several
 * columns, and index rows into hash or sorted maps. Column numbers arrive as Long values and are
 * used directly as array indexes into each row.
 */
package palio.modules;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;

/**
 * PALIO module giving access to the operations of SQL database
 * connectors and to helpers working on result rows.
 */
public final class Sql extends Module implements Constants
{
    private static final String VERSION="1.1.1";

    static
    {
        // Runs once when the class is initialized, registering this class with ModuleManager under
        // the name sql with the STANDARD flag.
        ModuleManager.registerModule("sql",Sql.class,ModuleManager.STANDARD);
    }

    public final String getVersion()
    {
        return VERSION;
    }

    /**
     * The instance handed to the superclass is the one the instance methods below use to find
     * connectors.
     */
    public Sql(Instance instance)
    {
        super(instance);
    }


    /**
     * Builds a parenthesized, comma-separated list for an SQL IN clause. The first element alone
     * decides the format: if it is a String, every element is quoted through appendQuoted,
     * otherwise every element is appended in its text form. For example {"a","b'c"} gives
     * ('a','b''c') and {1,2,3} gives (1,2,3).
     */
    public static String toInQuery(Object[] a)
    {
        // Null or empty input yields null rather than ().
        if (a==null || a.length==0)
        {
            return null;
        }
        StringBuffer buf=new StringBuffer(512);
        buf.append('(');
        // The last element is written after the loop so no trailing comma appears; a one-element
        // array skips the loop and gives (x).
        int last=a.length-1;
        if (a[0] instanceof String)
        {
            for (int i=0;i<last;i++)
            {
                appendQuoted(buf,a[i]);
                buf.append(',');
            }
            appendQuoted(buf,a[last]);
        }
        else
        {
            for (int i=0;i<last;i++)
            {
                buf.append(a[i]).append(',');
            }
            buf.append(a[last]);
        }
        return buf.append(')').toString();
    }

    /**
     * Wraps the text of o in single quotes and doubles each embedded quote, the usual SQL escape,
     * so O'Brien becomes 'O''Brien'. A null element is written as 'null', because String.valueOf
     * turns it into that text.
     */
    private static void appendQuoted(StringBuffer buf,Object o)
    {
        String s=String.valueOf(o);
        buf.append('\'');
        for (int j=0;j<s.length();j++)
        {
            char c=s.charAt(j);
            if (c=='\'')
            {
                buf.append('\'');
            }
            buf.append(c);
        }
        buf.append('\'');
    }

    // every row is taken out of rows; the ones not yet present in res (compared on the given columns) are added to res
    public static void distinctLink(Collection res,Collection rows,Object[] cols)
    {
        // Null collections leave both untouched. Each cols entry must be a Long; the indexes are
        // unboxed once into cols2 before the scan.
        if (res==null || rows==null)
        {
            return; // fail silently
        }
        // match is not reset for each row. When res starts empty, the first row keeps false and is
        // added. After that res is never empty, so the inner loop always sets match before it is
        // read.
        boolean match=false;
        Object[] v1;
        Object[] v2;
        int[] cols2=new int[cols.length];
        for (int i=0;i<cols.length;i++)
        {
            cols2[i]=((Long)cols[i]).intValue();
        }

        // Each incoming row is compared with every row already in res, including rows added
        // earlier in this same loop, so duplicates inside rows collapse too. Example with cols
        // {0}: res empty and rows [1,a],[1,b],[2,a] leave res as [1,a],[2,a] and rows empty.
        Iterator it=rows.iterator();
        while (it.hasNext())
        {
            v1=(Object[])it.next();
            Iterator it2=res.iterator();
            while (it2.hasNext())
            {
                v2=(Object[])it2.next();
                match=true;
                for (int i=0;i<cols2.length;i++)
                {
                    // Two nulls count as equal, a null against a non-null is a mismatch, and
                    // non-null values are compared with equals.
                    if (v1[cols2[i]]==null)
                    {
                        if (v2[cols2[i]]!=null)
                        {
                            match=false;
                            break;
                        }
                    }
                    else if (v2[cols2[i]]==null || !(v1[cols2[i]].equals(v2[cols2[i]])))
                    {
                        match=false;
                        break;
                    }
                }
                // A duplicate is only removed from rows. Both branches remove, so rows must
                // support Iterator.remove, and it ends up empty.
                if (match)
                {
                    it.remove();
                    break;
                }
            }
            if (!match)
            {
                it.remove();
                res.add(v1);
            }
        }
    }

    // every row is taken out of rows; the ones not yet present in res (compared on all columns) are added to res
    public static void distinctLink(Collection res,Collection rows)
    {
        // Same merge as the column-list version, but every column takes part. The loop bound is
        // the length of the row already in res.
        if (res==null || rows==null)
        {
            return; // fail silently
        }
        // match carries over between rows for the same reason as in the column-list version: once
        // res is non-empty, the inner loop always sets it.
        boolean match=false;
        Object[] v1;
        Object[] v2;

        Iterator it=rows.iterator();
        while (it.hasNext())
        {
            v1=(Object[])it.next();
            Iterator it2=res.iterator();
            while (it2.hasNext())
            {
                v2=(Object[])it2.next();
                match=true;
                for (int i=0;i<v2.length;i++)
                {
                    if (v1[i]==null)
                    {
                        if (v2[i]!=null)
                        {
                            match=false;
                            break;
                        }
                    }
                    else if (v2[i]==null || !(v1[i].equals(v2[i])))
                    {
                        match=false;
                        break;
                    }
                }
                if (match)
                {
                    it.remove();
                    break;
                }
            }
            if (!match)
            {
                it.remove();
                res.add(v1);
            }
        }
    }

    /**
     * Orders rows by one column with nulls first. Non-null values are compared through Comparable,
     * so the column must hold mutually comparable values. Example on column 0: null, 3, 7.
     */
    private static final class SimpleRowComparator implements Comparator
    {
        private final int col;

        SimpleRowComparator(Long col)
        {
            this.col=col.intValue();
        }

        public int compare(Object obj1,Object obj2)
        {
            Object[] row1=(Object[])obj1;
            Object[] row2=(Object[])obj2;
            if (row1[col]==null)
            {
                // Two nulls are equal, so the stable sort keeps their original order.
                return (row2[col]==null) ? 0 : -1;
            }
            else if (row2[col]==null)
            {
                return 1;
            }
            return ((Comparable)row1[col]).compareTo((Comparable)(row2[col]));
        }
    }

    /**
     * Sorts arr in place. Collections.sort is stable, so rows with equal keys keep their relative
     * order.
     */
    public static void sort(List arr,Long col)
    {
        Collections.sort(arr,new SimpleRowComparator(col));
    }

    /**
     * Orders rows lexicographically over a list of columns, each with nulls first, and moves to
     * the next column only on a tie.
     */
    private static final class AdvancedRowComparator implements Comparator
    {
        // array of column number to compare
        private final int[] cols;

        /**
         * Each entry of ncols must be a Long; they are unboxed once here.
         */
        AdvancedRowComparator(Object[] ncols)
        {
            cols=new int[ncols.length];
            for (int i=0;i<cols.length;i++)
            {
                cols[i]=((Long)ncols[i]).intValue();
            }
        }

        // recursive comparator
        private int compare(Object[] row1,Object[] row2,int curr)
        {
            // curr is the position in cols being compared, so the recursion is at most cols.length
            // deep. Example with cols {1,0}: [2,b] against [1,b] ties on column 1, then column 0
            // gives 2 > 1, so the result is positive.
            int col=cols[curr];
            if (row1[col]==null)
            {
                if (row2[col]==null)
                {
                    // When the last listed column ties, the rows are equal, which lets the stable
                    // sort keep their input order.
                    return (curr+1<cols.length) ? compare(row1,row2,curr+1) : 0;
                }
                return -1;
            }
            else if (row2[col]==null)
            {
                return 1;
            }
            int comp=((Comparable)row1[col]).compareTo((Comparable)(row2[col]));
            if (comp==0)
            {
                return (curr+1<cols.length) ? compare(row1,row2,curr+1) : 0;
            }
            return comp;
        }

        // compare entry point
        public int compare(Object obj1,Object obj2)
        {
            return compare((Object[])obj1,(Object[])obj2,0);
        }
    }

    public static void sort(List arr,Object[] cols)
    {
        Collections.sort(arr,new AdvancedRowComparator(cols));
    }

    /**
     * Keys each row by the value in column col. A later row with the same key replaces the earlier
     * one, so the last row wins. A null value is stored under a single-space key, which a
     * naturally ordered TreeMap accepts where it would reject null. All null-valued rows therefore
     * share that one entry.
     */
    public static void toMap(Map res,Collection arr,Long col)
    {
        Iterator it=arr.iterator();
        Object[] o;
        final int col2=col.intValue();
        while (it.hasNext())
        {
            o=(Object[])it.next();
            res.put(o[col2]==null ? " " : o[col2],o);
        }
    }

    /**
     * Keys each row by a string that joins the chosen columns with tab characters. For example,
     * row [5,x,y] with cols {0,1} gets the key 5\tx. Dates are formatted by Palio.toString with
     * the pattern yyyyMMddHHmmss, other values use their text form, and a null appends the text
     * null. As in the one-column version, the last row with a given key wins.
     */
    public static void toMap(Map res,Collection arr,Object[] cols)
    {
        Iterator it=arr.iterator();
        Object o;
        Object[] o2;
        int[] cols2=new int[cols.length];
        // One buffer is reused for every row and cleared with setLength(0) after each put.
        StringBuffer key=new StringBuffer(2048);
        for (int i=0;i<cols2.length;i++)
        {
            cols2[i]=((Long)cols[i]).intValue();
        }
        while (it.hasNext())
        {
            o2=(Object[])it.next();
            for (int i=0;i<cols2.length;i++)
            {
                o=o2[cols2[i]];
                if (i>0)
                {
                    key.append('\t');
                }
                key.append((o instanceof Date) ? Palio.toString((Date)o,"yyyyMMddHHmmss") : o);
            }
            res.put(key.toString(),o2);
            key.setLength(0);
        }
    }

    /**
     * Convenience form that fills and returns a new, unordered HashMap.
     */
    public static HashMap toMap(Collection obj,Long col)
    {
        HashMap map=new HashMap();
        toMap(map,obj,col);
        return map;
    }

    public static HashMap toMap(Collection obj,Object[] cols)
    {
        HashMap map=new HashMap();
        toMap(map,obj,cols);
        return map;
    }

    /**
     * The TreeMap iterates in the natural order of the keys, so the column values must be mutually
     * comparable.
     */
    public static TreeMap toSortedMap(Collection obj,Long col)
    {
        TreeMap map=new TreeMap();
        toMap(map,obj,col);
        return map;
    }

    /**
     * The keys here are the joined strings, so the map is in string order; for example, a
     * first-column value of 10 sorts before 9.
     */
    public static TreeMap toSortedMap(Collection obj,Object[] cols)
    {
        TreeMap map=new TreeMap();
        toMap(map,obj,cols);
        return map;
    }


    /**
     * Runs code inside one transaction on each named connector and allows a single retry.
     */
    public final void transaction(Object[] connectors,PalioCode code) throws PalioException
    {
        transaction(connectors,code,true);
    }

    /**
     * connectors holds connector names as Strings. Every connector is started in array order
     * before the code runs and committed in the same order afterwards. The repeated call gets
     * retry=false, so the block runs at most twice.
     */
    private final void transaction(Object[] connectors,PalioCode code,boolean retry) throws PalioException
    {
        SQLConnectable[] dataConnected=new SQLConnectable[connectors.length];
        int i=0;
        ReturnException returned=null;
        try
        {
            // If a lookup or transactionStart fails partway, the later slots of dataConnected stay
            // null. The rollback loops stop at the first null, so they touch only the connectors
            // already reached.
            for (i=0;i<connectors.length;i++)
            {
                dataConnected[i]=(SQLConnectable)(instance.getConnector((String)(connectors[i])));
                dataConnected[i].transactionStart();
            }
            // A ReturnException from the code is treated as a normal return, not a failure. It is
            // held so the transactions still commit, and it is rethrown once every connector has
            // been committed and stopped.
            try
            {
                PalioCompiler.tryExecute(code.code);
            }
            catch (ReturnException re)
            {
                returned=re;
            }
            for (i=0;i<dataConnected.length;i++)
            {
                dataConnected[i].commit();
                dataConnected[i].transactionStop();
            }
        }
        catch (PalioException pe)
        {
            // Rolls back and stops each connector that was obtained before deciding whether to
            // retry.
            for (i=0;i<dataConnected.length;i++)
            {
                if (dataConnected[i]==null)
                {
                    break;
                }
                dataConnected[i].rollback();
                dataConnected[i].transactionStop();
            }
            // repeat transaction
            if (retry && pe.getCode()==1)
            {
                // The retry for code 1 goes ahead only if isTransaction returns false on every
                // connector; otherwise the original exception is rethrown.
                for (i=0;i<connectors.length;i++)
                {
                    if (dataConnected[i].isTransaction())
                    {
                        throw PalioException.putException(pe);
                    }
                }
                // The repeat passes retry=false, so a second code-1 failure is rethrown instead of
                // looping.
                transaction(connectors,code,false);
                return;
            }
            throw PalioException.putException(pe);
        }
        catch (Throwable t)
        {
            // Any other error, including runtime exceptions, also rolls back the connectors
            // reached and is wrapped through PalioException.putException.
            for (i=0;i<dataConnected.length;i++)
            {
                if (dataConnected[i]==null)
                {
                    break;
                }
                dataConnected[i].rollback();
                dataConnected[i].transactionStop();
            }
            throw PalioException.putException(t);
        }
        // Reached only after every commit has succeeded; the saved return is passed on to the
        // caller.
        if (returned!=null)
        {
            throw returned;
        }
    }

    /**
     * Single-connector form of the same pattern: start, run the code, then commit and stop, with a
     * rollback on failure.
     */
    private void transaction(SQLConnectable data,PalioCode code,boolean retry) throws PalioException
    {
        ReturnException returned=null;
        try
        {
            data.transactionStart();
            try
            {
                PalioCompiler.tryExecute(code.code);
            }
            catch (ReturnException re)
            {
                returned=re;
            }
            data.commit();
            data.transactionStop();
        }
        catch (PalioException pe)
        {
            data.rollback();
            data.transactionStop();
            // repeat transaction
            if (retry && pe.getCode()==1 && data.isNoTransaction())
            {
                // Retried once when the error code is 1 and isNoTransaction returns true on the
                // connector after the rollback; the nested call passes retry=false.
                transaction(data,code,false);
                return;
            }
            throw PalioException.putException(pe);
        }
        catch (Throwable t)
        {
            data.rollback();
            data.transactionStop();
            throw PalioException.putException(t);
        }
        if (returned!=null)
        {
            throw returned;
        }
    }

    /**
     * Uses the instance's default data connector.
     */
    public final void transaction(PalioCode code) throws PalioException
    {
        transaction(instance.getDataConnector(),code,true);
    }

    /**
     * The named connector must be an SQLConnectable, or the cast throws ClassCastException.
     */
    public final void transaction(String name,PalioCode code) throws PalioException
    {
        transaction((SQLConnectable)(instance.getConnector(name)),code,true);
    }


    /**
     * Each read overload only chooses a connector, default or named, and passes the arguments on
     * unchanged; the rows come back from the connector's read.
     */
    public final List read(String sql) throws PalioException
    {
        return instance.getDataConnector().read(sql);
    }

    public final List read(String connector,String sql) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).read(sql);
    }

    public final List read(String sql,Object[] params) throws PalioException
    {
        return instance.getDataConnector().read(sql,params);
    }

    public final List read(String sql,Object[] params,Object[] outTypes) throws PalioException
    {
        return instance.getDataConnector().read(sql,params,outTypes);
    }

    public final List read(String connector,String sql,Object[] params) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).read(sql,params);
    }

    public final List read(String connector,String sql,Object[] params,Object[] outTypes) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).read(sql,params,outTypes);
    }

    /**
     * A null top is replaced by LONG_ONE and a null max by 0, and max is passed on as an Integer;
     * countParam goes through untouched. Every paged overload below applies the same defaults.
     */
    public final List read(String sql,Long top,Long max,String countParam) throws PalioException
    {
        return instance.getDataConnector().read(sql,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),countParam);
    }

    public final List read(String connector,String sql,Long top,Long max,String countParam) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).read(sql,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),countParam);
    }

    public final List read(String sql,Object[] params,Long top,Long max,String countParam) throws PalioException
    {
        return instance.getDataConnector().read(sql,params,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),countParam);
    }

    public final List read(String sql,Object[] params,Object[] outTypes,Long top,Long max,String countParam) throws PalioException
    {
        return instance.getDataConnector().read(sql,params,outTypes,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),countParam);
    }

    public final List read(String connector,String sql,Object[] params,Long top,Long max,String countParam) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).read(sql,params,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),countParam);
    }

    public final List read(String connector,String sql,Object[] params,Object[] outTypes,Long top,Long max,String countParam) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).read(sql,params,outTypes,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),countParam);
    }

    /**
     * Forms taking paramName and code hand the code block, together with the parameter name, to
     * the connector's read; the method itself returns nothing.
     */
    public final void read(String paramName,String sql,PalioCode code) throws PalioException
    {
        instance.getDataConnector().read(paramName,sql,code);
    }

    public final void read(String connector,String paramName,String sql,PalioCode code) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).read(paramName,sql,code);
    }

    public void read(String paramName,String sql,Object[] params,PalioCode code) throws PalioException
    {
        instance.getDataConnector().read(paramName,sql,params,code);
    }

    public void read(String connector,String paramName,String sql,Object[] params,PalioCode code) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).read(paramName,sql,params,code);
    }

    public void read(String paramName,String sql,Object[] params,Object[] outTypes,PalioCode code) throws PalioException
    {
        instance.getDataConnector().read(paramName,sql,params,outTypes,code);
    }

    public void read(String connector,String paramName,String sql,Object[] params,Object[] outTypes,PalioCode code) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).read(paramName,sql,params,outTypes,code);
    }


    /**
     * Applies the same top and max defaults as the list-returning paged reads.
     */
    public void read(String paramName,String sql,Long top,Long max,PalioCode code) throws PalioException
    {
        instance.getDataConnector().read(paramName,sql,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),code);
    }


    public void read(String connector,String paramName,String sql,Long top,Long max,PalioCode code) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).read(paramName,sql,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),code);
    }

    public void read(String paramName,String sql,Object[] params,Long top,Long max,PalioCode code) throws PalioException
    {
        instance.getDataConnector().read(paramName,sql,params,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),code);
    }

    public void read(String connector,String paramName,String sql,Object[] params,Long top,Long max,PalioCode code) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).read(paramName,sql,params,(top!=null) ? top : LONG_ONE,new Integer((max!=null) ? max.intValue() : 0),code);
    }


    /**
     * readLine forwards to the connector's readLine; exists treats a null result as no row.
     */
    public final Object[] readLine(String sql) throws PalioException
    {
        return instance.getDataConnector().readLine(sql);
    }

    public final Object[] readLine(String sql,Object[] params) throws PalioException
    {
        return instance.getDataConnector().readLine(sql,params);
    }

    public final Object[] readLine(String sql,Object[] params,Object[] outTypes) throws PalioException
    {
        return instance.getDataConnector().readLine(sql,params,outTypes);
    }

    public final Object[] readLine(String connector,String sql) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).readLine(sql);
    }

    public final Object[] readLine(String connector,String sql,Object[] params) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).readLine(sql,params);
    }

    public final Object[] readLine(String connector,String sql,Object[] params,Object[] outTypes) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).readLine(sql,params,outTypes);
    }


    /**
     * write sends one statement, while writeBatch passes the whole statements array to the
     * connector's array form of write.
     */
    public final void write(String sql) throws PalioException
    {
        instance.getDataConnector().write(sql);
    }

    public final void write(String sql,Object[] params) throws PalioException
    {
        instance.getDataConnector().write(sql,params);
    }

    public final void write(String connector,String sql) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).write(sql);
    }

    public final void write(String connector,String sql,Object[] params) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).write(sql,params);
    }

    public final void writeBatch(Object[] statements) throws PalioException
    {
        instance.getDataConnector().write(statements);
    }

    public final void writeBatch(String connector,Object[] statements) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).write(statements);
    }

    /**
     * writeClob and writeBlob both call the connector's overloaded writeLob, chosen by whether
     * value is a String or a byte array.
     */
    public final void writeClob(String sql,String value) throws PalioException
    {
        instance.getDataConnector().writeLob(sql,value);
    }

    public final void writeClob(String sql,Object[] params,String value) throws PalioException
    {
        instance.getDataConnector().writeLob(sql,params,value);
    }

    public final void writeClob(String connector,String sql,String value) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).writeLob(sql,value);
    }

    public final void writeClob(String connector,String sql,Object[] params,String value) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).writeLob(sql,params,value);
    }


    public final void writeBlob(String sql,byte[] value) throws PalioException
    {
        instance.getDataConnector().writeLob(sql,value);
    }

    public final void writeBlob(String sql,Object[] params,byte[] value) throws PalioException
    {
        instance.getDataConnector().writeLob(sql,params,value);
    }

    public final void writeBlob(String connector,String sql,byte[] value) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).writeLob(sql,value);
    }

    public final void writeBlob(String connector,String sql,Object[] params,byte[] value) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(connector))).writeLob(sql,params,value);
    }


    /**
     * Without parameters, null is passed for both params and types to executePL_SQL, and its
     * Object[] result is returned.
     */
    public final Object[] execute(String sql) throws PalioException
    {
        return instance.getDataConnector().executePL_SQL(sql,null,null);
    }

    public final Object[] execute(String name,String sql) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(name))).executePL_SQL(sql,null,null);
    }

    public final Object[] execute(String sql,Object[] params,Object[] types) throws PalioException
    {
        return instance.getDataConnector().executePL_SQL(sql,params,types);
    }

    public final Object[] execute(String name,String sql,Object[] params,Object[] types) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(name))).executePL_SQL(sql,params,types);
    }


    /**
     * type goes to executeFunction together with the statement; without params, that argument is
     * null.
     */
    public final Object executeFunction(String sql,String type) throws PalioException
    {
        return instance.getDataConnector().executeFunction(sql,null,type);
    }

    public final Object executeFunction(String name,String sql,String type) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(name))).executeFunction(sql,null,type);
    }

    public final Object executeFunction(String sql,Object[] params,String type) throws PalioException
    {
        return instance.getDataConnector().executeFunction(sql,params,type);
    }

    public final Object executeFunction(String name,String sql,Object[] params,String type) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(name))).executeFunction(sql,params,type);
    }


    /**
     * The parameterless forms return nothing, while the forms with params and types return the
     * connector's Object[].
     */
    public final void executeProcedure(String sql) throws PalioException
    {
        instance.getDataConnector().executeProcedure(sql,null,null);
    }

    public final void executeProcedure(String name,String sql) throws PalioException
    {
        ((SQLConnectable)(instance.getConnector(name))).executeProcedure(sql,null,null);
    }

    public final Object[] executeProcedure(String sql,Object[] params,Object[] types) throws PalioException
    {
        return instance.getDataConnector().executeProcedure(sql,params,types);
    }

    public final Object[] executeProcedure(String name,String sql,Object[] params,Object[] types) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(name))).executeProcedure(sql,params,types);
    }


    /**
     * Returns the value the connector's getSequence gives for the named sequence.
     */
    public Long getSequence(String name) throws PalioException
    {
        return instance.getDataConnector().getSequence(name);
    }

    public Long getSequence(String connector,String name) throws PalioException
    {
        return ((SQLConnectable)(instance.getConnector(connector))).getSequence(name);
    }


    /**
     * Gives TRUE when readLine returns a row and FALSE when it returns null; the exists overloads
     * mirror the readLine ones that take no outTypes.
     */
    public Boolean exists(String sql) throws PalioException
    {
        return (readLine(sql)!=null) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Boolean exists(String sql,Object[] params) throws PalioException
    {
        return (readLine(sql,params)!=null) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Boolean exists(String connector,String sql) throws PalioException
    {
        return (readLine(connector,sql)!=null) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Boolean exists(String connector,String sql,Object[] params) throws PalioException
    {
        return (readLine(connector,sql,params)!=null) ? Boolean.TRUE : Boolean.FALSE;
    }
}
