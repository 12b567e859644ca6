package com.telvarix.apex.diagnostics;

/**
 * Checks the invariants an object must keep to be considered valid. This class operates in general
 * the same way {@link Assert} does and throws an {@link AssertionError} unconditionally when a
 * condition does not hold.
 */
public final class Invariant {

    /**
     * Prefixed to every message, e.g. "INVARIANT size 3 exceeds capacity 2".
     */
    private static final String MESSAGE_TYPE = "INVARIANT";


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
        // Behaves like Ensure.condition and differs only in the message prefix.
        if (!inExpression) {
            String message = Debug.formatMessage(MESSAGE_TYPE, inFormat, inParams);
            throw new AssertionError(message);
        }
    }

    private Invariant() {
    }
}
