/*
 * Date helpers registered under the module name "time". Two shared SimpleDateFormat instances
 * strip the time of day by formatting a date as yyyyMMdd and parsing it back. Every method that
 * uses them is static synchronized, so they run one at a time under the class lock. shift and roll
 * look up a Calendar field from its constant name by reflection, and any failure is wrapped in a
 * PalioException. Calendar work uses a default GregorianCalendar, so the results depend on the
 * default time zone.
 */
package palio.modules;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

public class Time extends Module implements Constants {
    private static final String VERSION = "1.0.22";
    static {
        ModuleManager.registerModule("time", Time.class, ModuleManager.STANDARD);
    }
    private static final DateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
    /**
     * Expects the date followed directly by "HH:mm:ss", so callers append strings like "08:30:00"
     * with no separator.
     */
    private static final DateFormat YYYYMMDDHHmmss = new SimpleDateFormat("yyyyMMddHH:mm:ss");
    /**
     * Index 0 is Sunday, matching DAY_OF_WEEK minus one.
     */
    private static final Object[] DAYS_PL = {
        "Niedziela","Poniedziałek","Wtorek","Środa","Czwartek","Piątek","Sobota"
    };

    public Time( Instance instance ) {super(instance);}
    
    public String getVersion() {return VERSION;}

    public static Long toMillis( Date in ) {
        if( in == null ) return null;
        return new Long(in.getTime());
    }
    public static Long toMillis() {return new Long(System.currentTimeMillis());}

    public static Date toDate( Long in ) {
        if( in == null ) return null;
        return new Date(in.longValue());
    }

