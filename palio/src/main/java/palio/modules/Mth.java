/*
 * Provides arithmetic and random-number helpers that register themselves as the "mth" module when
 * the class loads. Most operations are static overloads over Long, BigDecimal and Date that return
 * null when a checked operand is null. Date arithmetic counts whole seconds. All random helpers
 * draw from one shared generator, and increment/decrement rewrite a parameter held by the current
 * instance.
 */
package palio.modules;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Random;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Module supporting numeric operations.
 */
public class Mth extends Module {
    
    private final static String VERSION = "1.1.0";
    
    static {
        // Runs once, when the class is initialized, and puts the module in the STANDARD group.
        ModuleManager.registerModule("mth", Mth.class, ModuleManager.STANDARD);
    }

    public Mth(Instance instance) {
        super(instance);
    }
    
    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Reads element 0 of the named parameter, which must be a Long, and stores a new one-element
     * array holding it plus one, so 5 becomes 6.
     */
    public static void increment(String param) {
        Current instance = Instance.getCurrent();
        Long value = (Long)instance.getParam(param)[0];
        instance.setParam(param, new Object[]{new Long(value.longValue()+1l) });
    }

    public static void decrement(String param) {
        Current instance = Instance.getCurrent();
        Long value = (Long)instance.getParam(param)[0];
        instance.setParam(param, new Object[]{new Long(value.longValue()-1l) });
    }

    /**
     * Negation wraps as long arithmetic does, so Long.MIN_VALUE negates to itself.
     */
    public static Long subtract(Long a) {
        return a!=null?new Long(-a.longValue()):null;
    }

    public static BigDecimal subtract(BigDecimal a) {
        return a!=null?a.negate():null;
    }

    public static Long add(Long op1, Long op2) {
        return op1!=null&&op2!=null?new Long(op1.longValue()+op2.longValue()):null;
    }

    public static BigDecimal add(BigDecimal op1, BigDecimal op2) {
        return op1!=null&&op2!=null?op1.add(op2):null;
    }

    /**
     * The Long is widened exactly to a BigDecimal of scale 0 before adding, so 1.50 plus 2 gives
     * 3.50.
     */
    public static BigDecimal add(BigDecimal op1, Long op2) {
        return op1!=null&&op2!=null?op1.add(BigDecimal.valueOf(op2.longValue())):null;
    }

    public static BigDecimal add(Long op1, BigDecimal op2) {
        return op1!=null&&op2!=null?BigDecimal.valueOf(op1.longValue()).add(op2):null;
    }

    /**
     * op2 is in seconds and is scaled to milliseconds, so 90 moves the date 90000 ms later. Only
     * op1 is null-checked, so op2 must not be null.
     */
    public static Date add(Date op1, Long op2) {
        return op1!=null?new Date(op1.getTime()+op2.longValue()*1000):null;
    }

    public static Date add(Long op1, Date op2) {
        return op2!=null?new Date(op2.getTime()+op1.longValue()*1000):null;
    }

    public static Long subtract(Long op1, Long op2) {
        return op1!=null&&op2!=null?new Long(op1.longValue()-op2.longValue()):null;
    }

    public static BigDecimal subtract(BigDecimal op1, BigDecimal op2) {
        return op1!=null&&op2!=null?op1.subtract(op2):null;
    }

    public static BigDecimal subtract(BigDecimal op1, Long op2) {
        return op1!=null&&op2!=null?op1.subtract(BigDecimal.valueOf(op2.longValue())):null;
    }

    public static BigDecimal subtract(Long op1, BigDecimal op2) {
        return op1!=null&&op2!=null?(BigDecimal.valueOf(op1.longValue())).subtract(op2):null;
    }

    /**
     * Integer division truncates toward zero, so a gap of 1500 ms gives 1 and -1500 ms gives -1.
     */
    public static Long subtract(Date op1, Date op2) {
        return op1!=null&&op2!=null?new Long((op1.getTime()-op2.getTime())/1000):null;
    }

    public static Date subtract(Date op1, Long op2) {
        return op1!=null?new Date(op1.getTime()-op2.longValue()*1000):null;
    }

    public static Long multiply(Long op1, Long op2) {
        return op1!=null&&op2!=null?new Long(op1.longValue()*op2.longValue()):null;
    }

    public static BigDecimal multiply(BigDecimal op1, BigDecimal op2) {
        return op1!=null&&op2!=null?op1.multiply(op2):null;
    }

