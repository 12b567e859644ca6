package com.telvarix.apex.diagnostics;

import java.util.Collection;
import java.util.Iterator;

public final class Conditions {

    /**
     * Provides a quick way to determine if a string is null or empty.
     * 
     * @param inString String to verify
     * @return <code>true</code> if <code>inString</code> is not null and not empty; otherwise,
     *         <code>false</code>
     */
    public static boolean isValidString(String inString) {
        // Only null and "" fail; a string of spaces counts as valid.
        return inString != null && inString.length() > 0;
    }

    /**
     * Returns <code>true</code> if this {@link Iterable} contains any null element; otherwise,
     * returns <code>false</code>.
     * 
     * @param inIterable The {@link Iterable} to check for null elements
     * @return <code>true</code> if <code>inIterable</code> contains a null element; otherwise
     *         <code>false</code>.
     */
    public static boolean containsNull(Iterable<?> inIterable) {
        boolean result;

        // Collections answer through contains(), which may be faster than walking every element.
        if (inIterable instanceof Collection<?>) {
            Collection<?> c = (Collection<?>)inIterable;
            // Collections that forbid null elements may throw NullPointerException from
            // contains(null). Such a collection cannot hold a null, so false is the right answer.
            try {
                result = c.contains(null);
            } catch (NullPointerException npe) {
                result = false;
            }
        } else {
            // Other iterables are walked until the first null, so an empty one yields false.
            result = false;
            for (Object o : inIterable) {
                if (o == null) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns <code>true</code> if this {@link Iterable} is null or if it contains any null element;
     * otherwise, returns <code>false</code>.
     * 
     * @param inIterable The {@link Iterable} to check for the existence of null
     * @return <code>true</code> if <code>inIterable</code> is null or if it contains any null
     *         element; otherwise <code>false</code>.
     */
    public static boolean containsOrIsNull(Iterable<?> inIterable) {
        // A null iterable counts as containing null, so callers can reject both cases with one
        // check.
        if (inIterable == null) {
            return true;
        }
        return containsNull(inIterable);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRange(byte inValue, byte inMin, byte inMax) {
        // The isWithinRange overloads only forward to the isWithinRangeEx overload of the same
        // type, so both forms always agree.
        return isWithinRangeEx(inValue, inMin, inMax);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRange(int inValue, int inMin, int inMax) {
        return isWithinRangeEx(inValue, inMin, inMax);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRange(long inValue, long inMin, long inMax) {
        return isWithinRangeEx(inValue, inMin, inMax);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRange(float inValue, float inMin, float inMax) {
        return isWithinRangeEx(inValue, inMin, inMax);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRange(double inValue, double inMin, double inMax) {
        return isWithinRangeEx(inValue, inMin, inMax);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRangeEx(byte inValue, byte inMin, byte inMax) {
        // Bytes are signed: (byte) 0xFF is -1, so it lies within -1..0 and outside 0..127. Bounds
        // are inclusive, and a minimum above the maximum rejects every value.
        return (inValue >= inMin) && (inValue <= inMax);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRangeEx(int inValue, int inMin, int inMax) {
        return (inValue >= inMin) && (inValue <= inMax);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRangeEx(long inValue, long inMin, long inMax) {
        return (inValue >= inMin) && (inValue <= inMax);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRangeEx(float inValue, float inMin, float inMax) {
        // Any comparison with NaN is false, so a NaN value or limit always gives false.
        return (inValue >= inMin) && (inValue <= inMax);
    }

    /**
     * Returns <code>true</code> if the value <code>inValue</code> is within the range specified by
     * <code>inMin</code> and <code>inMax</code>. Equivalent to:
     * 
     * <pre>
     * return (inValue >= inMin) && (inValue &lt;= inMax);
     * </pre>
     * 
     * @param inValue Value to test
     * @param inMin Minimum value in the range
     * @param inMax Maximum value in the range
     * @return <code>true</code> if <code>inValue</code> is within the given range; otherwise,
     *         <code>false</code>.
     */
    public static boolean isWithinRangeEx(double inValue, double inMin, double inMax) {
        // As with float, NaN in any argument gives false. Both ends are inclusive, so 1.0 lies
        // within 0.0..1.0.
        return (inValue >= inMin) && (inValue <= inMax);
    }

    /**
     * Private constructor preventing instantiation.
     */
    private Conditions() {
    }
}
