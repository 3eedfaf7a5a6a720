package com.ixvetro.lipp.utils.log;

/**
 * App log: each call makes a LogLine and writes it to the Android log.
 * Without a tag, the calling class names the line and the calling method starts the message.
 */
public class Log
{
    public enum LOG
    {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARNING(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);

        private final int priority;

        LOG(int priority)
        {
            this.priority = priority;
        }
    }

    public static void log(LOG level, String message)
    {
        // [0] is this method, [1] its caller
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String className = caller.getClassName();
        log(level, className.substring(className.lastIndexOf('.') + 1), caller.getMethodName() + ": " + message);
    }

    public static void log(LOG level, String tag, String message)
    {
        LogLine line = new LogLine(level, tag, message);
        android.util.Log.println(line.logLevel.priority, line.tag, String.valueOf(line.message));
    }
}
