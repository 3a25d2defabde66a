package jp.co.bravino.Util;

import android.util.Log;

/**
 * Logger Class.<br>
 */
public class LogUtil {
    private static final String TAG_NAME_WHEN_EMPTY = "SOFTPHONE_API";
    /**
     * Minimum level to output; the default v lets every level through once logging is enabled.
     */
    private static SoftPhoneLogLevel mLogLevel = SoftPhoneLogLevel.v;
    /**
     * Logging is off until setDebugMode(true) is called, so every log call returns 0 by default.
     */
    private static boolean mIsShowLog = false;

    /**
     * Sets the log level to be output.<br>
     *
     * @param isShowLog Ignored.<br>
     * @param logLevel  Sets the level.<br>
     * @param tagName   Ignored.<br>
     */
    @Deprecated
    public static void setLogOutputMode(boolean isShowLog, String tagName, SoftPhoneLogLevel logLevel) {
        // Changes only the level; output stays off unless setDebugMode enables it.
        mLogLevel = logLevel;
        return;
    }

    /**
     * Sets whether to display the log.
     *
     * @param isShowLog Sets whether to display the log.<br> true: display<br> false: undisplay<br>
     */
    public static void setDebugMode(boolean isShowLog) {
        if (isShowLog) {
            mIsShowLog = true;
        } else {
            mIsShowLog = false;
        }
        return;
    }

    /**
     * Sets whether to display the log.
     *
     * @param isShowLog Sets whether to display the log.<br> true: display<br> false: undisplay<br>
     * @param logLevel  Sets the level of displays only in case of true.<br>
     */
    public static void setDebugMode(boolean isShowLog, SoftPhoneLogLevel logLevel) {
        if (isShowLog) {
            // The level is updated only when enabling; disabling keeps the previous level for the
            // next enable.
            mLogLevel = logLevel;
            mIsShowLog = true;
        } else {
            mIsShowLog = false;
        }
        return;
    }

    /**
     * Generates a log of verbose priority.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     */
    @Deprecated
    public static int v(String tagName, String msg) {
        return outputLog(Log.VERBOSE, tagName, msg, null);
    }

    /**
     * Generates a log of verbose priority with information of exception.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     * @param tr      Exception.<br>
     */
    @Deprecated
    public static int v(String tagName, String msg, Throwable tr) {
        return outputLog(Log.VERBOSE, tagName, msg, tr);
    }

    /**
     * Generates a log of debug priority.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     */
    @Deprecated
    public static int d(String tagName, String msg) {
        return outputLog(Log.DEBUG, tagName, msg, null);
    }

    /**
     * Generates a log of debug priority with information of exception.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     * @param tr      Exception.<br>
     */
    @Deprecated
    public static int d(String tagName, String msg, Throwable tr) {
        return outputLog(Log.DEBUG, tagName, msg, tr);
    }

    /**
     * Generates a log of info priority.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     */
    @Deprecated
    public static int i(String tagName, String msg) {
        return outputLog(Log.INFO, tagName, msg, null);
    }

    /**
     * Generates a log of info priority with information of exception.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     * @param tr      Exception.<br>
     */
    @Deprecated
    public static int i(String tagName, String msg, Throwable tr) {
        return outputLog(Log.INFO, tagName, msg, tr);
    }

    /**
     * Generates a log of warning priority.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     */
    @Deprecated
    public static int w(String tagName, String msg) {
        return outputLog(Log.WARN, tagName, msg, null);
    }

    /**
     * Generates a log of warning priority with information of exception.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     * @param tr      Exception.<br>
     */
    @Deprecated
    public static int w(String tagName, String msg, Throwable tr) {
        return outputLog(Log.WARN, tagName, msg, tr);
    }

    /**
     * Generates a log of error priority with information of exception.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     * @param tr      Exception.<br>
     */
    @Deprecated
    public static int e(String tagName, String msg, Throwable tr) {
        return outputLog(Log.ERROR, tagName, msg, tr);
    }

    /**
     * Generates a log of error priority.<br>
     *
     * @param tagName Tag name.<br>
     * @param msg     Message.<br>
     */
    @Deprecated
    public static int e(String tagName, String msg) {
        return outputLog(Log.ERROR, tagName, msg, null);
    }

    private static int outputLog(int priority, String tagName, String msg, Throwable tr) {
        // Returns 0 without touching the stack when disabled, the same result as a filtered level.
        if (!mIsShowLog) return 0;

        if (tagName == null || tagName.equals("")) {
            tagName = TAG_NAME_WHEN_EMPTY;
        }

        // Every message is prefixed with its caller, for example "<<Foo#bar:42>> msg"; a null
        // message yields only the prefix.
        if (msg == null) {
            msg = getStackTraceInfo();
        } else {
            msg = getStackTraceInfo() + msg;
        }

        switch (priority) {
            case Log.VERBOSE:
                // A level is written when its value is at least mLogLevel; for example, with level
                // w (3), i (2) is dropped and e (4) is written.
                if (SoftPhoneLogLevel.v.getValue() >= mLogLevel.getValue()) {
                    if (tr == null) {
                        return Log.v(tagName, msg);
                    } else {
                        return Log.v(tagName, msg, tr);
                    }
                } else {
                    return 0;
                }

            case Log.DEBUG:
                if (SoftPhoneLogLevel.d.getValue() >= mLogLevel.getValue()) {
                    if (tr == null) {
                        return Log.d(tagName, msg);
                    } else {
                        return Log.d(tagName, msg, tr);
                    }
                } else {
                    return 0;
                }

            case Log.INFO:
                if (SoftPhoneLogLevel.i.getValue() >= mLogLevel.getValue()) {
                    if (tr == null) {
                        return Log.i(tagName, msg);
                    } else {
                        return Log.i(tagName, msg, tr);
                    }
                } else {
                    return 0;
                }

            case Log.WARN:
                if (SoftPhoneLogLevel.w.getValue() >= mLogLevel.getValue()) {
                    if (tr == null) {
                        return Log.w(tagName, msg);
                    } else {
                        return Log.w(tagName, msg, tr);
                    }
                } else {
                    return 0;
                }

            case Log.ERROR:
                if (SoftPhoneLogLevel.e.getValue() >= mLogLevel.getValue()) {
                    if (tr == null) {
                        return Log.e(tagName, msg);
                    } else {
                        return Log.e(tagName, msg, tr);
                    }
                } else {
                    return 0;
                }

            default:
                return 0;
        }
    }

    /**
     * Returns the information in which line of the class it is in the stack trace.
     *
     * @return Class name and method name, and line information.
     */
    private static String getStackTraceInfo() {
        // Index 3 assumes the exact depth getStackTraceInfo, outputLog, the public wrapper, then
        // the caller; adding or removing a call layer shifts which frame is reported.
        final StackTraceElement ste = new Throwable().getStackTrace()[3];
        String className = ste.getClassName();
        // Keeps only the simple class name; nested classes keep their "$" suffix.
        className = className.substring(className.lastIndexOf(".") + 1);
        return "<<" + className + "#" + ste.getMethodName() + ":" + ste.getLineNumber() + ">> ";
    }


    public enum SoftPhoneLogLevel {
        /**
         * The numeric values set the ordering used by the threshold comparison in outputLog.
         */
        v(0), d(1), i(2), w(3), e(4);

        private int value;

        SoftPhoneLogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Does nothing.<br>
     *
     * @param isShowLog Ignored.<br>
     * @param tagName   Ignored.<br>
     */
    @Deprecated
    public static void setLogOutputMode(boolean isShowLog, String tagName) {
        return;
    }
}
