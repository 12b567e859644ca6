package com.telvarix.apex.diagnostics;

/**
 * Checks that always run and throw an {@link AssertionError} when they fail.
 */
public final class Ensure {

    /**
     * Prefixed to every message built here, e.g. "ENSURE bad id 42".
     */
    private static final String MESSAGE_TYPE = "ENSURE";


    /**
     * This method is similar to standard Java <code>assert</code> with the key difference being
     * that code execution will halt even when asserts are disabled.
     * 
     * @param inExpression an expression evaluated to true or false that may cause an
     *        {@link AssertionError}
     * @param inFormat a string describing what went wrong
     * @param inParams an optional sequence of objects referenced in <code>inFormat</code>
     * @throws AssertionError when <code>inExpression</code> evaluates to <code>false</code>
     * @see java.util.Formatter for information on <code>inFormat</code> and <code>inParams</code>
     */
    public static void condition(boolean inExpression, String inFormat, Object... inParams) {
        if (!inExpression) {
            String message = Debug.formatMessage(MESSAGE_TYPE, inFormat, inParams);
            throw new AssertionError(message);
        }
    }

    /**
     * This method ensures that the given parameter is not <code>null</code> and throws an
     * {@link AssertionError} if it is.
     * 
     * @param <T> the param can be of any type
     * @param inReference - the reference that will be checked.
     * @param inFormat a string describing what went wrong
     * @param inParams an optional sequence of objects referenced in <code>inFormat</code>
     * @see java.util.Formatter for information on <code>inFormat</code> and <code>inParams</code>
     * @throws AssertionError if the given reference is <code>null</code>
     * @return returns the same reference that was given if it is not <code>null</code>
     */
    public static <T> T notNull(T inReference, String inFormat, Object... inParams) {
        // Returns the reference so a check and an assignment fit on one line: mField =
        // Ensure.notNull(x, "x").
        if (inReference == null) {
            String message = Debug.formatMessage(MESSAGE_TYPE, inFormat, inParams);
            throw new AssertionError(message);
        }

        return inReference;
    }

    /**
     * This method asserts that the integer value lies within the range defined by the lower and
     * upper limits.
     * 
     * @param inValue the value that will be compared to the given range.
     * @param inLowerLimit the lower limit of the given range.
     * @param inUpperLimit the upper limit of the given range.
     * @param inParameterName required name of the parameter passed in through <code>inValue</code>.
     * @throws AssertionError if <code>inValue</code> is not in the acceptable range.
     */
    public static void valueInRange(int inValue, int inLowerLimit, int inUpperLimit,
                                    String inParameterName) {
        // Inclusive bounds, as in Assert. The only difference is the "ENSURE" prefix in the
        // message.
        if (inValue < inLowerLimit || inValue > inUpperLimit) {
            String message = Debug.formatValueOutOfRangeMessage(MESSAGE_TYPE, inValue, inLowerLimit,
                                                                inUpperLimit, inParameterName);
            throw new AssertionError(message);
        }
    }

    private Ensure() {
    }
}
