/*
 * Records one crash or logged exception. The Throwable constructor flattens the throwable into a
 * serializable ExceptionInfo holding class name, message and stack text, and delegates to the
 * second constructor, which stores the thread name, handled flag, domain and the current time.
 */
package com.jalvibex.library.data;

import android.util.Log;

import androidx.annotation.Nullable;

import com.jalvibex.library.ExceptionLoggingOptions;

import java.io.Serializable;

/**
 * A crash or a logged exception. Keeps the thread's name, not the Thread.
 */
public class CrashInfo implements Serializable {
    public ExceptionInfo exception;
    public String uuid;
    public long timestamp;
    public boolean processAsHandled;
    public String thread;
    public boolean handled;

    public CrashInfo(Thread thread, Throwable throwable, boolean handled, @Nullable ExceptionLoggingOptions options) {
        // Null options give a null domain.
        this(thread, new ExceptionInfo(), handled, options == null ? null : options.getExceptionDomain());
        exception.name = throwable.getClass().getName();
        // getMessage may return null, so reason may be null.
        exception.reason = throwable.getMessage();
        exception.stack = Log.getStackTraceString(throwable);
    }

    public CrashInfo(Thread thread, ExceptionInfo exceptionInfo, boolean handled, String domain) {
        this.thread = thread == null ? null : thread.getName();
        this.handled = handled;
        this.timestamp = System.currentTimeMillis();
        exception = exceptionInfo;
        // The given ExceptionInfo is changed in place, not copied: its domain is overwritten, and
        // a null one throws NullPointerException.
        exception.domain = domain;
    }

    public static class ExceptionInfo implements Serializable {
        public String name;
        public String reason;
        public String domain;
        public String stack;

        public ExceptionInfo() {
        }
    }
}
