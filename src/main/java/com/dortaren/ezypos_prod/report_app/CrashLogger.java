/*
 * Writes each uncaught exception's thread and stack trace to a timestamped file under the public
 * Documents directory. It then hands the exception to the handler that was installed before it.
 * install wraps the current default handler, so the earlier behaviour still runs after the file is
 * written.
 */
package com.dortaren.ezypos_prod.report_app;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler prev;
    private final Context app;

    public static void install(Context ctx) {
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashLogger(ctx, Thread.getDefaultUncaughtExceptionHandler()));
    }

    private CrashLogger(Context ctx, Thread.UncaughtExceptionHandler prev) {
        // Uses the application context, so the handler, which lives as long as the process, holds
        // no activity.
        this.app = ctx.getApplicationContext();
        this.prev = prev;
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        try {
            File dirRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ezypos");
            if (!dirRoot.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dirRoot.mkdirs();
            }

            File dir = new File(dirRoot, "crash");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();

            String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.US).format(new Date());
            File out = new File(dir, "crash_" + name + ".log");
            try (PrintWriter pw = new PrintWriter(out)) {
                pw.println("thread=" + t.getName() + " id=" + t.getId());
                e.printStackTrace(pw);
            }
        } catch (Throwable ignored) {}
        // Without this chain the crash would be recorded, but the earlier handler, such as the
        // platform default, would never run.
        if (prev != null) prev.uncaughtException(t, e);
    }
}
