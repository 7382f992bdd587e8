/*
 * Detects stalls of the main thread and writes a diagnostic file for each one. A runnable posted
 * on the main looper stamps the uptime into tick every 500 ms. A daemon worker thread wakes every
 * timeoutMs and treats the main thread as stuck when tick has not moved since its previous check
 * or is at least timeoutMs old. On a stall outside the cool-down, it writes the process name,
 * memory figures and the stack traces of all threads, main thread first, to a timestamped log
 * under the public Documents directory. start launches both sides; stop only clears the flag, and
 * each side ends on its next turn.
 */
package com.dortaren.ezypos_prod.report_app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class AnrWatchdog {
    private static final String TAG = "ANR-Watchdog";

    private final Context app;
    private final long timeoutMs;     // stalling duration threshold
    private final long coolDownMs;    // minimal gap between dumps
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Thread worker;
    /**
     * Volatile because both the worker and the main-thread pinger read it.
     */
    private volatile boolean running;
    /**
     * Uptime of the last pinger run. It is written on the main thread and read on the worker.
     */
    private volatile long tick;

    // heartbeat on main looper
    private final Runnable pinger = new Runnable() {
        @Override public void run() {
            tick = SystemClock.uptimeMillis();
            // Reposts itself only while running, so stop ends the heartbeat after at most one more
            // run.
            if (running) main.postDelayed(this, 500);
        }
    };

    public static void install(Context app, long stallMs) {
        // The cool-down is fixed at 10 s. For example, stallMs 5000 gives a check every 5 s and at
        // most one dump per 10 s.
        AnrWatchdog w = new AnrWatchdog(app.getApplicationContext(), stallMs, 10_000);
        w.start();
    }

    public AnrWatchdog(Context ctx, long timeoutMs, long coolDownMs) {
        this.app = ctx;
        // Thresholds below 2 s are raised to 2 s; for example, 500 becomes 2000.
        this.timeoutMs = Math.max(2_000, timeoutMs);
        // The cool-down is never shorter than the requested timeout, so one long stall seen on
        // consecutive checks gives one dump per cool-down.
        this.coolDownMs = Math.max(timeoutMs, coolDownMs);
        this.worker = new Thread(this::loop, "anr-watchdog");
        // Daemon, so the watchdog never keeps the process alive.
        this.worker.setDaemon(true);
        this.worker.setPriority(Thread.NORM_PRIORITY - 1);
    }

    public void start() { running = true; main.post(pinger); worker.start(); }
    public void stop()  { running = false; }

    private void loop() {
        // Zero lets the first stall dump as soon as uptime is past the cool-down.
        long lastDumpAt = 0L;
        long lastTick = tick;
        while (running) {
            // An interrupt only shortens this wait; the loop keeps running until stop.
            try { Thread.sleep(timeoutMs); } catch (InterruptedException ignored) {}
            long now = SystemClock.uptimeMillis();
            long t = tick;
            // Example with timeoutMs 5000: tick was 100000 at the last check and is still 100000,
            // so the pinger has not run for a whole sleep and the main thread counts as blocked.
            boolean frozen = (t == lastTick) || (now - t >= timeoutMs);
            if (frozen && (now - lastDumpAt) >= coolDownMs) {
                lastDumpAt = now;
                dumpNow();
            }
            // Stores this tick for the next comparison.
            lastTick = t;
        }
    }

    private void dumpNow() {
        try {
            String proc = getProcessName();
            File dirRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ezypos");
            if (!dirRoot.exists()) {
                dirRoot.mkdirs();
            }
            File dir = new File(dirRoot, "ezypos/anr");
            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            String ts = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.US).format(new Date());
            // The millisecond timestamp keeps file names distinct. Replacing ':' removes the
            // separator that sub-process names carry.
            File out = new File(dir, "anr_" + proc.replace(':','_') + "_" + ts + ".log");

            // Try-with-resources closes the file even if writing throws. The outer catch logs any
            // failure, so the worker thread keeps looping.
            try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(out)))) {
                pw.println("=== ANR-like stall detected ===");
                pw.println("time=" + ts);
                pw.println("process=" + proc + " pid=" + android.os.Process.myPid());
                writeMem(pw);

                pw.println("\n--- thread dump ---");
                Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
                Thread main = Looper.getMainLooper().getThread();
                // put main first
                writeThread(pw, main, all.get(main));
                for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
                    Thread t = e.getKey();
                    if (t == main) continue;
                    writeThread(pw, t, e.getValue());
                }
            }
            Log.e(TAG, "ANR-like stall logged to: " + out.getAbsolutePath());
        } catch (Throwable th) {
            Log.e(TAG, "dump failed", th);
        }
    }

    private static void writeThread(PrintWriter pw, Thread t, StackTraceElement[] st) {
        // A thread missing from the snapshot, such as one that ended meanwhile, gets only its
        // header line.
        if (st == null) st = new StackTraceElement[0];
        pw.println();
        pw.println("\"" + t.getName() + "\" prio=" + t.getPriority() + " tid=" + t.getId() + " state=" + t.getState());
        for (StackTraceElement el : st) pw.println("    at " + el);
    }

    private void writeMem(PrintWriter pw) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        Debug.MemoryInfo[] arr = am.getProcessMemoryInfo(new int[]{ android.os.Process.myPid() });
        // Only one pid is requested, so the array has exactly one entry.
        Debug.MemoryInfo pm = arr[0];
        // PSS and private dirty are reported in kB, hence /1024 for MB. availMem is in bytes,
        // hence /1024/1024.
        pw.printf(Locale.US, "PSS=%dMB PrivateDirty=%dMB availMem=%dMB lowMem=%s%n",
                pm.getTotalPss()/1024,
                pm.getTotalPrivateDirty()/1024,
                mi.availMem/1024/1024,
                mi.lowMemory);
    }

    private static String getProcessName() {
        // Before API 28, the pid as text is used as the name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();
        return "" + android.os.Process.myPid();
    }
}
