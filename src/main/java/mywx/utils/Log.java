package mywx.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Static logging facade over android.util.Log. Messages at or above minReportLevel are also queued
 * as incidents, and a background thread drains the queue in batches of BUFFER_MAX.
 */
public class Log {

    private static final String TAG = "Log";
    /**
     * Default WARN: only warn and error calls are queued for reporting. Lower levels reach the
     * console only when isLoggable allows it for the tag.
     */
    private static Level minReportLevel = Level.WARN;
    private static final int BUFFER_MAX = 10;
    private final static int FLUSH_CHECK_INTERVAL = 10000;//<ms>

    /**
     * Shared between reporting threads, the flusher thread and forceFlush. Iterating over it needs
     * a lock on the list itself.
     */
    static List<LogIncident> incidents;
    static{
        incidents = Collections.synchronizedList(new ArrayList<LogIncident>());

        // Started once, at class load. The loop never ends. An interrupt is logged and the loop
        // carries on.
        Thread flusherThread = new Thread(){
            public void run() {
                // Owned only by this thread, so it is read and cleared without a lock.
                List<LogIncident> buffer = new ArrayList<LogIncident>();

                while( true ){
                    try{
                        // Re-checks the queue after each batch so a busy queue is drained without
                        // waiting for the timeout.
                        while( !Log.incidents.isEmpty() ){
                            synchronized (Log.incidents) {
                                while( !Log.incidents.isEmpty() && buffer.size() < BUFFER_MAX ){
                                    // Inserting at index 0 reverses the order, so the buffer holds
                                    // incidents newest first.
                                    LogIncident i = Log.incidents.remove(0);buffer.add(0, i);
                                }
                            }

                            // Only a full buffer is sent. Up to BUFFER_MAX - 1 incidents stay here
                            // until later incidents fill it.
                            if( buffer.size() == BUFFER_MAX ){
                                android.util.Log.d(TAG, "Flushing the incidents buffer since it is full at " + new Date());
                                Log.sendReport(buffer);
                                buffer.clear();
                            }
                        }

                        synchronized( Log.incidents ){
                            // Nothing in this class calls notify, so the thread wakes only when
                            // the interval runs out.
                            Log.incidents.wait(FLUSH_CHECK_INTERVAL);
                            android.util.Log.d(TAG, "No logging messages ready to flush (buffer size=" + buffer.size() + ").  Will check back in " + FLUSH_CHECK_INTERVAL + "ms.");
                        }
                    }catch(InterruptedException ie){
                        android.util.Log.e(TAG, "Failed to report incidents to home.", ie);
                    }
                }
            };
        };
        flusherThread.start();
    }

    /**
     * Sends only what is still queued. Incidents already moved into the flusher's buffer are not
     * included. The lock on the list keeps reporters and the flusher out while sendReport iterates
     * over it and the list is cleared.
     */
    public synchronized static void forceFlush(){
        synchronized (incidents) {
            if( !incidents.isEmpty()  ){
                sendReport(incidents);
                incidents.clear();
            }
        }
    }

    /**
     * Builds one <incidents> document with a tag, level and message group per incident. A
     * <throwable> element is added only when the incident has one. Level is written by enum name,
     * e.g. WARN.
     */
    private static void sendReport(List<LogIncident> li){
        StringBuilder builder = new StringBuilder();

        builder.append("<incidents>");
        for( LogIncident i: li ){
            builder.append("<tag>");builder.append(i.getTag());builder.append("</tag>");
            builder.append("<level>");builder.append(i.getLevel());builder.append("</level>");
            builder.append("<message>");builder.append(i.getMsg());builder.append("</message>");
            if( i.getThrowable() != null ){
                builder.append("<throwable>");builder.append(i.getThrowable());builder.append("</throwable>");
            }
        }
        builder.append("</incidents>");

        android.util.Log.w(TAG, "Log.sendReport TODO, transfer the reportable incidents back to WXC!");
        //TODO: transfer the reportable incidents back to WXC!
    }

