package com.telvarix.apex.diagnostics;

/**
 * This is a logging utility
 */
public final class Log {

	/**
	 * Levels must keep this ascending order. LoggingController uses them as array indices and
	 * compares them against the squelch value.
	 */
	public static final int TRACE = 0;
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;
	public static final int FATAL = 5;

	/**
	 * This is the highest level, equal to FATAL, not the number of levels. Arrays indexed by level
	 * need MAX_LEVELS + 1 slots.
	 */
	static final int MAX_LEVELS = 5;

	/**
	 * One shared controller, so any level, squelch, scope or delegate setting applies to every
	 * caller.
	 */
	private static final LoggingController sLoggingController = LoggingController.getInstance();


	/**
	 * @param inTag the tag. If the string is long, consider using a constant at the top of your
	 *        component implementation file.
	 * @param inFormat the format
	 * @param inParams parameters that the format text will expect
	 * @see {@link java.util.Formatter}
	 */
	public static void trace(Object inTag, String inFormat, Object... inParams) {
		// The tag may be any non-null object; its toString() supplies the tag text.
		sLoggingController.log(TRACE, inTag, inFormat, inParams);
	}

	/**
	 * @param inTag the tag. If the string is long, consider using a constant at the top of your
	 *        component implementation file.
	 * @param inFormat the format
	 * @param inParams parameters that the format text will expect
	 * @see {@link java.util.Formatter}
	 */
	public static void debug(Object inTag, String inFormat, Object... inParams) {
		sLoggingController.log(DEBUG, inTag, inFormat, inParams);
	}

	/**
	 * @param inTag the tag. If the string is long, consider using a constant at the top of your
	 *        component implementation file.
	 * @param inFormat the format
	 * @param inParams parameters that the format text will expect
	 * @see {@link java.util.Formatter}
	 */
	public static void info(Object inTag, String inFormat, Object... inParams) {
		sLoggingController.log(INFO, inTag, inFormat, inParams);
	}

	/**
	 * @param inTag the tag. If the string is long, consider using a constant at the top of your
	 *        component implementation file.
	 * @param inFormat the format
	 * @param inParams parameters that the format text will expect
	 * @see {@link java.util.Formatter}
	 */
	public static void warn(Object inTag, String inFormat, Object... inParams) {
		sLoggingController.log(WARN, inTag, inFormat, inParams);
	}

	/**
	 * @param inTag the tag. If the string is long, consider using a constant at the top of your
	 *        component implementation file.
	 * @param inFormat the format
	 * @param inParams parameters that the format text will expect
	 * @see {@link java.util.Formatter}
	 */
	public static void error(Object inTag, String inFormat, Object... inParams) {
		sLoggingController.log(ERROR, inTag, inFormat, inParams);
	}

	/**
	 * @param inTag the tag. If the string is long, consider using a constant at the top of your
	 *        component implementation file.
	 * @param inFormat the format
	 * @param inParams parameters that the format text will expect
	 * @see {@link java.util.Formatter}
	 */
	public static void fatal(Object inTag, String inFormat, Object... inParams) {
		sLoggingController.log(FATAL, inTag, inFormat, inParams);
	}

	/**
	 * @param inTag the tag
	 * @param inFormat the format
	 * @param inParams parameters that the format text will expect
	 * @see {@link java.util.Formatter}
	 */
	public static void deprecated(Object inTag, String inFormat, Object... inParams) {
		// Deprecation notices are logged at WARN level.
		warn(inTag, inFormat, inParams);
	}

	public static void deprecated(Object inTag) {
		// No parameters are passed, so the text is used as written and not run through
		// String.format.
		warn(inTag, "DEPRECATED METHOD CALLED!");
	}

}