    /**
     * The exact product is rounded half-even to the given scale, so 1.25 times 1 at scale 1 gives
     * 1.2.
     */
    public static BigDecimal multiply(BigDecimal op1, BigDecimal op2, Long scale) {
        return op1!=null&&op2!=null?op1.multiply(op2).setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN):null;
    }

    public static BigDecimal multiply(BigDecimal op1, Long op2) {
        return op1!=null&&op2!=null?op1.multiply(BigDecimal.valueOf(op2.longValue())):null;
    }

    public static BigDecimal multiply(Long op1, BigDecimal op2) {
        return op1!=null&&op2!=null?BigDecimal.valueOf(op1.longValue()).multiply(op2):null;
    }

    /**
     * The quotient is computed in double and converted through its string form, so 1/3 gives
     * 0.3333333333333333. A zero divisor yields an infinite double, which BigDecimal.valueOf
     * rejects with NumberFormatException.
     */
    public static BigDecimal divide(Long op1, Long op2) {
        return op1!=null&&op2!=null?BigDecimal.valueOf(op1.doubleValue()/op2.doubleValue()):null;
    }

    /**
     * new BigDecimal takes the exact binary value of the double before rounding, so 1/3 at scale 2
     * gives 0.33.
     */
    public static BigDecimal divide(Long op1, Long op2, Long scale) {
        return op1!=null&&op2!=null?new BigDecimal(op1.doubleValue()/op2.doubleValue()).setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN):null;
    }

    public static BigDecimal divide(BigDecimal op1, BigDecimal op2) {
        // The result keeps op1's scale and rounds half-even, so 10/4 gives 2, because 2.5 rounds
        // to the even neighbour. A zero divisor throws ArithmeticException.
        return op1!=null&&op2!=null?op1.divide(op2, BigDecimal.ROUND_HALF_EVEN):null;
    }

    public static BigDecimal divide(BigDecimal op1, BigDecimal op2, Long scale) {
        return op1!=null&&op2!=null?op1.divide(op2, scale.intValue(), BigDecimal.ROUND_HALF_EVEN):null;
    }

    public static BigDecimal divide(BigDecimal op1, Long op2) {
        return op1!=null&&op2!=null?op1.divide(BigDecimal.valueOf(op2.longValue()), BigDecimal.ROUND_HALF_EVEN):null;
    }

    public static BigDecimal divide(BigDecimal op1, Long op2, Long scale) {
        return op1!=null&&op2!=null?op1.divide(BigDecimal.valueOf(op2.longValue()), scale.intValue(), BigDecimal.ROUND_HALF_EVEN):null;
    }

    /**
     * Like the Long/Long case, this goes through doubles rather than exact decimal division.
     */
    public static BigDecimal divide(Long op1, BigDecimal op2) {
        return op1!=null&&op2!=null?BigDecimal.valueOf(op1.doubleValue()/op2.doubleValue()):null;
    }

    public static BigDecimal divide(Long op1, BigDecimal op2, Long scale) {
        return op1!=null&&op2!=null?BigDecimal.valueOf(op1.longValue()).divide(op2, scale.intValue(), BigDecimal.ROUND_HALF_EVEN):null;
    }

    /**
     * The sign follows the dividend, so -7 remainder 3 is -1.
     */
    public static Long remainder(Long op1, Long op2) {
        return op1!=null&&op2!=null?new Long(op1.longValue()%op2.longValue()):null;
    }

    public static Long remainder(Long op1, BigDecimal op2) {
        // Computed in double, then truncated toward zero, so 7 remainder 2.5 gives 2.
        return op1!=null&&op2!=null?new Long((long)(op1.longValue()%op2.doubleValue())):null;
    }

    public static Long remainder(BigDecimal op1, Long op2) {
        // 7.5 remainder 2 is 1.5 in double and truncates to 1.
        return op1!=null&&op2!=null?new Long((long)(op1.doubleValue()%op2.longValue())):null;
    }

    public static Long remainder(BigDecimal op1, BigDecimal op2) {
        return op1!=null&&op2!=null?new Long((long)(op1.doubleValue()%op2.doubleValue())):null;
    }
    
    /**
     * Seeded once at class load and shared by every generate method.
     */
    public final static Random generator = new Random();
    
    public static Long generateInt() {
        return new Long(generator.nextInt());
    }
    
    /**
     * The bound is clamped to Integer.MAX_VALUE and the result lies in [0, bound). A bound of zero
     * or less makes nextInt throw IllegalArgumentException.
     */
    public static Long generateInt(Long length) {
        long lg = length.longValue();
        return new Long(generator.nextInt(lg<Integer.MAX_VALUE?(int)lg:Integer.MAX_VALUE));
    }

    public static Long generateLong() {
        return new Long(generator.nextLong());
    }
    
    /**
     * The value lies in [0, 1). The double constructor keeps its full binary expansion, so it
     * carries many digits.
     */
    public static BigDecimal generateBigDecimal() {
        return new BigDecimal(generator.nextDouble());
    }

    public static BigDecimal generateGaussian() {
        return new BigDecimal(generator.nextGaussian());
    }
    
    public static Boolean generateBoolean() {
        return generator.nextBoolean();
    }
    
    /**
     * Halves round up, so 2.5 gives 3 and -2.5 gives -2. There is no null check here, unlike ceil
     * and floor.
     */
    public static Long round(BigDecimal op1){
        return new Long(Math.round(op1.doubleValue()));
    }
    
    /**
     * Rounds toward positive infinity, so -1.5 gives -1.
     */
    public static Long ceil(BigDecimal op1){
        return op1==null ? null : new Long((long)Math.ceil(op1.doubleValue()));
    }
    public static Long floor(BigDecimal op1){
        return op1==null ? null : new Long((long)Math.floor(op1.doubleValue()));
    }
    
    /**
     * Appends l independent digits 0-9, and leading zeros are kept. A count of zero or less
     * appends nothing.
     */
    public static String generate(Long l){
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<l;i++){
            sb.append(generator.nextInt(10));
        }
        return sb.toString();
    }
    
    /**
     * Computed in double and then converted, so 2 to the power 10 gives 1024. Results past long
     * range saturate at Long.MAX_VALUE.
     */
    public static Long pow(Long l, Long e){
        return Double.valueOf(Math.pow(l,e)).longValue();
    }

}