    /**
     * Issues a verbose level log message.
     * @param tag Source tag of message
     * @param msg Message
     */
    public static int v(String tag, String msg){
        return v( tag, msg, null );
    };

    /**
     * Issues a verbose level Log message.
     * @param tag Source tag of message
     * @param msg Message
     * @param throwable Exception that triggered message
     */
    public static int v(String tag, String msg, Throwable throwable){
        int result = -1;

        // Levels at or above minReportLevel go through report, which queues the incident and
        // always logs. Below that, the console is used only if isLoggable passes. Otherwise
        // nothing is written and -1 is returned. The d, i, w and e methods follow the same rule.
        if( Level.VERBOSE.getValue() >= minReportLevel.getValue() ){
            result = report(tag, Level.VERBOSE, msg, throwable);
        }else if(android.util.Log.isLoggable(tag, android.util.Log.VERBOSE)){
            result = android.util.Log.v(tag, msg, throwable);
        }
        return result;
    };

    /**
     * Issues a debug level Log message.
     * @param tag Source tag of message
     * @param msg Message
     */
    public static int d(String tag, String msg){
        return d( tag, msg, null );
    };

    /**
     * Issues a debug level Log message.
     * @param tag Source tag of message
     * @param msg Message
     * @param throwable Exception that caused message
     */
    public static int d(String tag, String msg, Throwable throwable){
        int result = -1;

        if( Level.DEBUG.getValue() >= minReportLevel.getValue() ){
            result = report(tag, Level.DEBUG, msg, throwable);
        }else if(android.util.Log.isLoggable(tag, android.util.Log.DEBUG)){
            result = android.util.Log.d(tag, msg, throwable);
        }
        return result;
    };

    /**
     * Issues an info level Log message.
     * @param tag Source tag of message
     * @param msg Message
     */
    public static int i(String tag, String msg){
        return i( tag, msg, null );
    };

    /**
     * Issues an info level Log message.
     * @param tag Source tag of message
     * @param msg Message
     * @param throwable Exception that caused Log message
     */
    public static int i(String tag, String msg, Throwable throwable){
        int result = -1;
        if( Level.INFO.getValue() >= minReportLevel.getValue() ){
            result = report(tag, Level.INFO, msg, throwable);
        }else if(android.util.Log.isLoggable(tag, android.util.Log.INFO)){
            result = android.util.Log.i(tag, msg, throwable);
        }
        return result;
    };

    /**
     * Issues a warning level Log message.
     * @param tag Source tag of message
     * @param msg Message
     */
    public static int w(String tag, String msg){
        return w( tag, msg, null );
    };

    /**
     * Issues a warning level Log message.
     * @param tag Source tag of message
     * @param msg Message
     * @param throwable Exception that caused Log message
     */
    public static int w(String tag, String msg, Throwable throwable){
        int result = -1;
        if( Level.WARN.getValue() >= minReportLevel.getValue() ){
            result = report(tag, Level.WARN, msg, throwable);
        }else{
            if(android.util.Log.isLoggable(tag, android.util.Log.WARN)){
                result = android.util.Log.w(tag, msg, throwable);
            }
        }
        return result;
    };

    /**
     * Issues an error level Log message.
     * @param tag Source tag of message
     * @param msg Message
     */
    public static int e(String tag, String msg){
        return e( tag, msg, null );
    };

    /**
     * Issues an error level Log message.
     * @param tag Source tag of message
     * @param msg Message
     * @param throwable Exception that caused Log message
     */
    public static int e(String tag, String msg, Throwable throwable){
        int result = -1;

        if( Level.ERROR.getValue() >= minReportLevel.getValue() ){
            result = report(tag, Level.ERROR, msg, throwable);
        }else if(android.util.Log.isLoggable(tag, android.util.Log.ERROR)){
            result = android.util.Log.e(tag, msg, throwable);
        }
        return result;
    };

