/*
 * Logging helpers that tag each message with the caller's simple class name and prefix it with the
 * caller's line, thread id and name, and method. Each level is switched by a compile-time
 * constant, and all are false, so every call currently logs nothing.
 */
package com.teltaro.camerahd.util;

import android.util.Log;

import java.util.Locale;

public class LogUtil {

    private static final boolean LOGE = false;
    private static final boolean LOGW = false;
    private static final boolean LOGD = false;
    private static final boolean LOGI = false;
    private static final boolean LOGV = false;

    private LogUtil() {
        throw new AssertionError();
    }

    private static String getTag() {
        // Frame 0 is getTag and frame 1 the public logging method, so scanning starts at frame 2,
        // the caller; a.b.Foo becomes tag Foo, and a shorter stack gives an empty tag.
        StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();
        String callerClazzName = "";
        for (int i = 2; i < ste.length; i++) {
            if (!ste[i].getClass().equals(LogUtil.class)) {
                callerClazzName = ste[i].getClassName();
                callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf('.') + 1);
                break;
            }
        }
        return callerClazzName;
    }

    private static String buildMessage(String msg) {
        StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "";
        int lineNumberInfo = 0;
        for (int i = 2; i < ste.length; i++) {
            if (!ste[i].getClass().equals(LogUtil.class)) {
                caller = ste[i].getMethodName();
                lineNumberInfo = ste[i].getLineNumber();
                break;
            }
        }
        return String.format(Locale.US, "[%d] Thread Info:{[%d][%s]} (%s): %s", lineNumberInfo, Thread.currentThread().getId(), Thread.currentThread().getName(), caller, msg);
    }

    public static void e(String msg) {
        if (LOGE)
            Log.e(getTag(), buildMessage(msg));
    }

    public static void w(String msg) {
        if (LOGW)
            Log.w(getTag(), buildMessage(msg));
    }

    public static void d(String msg) {
        if (LOGD)
            Log.d(getTag(), buildMessage(msg));
    }

    public static void i(String msg) {
        if (LOGI)
            Log.i(getTag(), buildMessage(msg));
    }

    public static void v(String msg) {
        if (LOGV)
            Log.v(getTag(), buildMessage(msg));
    }

    public static void printStackTrace() {
        // Goes through d, so it logs only when debug logging is on, and the caller frame seen
        // there is this method rather than its caller.
        d(Log.getStackTraceString(new Throwable("log trace")));
    }
}
