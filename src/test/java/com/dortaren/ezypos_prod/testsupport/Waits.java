package com.dortaren.ezypos_prod.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Bounded waits: the app's AsyncTasks, loaders and sockets run on real threads while the test runs the main looper. */
public final class Waits {
    private Waits() {
    }

    /** Runs the main looper until the condition holds, at most 20 s; what names it when it times out. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            // a screen that stops loading stops its own progress thread, never the main thread
            if (Thread.interrupted()) throw new AssertionError("the main thread was interrupted");
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError("the main thread was interrupted");
            }
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor("the condition", condition);
    }

    /** Waits until the newest alert shows this message. */
    public static void waitForAlert(String message) {
        waitFor("alert \"" + message + "\"", () -> message.equals(latestAlertMessage()));
    }

    public static String latestAlertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = alert == null ? null : shadowOf(alert).getMessage();
        return message == null ? null : message.toString();
    }

    /** The WebSocket clients' reader threads: a client reports its close to the app from its reader. */
    public static Set<Thread> socketReaders() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("WebSocketConnectReadThread")).collect(Collectors.toSet());
    }

    /**
     * Waits for the readers started since readersBefore to end, then runs the main looper once more: a closed
     * socket's last reply is taken here, not in the next test's setup, where the app has no context yet.
     */
    public static void waitForSocketReadersToEnd(Set<Thread> readersBefore) {
        waitFor("the socket's reader to end", () -> socketReaders().stream().allMatch(readersBefore::contains));
        ShadowLooper.idleMainLooper();
    }
}