    public static String defaultFormat() {
        // Returns the date format pattern configured on the current Instance.
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    public static Date sysDate() {return new Date();}
    public static Date now() {return new Date();}
    /**
     * Midnight of today in the default time zone; a ParseException is turned into null.
     */
    public static synchronized Date today() {
        try {
            return YYYYMMDD.parse(YYYYMMDD.format(new Date()));
        } catch( ParseException e ) {return null;}
    }
    public static synchronized Date today( String hhmmss ) throws ParseException {
        // Example: today("14:05:00") is today at 14:05:00. A value not in HH:mm:ss form throws
        // ParseException.
        return YYYYMMDDHHmmss.parse(YYYYMMDD.format(new Date())+hhmmss);
    }
    
    /**
     * Keeps the calendar day of "in" and replaces its time of day with hhmmss.
     */
    public static synchronized Date setTime( Date in, String hhmmss ) throws ParseException {
        if( in == null ) return null;
        return YYYYMMDDHHmmss.parse(YYYYMMDD.format(in)+hhmmss);
    }
    
    public static Date addDay( Date in ) throws PalioException {
        if( in == null ) return null;
        return shift(in,"DAY_OF_MONTH",LONG_ONE);
    }
    public static Date addDays( Date in, Long amount ) throws PalioException {
        if( in == null || amount == null ) return null;
        return shift(in,"DAY_OF_MONTH",amount);
    }
    public static Date addWeek( Date in ) throws PalioException {
        if( in == null ) return null;
        return shift(in,"WEEK_OF_MONTH",LONG_ONE);
    }
    public static Date addWeeks( Date in, Long amount ) throws PalioException {
        if( in == null || amount == null ) return null;
        return shift(in,"WEEK_OF_MONTH",amount);
    }
    
    public static Date shift( String field, Long amount ) throws PalioException {
        if( field == null || amount == null ) return null;
        // "DAY" and "WEEK" are aliases; any other name must be a public int constant of
        // GregorianCalendar, such as "MONTH" or "YEAR". The Long amount is narrowed to int.
        if( "DAY".equals(field) ) field = "DAY_OF_MONTH";
        if( "WEEK".equals(field) ) field = "WEEK_OF_MONTH";
        return shift( new Date(), field, amount.intValue() );
    }
    public static Date shift( Date in, String field, Long amount ) throws PalioException {
        if( in == null || field == null || amount == null ) return null;
        if( "DAY".equals(field) ) field = "DAY_OF_MONTH";
        if( "WEEK".equals(field) ) field = "WEEK_OF_MONTH";
        return shift( in, field, amount.intValue() );
    }
    private static Date shift( Date in, String field, int amount ) throws PalioException {
        try {
            // getField also finds constants inherited from Calendar, and getInt ignores its
            // argument for a static field. An unknown name raises NoSuchFieldException, which is
            // wrapped below. add carries overflow into larger fields, so 31 January plus one MONTH
            // lands on the last day of February.
            int dateField = GregorianCalendar.class.getField(field).getInt(GregorianCalendar.class);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(in);
            gc.add(dateField,amount);
            return gc.getTime();
        } catch( Exception e ) {
            throw new PalioException(e);
        }
    }
    
    public static Long dayOfWeek() {return dayOfWeek(new Date());}
    public static Long dayOfWeek( Date in ) {
        if( in == null ) return null;
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(in);
        // 1 is Sunday and 7 is Saturday.
        return new Long(gc.get(GregorianCalendar.DAY_OF_WEEK));
    }
    public static Object nameOfDay( Date in, Object[] daysNames ) {
        if( in == null ) return null;
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(in);
        // daysNames needs at least seven entries, starting with Sunday.
        return daysNames[gc.get(GregorianCalendar.DAY_OF_WEEK)-1];    // DAY_OF_WEEK starts at 1 (Sunday)
    }
    public static String nameOfDayPL( Date in ) {
        return (String)nameOfDay(in,DAYS_PL);
    }
    
    /*
        Field values for roll() function:
        YEAR
        DAY_OF_YEAR
        WEEK_OF_YEAR
        MONTH
        WEEK_OF_MONTH
        DATE
        DAY_OF_WEEK
     */
    public static Date roll( Date in, String field, Long amount ) throws PalioException {
        if( in == null ) return null;
        // A null field or amount returns the date unchanged. Unlike shift, roll changes only the
        // named field without carrying into larger ones: rolling MONTH +1 in December gives
        // January of the same year.
        if( field == null || amount == null ) return in;
        try {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(in);
            gc.roll(GregorianCalendar.class.getField(field).getInt(gc), amount.intValue());
            return gc.getTime();
        } catch( Exception e ) {
            throw new PalioException(e);
        }
    }
    
    public static Object[] weekDates( Date in ) {
        if( in == null ) in = new Date();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(in);
        // Steps back DAY_OF_WEEK-1 days to the Sunday of the same week; from a Wednesday (4) that
        // is 3 days. The seven results run Sunday to Saturday and keep the input's time of day. A
        // null input uses now.
        gc.add(GregorianCalendar.DAY_OF_WEEK,-1*(gc.get(GregorianCalendar.DAY_OF_WEEK)-1));
        Object[] result = new Object[7];
        for( int i=0; i<7; i++ ) {
            result[i] = gc.getTime();
            gc.add(GregorianCalendar.DAY_OF_WEEK,1);
        }
        return result;
    }
    
    public static Boolean before( Date in1, Date in2 ) {
        // Returns null rather than false when either date is null.
        if( in1 == null || in2 == null ) return null;
        return (in1.compareTo(in2) < 0) ? Boolean.TRUE : Boolean.FALSE;
    }
    public static Boolean after( Date in1, Date in2 ) {
        if( in1 == null || in2 == null ) return null;
        return (in1.compareTo(in2) > 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Object[] compareByField( Date date1, Date date2 ) throws ParseException {return compareByField(date1,date2,Boolean.FALSE);}
    /**
     * Returns {years, months, days, hours, minutes, seconds} between the two dates, in whichever
     * order they are given. timed must be non-null. Without timed, both dates are cut to midnight,
     * so only years, months and days can be non-zero.
     */
    public static synchronized Object[] compareByField( Date date1, Date date2, Boolean timed ) throws ParseException {
        if( date1 == null || date2 == null ) return null;
        boolean isTimed = timed.booleanValue();
        if( !isTimed ) {
            date1 = YYYYMMDD.parse(YYYYMMDD.format(date1)); // set 00:00:00 to all dates
            date2 = YYYYMMDD.parse(YYYYMMDD.format(date2)); // set 00:00:00 to all dates
        }
        // The dates are swapped so that date1 is the later one, which keeps the raw field
        // differences from going negative overall. Equal dates return six zeros.
        int compare = date1.compareTo(date2);
        if( compare < 0 ) {
            Date tmp = date1;
            date1 = date2;
            date2 = tmp;
        } else if( compare == 0 ) {
            return new Object[] {LONG_ZERO,LONG_ZERO,LONG_ZERO,LONG_ZERO,LONG_ZERO,LONG_ZERO};
        }
        GregorianCalendar gc1 = new GregorianCalendar();
        GregorianCalendar gc2 = new GregorianCalendar();
        gc1.setTime(date1); gc2.setTime(date2);
        int y1 = gc1.get(GregorianCalendar.YEAR);
        int M1 = gc1.get(GregorianCalendar.MONTH);
        int d1 = gc1.get(GregorianCalendar.DAY_OF_MONTH);
        int h1 = gc1.get(GregorianCalendar.HOUR_OF_DAY);
        int m1 = gc1.get(GregorianCalendar.MINUTE);
        int s1 = gc1.get(GregorianCalendar.SECOND);
        int y2 = gc2.get(GregorianCalendar.YEAR);
        int M2 = gc2.get(GregorianCalendar.MONTH);
        int d2 = gc2.get(GregorianCalendar.DAY_OF_MONTH);
        int h2 = gc2.get(GregorianCalendar.HOUR_OF_DAY);
        int m2 = gc2.get(GregorianCalendar.MINUTE);
        int s2 = gc2.get(GregorianCalendar.SECOND);
        int y3=y1-y2, M3=M1-M2, d3=d1-d2, h3=h1-h2, m3=m1-m2, s3=s1-s2;
        // Borrowing runs from seconds up to years. A day borrow adds the length of the earlier
        // date's month. Example: untimed, 1 March minus 31 January gives months 2 and days -30;
        // the borrow of 31 makes it months 1 and days 1, so {0,1,1,0,0,0}.
        if( s3 < 0 ) { s3 += 60; m3--; }
        if( m3 < 0 ) { m3 += 60; h3--; }
        if( h3 < 0 ) { h3 += 24; if( isTimed ) d3--; }
        if( d3 < 0 ) { d3 += gc2.getActualMaximum(GregorianCalendar.DAY_OF_MONTH); M3--; } // length of the earlier date's month
        if( M3 < 0 ) { M3 += 12; y3--; }
        return new Object[]{new Long(y3),new Long(M3),new Long(d3),new Long(h3),new Long(m3),new Long(s3)};
    }
   
}
