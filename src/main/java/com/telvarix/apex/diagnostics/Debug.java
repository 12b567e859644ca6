package com.telvarix.apex.diagnostics;

public final class Debug {

    private static final String MESSAGE_TYPE = "DEBUG";

    /**
     * Starts false, so Debug.Ensure checks do nothing until setDebug(true) is called.
     */
    private static boolean sDebug = false;

    /**
     * Enables or disables the checks in {@link Debug.Ensure}.
     * 
     * @param inDebugMode sets the state of <code>Debug.*</code> operations.
     */
    public static void setDebug(boolean inDebugMode) {
        sDebug = inDebugMode;
    }

    /**
     * Marks a section of code as not yet implemented by throwing an
     * {@link UnsupportedOperationException} with a default message.
     */
    public static void notYetImplemented() {
        notYetImplemented("Code not yet implemented!");
    }

    /**
     * Use this method to mark sections of code as work in progress when you can clearly articulate
     * the next step(s) to complete the implementation.
     * 
     * @param inFormat a string describing what is not yet implemented and possibly how to complete
     *        it
     * @param inParams an optional sequence of objects referenced in <code>inFormat</code>
     * @throws UnsupportedOperationException always
     * @see java.util.Formatter for information on <code>inFormat</code> and <code>inParams</code>
     */
    public static void notYetImplemented(String inFormat, Object... inParams) {
        String message = Debug.formatMessage(MESSAGE_TYPE, inFormat, inParams);
        throw new UnsupportedOperationException(message);
    }

    /**
     * Example: ("ENSURE", 7, 0, 5, "count") gives "ENSURE Value:count:7 must be within the range
     * of 0 to 5!".
     */
    static String formatValueOutOfRangeMessage(String inType, int inValue, int inLowerLimit,
                                               int inUpperLimit, String inParameterName) {
        return formatMessage(inType, "Value:%s:%d must be within the range of %d to %d!",
                inParameterName, inValue, inLowerLimit, inUpperLimit);
    }

    /**
     * Shared by every check class. Example: ("REQUIRE", "bad id %d", 42) gives "REQUIRE bad id
     * 42".
     */
    static String formatMessage(String inType, String inFormat, Object... inParams) {
        String message = inFormat;
        // Varargs with no arguments pass an empty array, not null, so String.format still runs. A
        // literal percent sign in inFormat must be written as %%.
        if (inParams != null) {
            message = String.format(inFormat, inParams);
        }
        message = String.format("%s %s", inType, message);
        return message;
    }

    private Debug() {
    }

    /**
     * Checks that only run while debug mode is enabled through {@link Debug#setDebug}. When debug
     * mode is disabled, every call does nothing. A failing check throws the same
     * {@link AssertionError} as {@link com.telvarix.apex.diagnostics.Ensure}.
     */
    public static final class Ensure {

        /**
         * When debug mode is enabled, this method evaluates the given expression and throws an
         * {@link AssertionError} if it evaluates to <code>false</code>.
         * 
         * @param inExpression an expression evaluated to true or false that may cause an
         *        {@link AssertionError}
         * @param inFormat a string describing what went wrong
         * @param inParams an optional sequence of objects referenced in <code>inFormat</code>
         * @throws AssertionError when debug mode is enabled and <code>inExpression</code>
         *         evaluates to <code>false</code>
         * @see java.util.Formatter for information on <code>inFormat</code> and
         *      <code>inParams</code>
         */
        public static void condition(boolean inExpression, String inFormat, Object... inParams) {
            // The expression and parameters are evaluated by the caller before this test, so they
            // cost the same even when debug mode is off.
            if (sDebug) {
                com.telvarix.apex.diagnostics.Ensure.condition(inExpression, inFormat, inParams);
            }
        }

        private Ensure() {
        }
    }
}
