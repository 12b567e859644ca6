package com.telvarix.apex.diagnostics;

/**
 * Requires are a lot like {@link Assert}s: they always run and halt execution when a check fails.
 * A <b>require</b> is used to check a caller's preconditions before instructions are executed. The
 * difference is that each check throws an exception matching the kind of violation, such as
 * {@link IllegalArgumentException} or {@link IllegalStateException}, instead of an
 * {@link AssertionError}.
 */
public final class Require {

    /**
     * Prefixed to every message, e.g. "REQUIRE bad id 42".
     */
    private static final String MESSAGE_TYPE = "REQUIRE";

    /**
     * This method is reserved for type checking. However, it is more general than C++,
     * <code>static_cast<> dynamic_cast<></code>. It is mainly for cases where a super class, be it
     * a class or interface, needs to allow derivatives to force an object to act as or behave as
     * another or new object.
     * <p>
     * This method is similar to standard Java <code>assert</code> with the key difference being
     * that code execution will halt even when asserts are disabled.
     * </p>
     * 
     * @param inExpression an expression evaluated to true or false that may cause a
     *        {@link ClassCastException}
     * @param inFormat a string describing what went wrong
     * @param inParams an optional sequence of objects referenced in <code>inFormat</code>
     * @throws ClassCastException when <code>inExpression</code> evaluates to <code>false</code>
     * @see java.util.Formatter for information on <code>inFormat</code> and <code>inParams</code>
     */
    public static void type(boolean inExpression, String inFormat, Object... inParams) {
        // The caller performs the type test, e.g. obj instanceof Foo. This method only converts a
        // false result into ClassCastException.
        if (!inExpression) {
            String message = Debug.formatMessage(MESSAGE_TYPE, inFormat, inParams);
            throw new ClassCastException(message);
        }
    }

    /**
     * This method is reserved for argument checking.
     * <p>
     * This method is similar to standard Java <code>assert</code> with the key difference being
     * that code execution will halt even when asserts are disabled.
     * </p>
     * 
     * @param inExpression an expression evaluated to true or false that may cause an
     *        {@link IllegalArgumentException}
     * @param inFormat a string describing what went wrong
     * @param inParams an optional sequence of objects referenced in <code>inFormat</code>
     * @throws IllegalArgumentException when <code>inExpression</code> evaluates to
     *         <code>false</code>
     * @see java.util.Formatter for information on <code>inFormat</code> and <code>inParams</code>
     */
    public static void param(boolean inExpression, String inFormat, Object... inParams) {
        // IllegalArgumentException marks a bad argument value, as opposed to the null, state, type
        // or range failures checked by the other methods.
        if (!inExpression) {
            String message = Debug.formatMessage(MESSAGE_TYPE, inFormat, inParams);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * This method is similar to standard Java assert but is always executed, even if asserts are
     * disabled. A <code>NullPointerException</code> is thrown when the method is passed a reference
     * having a value of <code>null</code>.
     * 
     * @param <T> the param can be of any type
     * @param inReference - the reference that will be checked.
     * @param inFormat a string describing what went wrong
     * @param inParams an optional sequence of objects referenced in <code>inFormat</code>
     * @throws NullPointerException if the given reference is <code>null</code>
     * @see java.util.Formatter for information on <code>inFormat</code> and <code>inParams</code>
     * @return returns the same reference that was given
     */
    public static <T> T notNull(T inReference, String inFormat, Object... inParams) {
        // Throws NullPointerException, unlike Ensure.notNull, which throws AssertionError. The
        // reference is returned so the check can be inlined in an assignment.
        if (inReference == null) {
            String message = Debug.formatMessage(MESSAGE_TYPE, inFormat, inParams);
            throw new NullPointerException(message);
        }
        return inReference;
    }

    /**
     * This method is reserved for state checking.
     * <p>
     * This method is similar to standard Java <code>assert</code> with the key difference being
     * that code execution will halt even when asserts are disabled.
     * </p>
     * 
     * @param inExpression an expression evaluated to true or false that may cause an
     *        {@link IllegalStateException}
     * @param inFormat a string describing what went wrong
     * @param inParams an optional sequence of objects referenced in <code>inFormat</code>
     * @throws IllegalStateException when <code>inExpression</code> evaluates to <code>false</code>
     * @see java.util.Formatter for information on <code>inFormat</code> and <code>inParams</code>
     */
    public static void state(boolean inExpression, String inFormat, Object... inParams) {
        // IllegalStateException marks calls made while the object is in the wrong state, even when
        // the arguments are valid.
        if (!inExpression) {
            String message = Debug.formatMessage(MESSAGE_TYPE, inFormat, inParams);
            throw new IllegalStateException(message);
        }
    }

    /**
     * This method requires that the integer value lies within the range defined by the lower and
     * upper limits.
     * 
     * @param inValue the value that will be compared to the given range.
     * @param inLowerLimit the lower limit of the given range.
     * @param inUpperLimit the upper limit of the given range.
     * @param inParameterName required name of the parameter passed in through <code>inValue</code>.
     * @throws IndexOutOfBoundsException if <code>inValue</code> is not in the acceptable range.
     */
    public static void valueInRange(int inValue, int inLowerLimit, int inUpperLimit,
                                    String inParameterName) {
        // Inclusive bounds: with 0 and 9, the value 10 throws IndexOutOfBoundsException, not
        // IllegalArgumentException.
        if (inValue < inLowerLimit || inValue > inUpperLimit) {
            String message = Debug.formatValueOutOfRangeMessage(MESSAGE_TYPE, inValue, inLowerLimit,
                                                                inUpperLimit, inParameterName);
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Only static methods; not meant to be instantiated.
     */
    private Require() {
    }
}