    /**
     * Logs at the given level, whatever it is.
     * Note that this provides the exact same logic as the report method.
     * @param tag Hint as to what system/partner the message originated from
     * @param level The priority of the message
     * @param message String message
     */
    public static int r(String tag, Level level, String message){
        return report( tag, level, message );
    };

    /**
     * Logs at the given level, whatever it is.
     * Note that this provides the exact same logic as the report method.
     * @param tag Hint as to what system/partner the message originated from
     * @param level The priority of the message
     * @param message String message
     * @param throwable Object related to incident for which message is being logged
     */
    public static int r(String tag, Level level, String message, Throwable throwable){
        return report( tag, level, message, throwable );
    };

    public static int report(String tag, Level level, String message){
        return report(tag, level, message, null);
    }
    /**
     * This method logs a message but is similar to the standard Log methods in that it will always log to console
     * AND will queue up the log record for reporting
     * @param tag String hint as to where the message may be originating from
     * @param level Priority that the message will be logged at
     * @param message String message
     */
    public static int report(String tag, Level level, String message, Throwable throwable){
        // Stays -1 only in the unknown-level branch.
        int result = -1;

        // The incident is queued before the level is examined. A null level is therefore queued
        // and then throws NullPointerException at the level check.
        incidents.add(new LogIncident() {
            private String tag;
            private Level level;
            private String msg;
            private Throwable throwable;

            @Override
            public LogIncident setTag(String tag) {
                this.tag = tag;
                return this;
            }

            @Override
            public String getTag() {
                return this.tag;
            }

            @Override
            public LogIncident setLevel(Level level) {
                this.level = level;
                return this;
            }

            @Override
            public Level getLevel() {
                return this.level;
            }

            @Override
            public LogIncident setMsg(String msg) {
                this.msg = msg;
                return this;
            }

            @Override
            public String getMsg() {
                return this.msg;
            }

            @Override
            public LogIncident setThrowable(Throwable throwable) {
                this.throwable = throwable;
                return this;
            }

            @Override
            public Throwable getThrowable() {
                return this.throwable;
            }

        }
                .setTag(tag)
                .setLevel(level)
                .setMsg(message)
                .setThrowable(throwable));

        if (level.getValue() == Level.VERBOSE.getValue()) {
            result = android.util.Log.v(tag, message, throwable);
        } else if (level.getValue() == Level.DEBUG.getValue()) {
            result = android.util.Log.d(tag, message, throwable);
        } else if (level.getValue() == Level.INFO.getValue()) {
            result = android.util.Log.i(tag, message, throwable);
        } else if (level.getValue() == Level.WARN.getValue()) {
            result = android.util.Log.w(tag, message, throwable);
        } else if (level.getValue() == Level.ERROR.getValue()) {
            result = android.util.Log.e(tag, message, throwable);
        } else {
            android.util.Log.e(tag, "Unknown log level " + level + " passed into log.report, so defaulting to error level: " + message, throwable);
        }

        return result; // The Android SDK's Log methods always return "number of bytes logged", not a status like 0=OK, 1=error, etc.
    };

    /**
     * A null level makes every v, d, i, w and e call throw NullPointerException.
     */
    public static void setMinReportLevel(Level level) {
        minReportLevel = level;
    }

    /**
     * Values mirror the android.util.Log priority constants, so comparing getValue orders the
     * levels from VERBOSE up to ERROR.
     */
    public static enum Level {
        VERBOSE(android.util.Log.VERBOSE), DEBUG(android.util.Log.DEBUG), INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN), ERROR(android.util.Log.ERROR);private Level(int value) {this.value = value;}
        public int getValue() { return value;}
        private int value;
    }

    interface LogIncident{
        public LogIncident setTag( String t );
        public String getTag();

        public LogIncident setLevel( Level l );
        public Level getLevel();

        public LogIncident setMsg( String s );
        public String getMsg();

        public LogIncident setThrowable( Throwable t );
        public Throwable getThrowable();
    }
}
