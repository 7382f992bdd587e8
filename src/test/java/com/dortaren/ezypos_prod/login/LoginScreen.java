/*
 * Test helpers shared by the login tests. open() drives SplashActivity into the LoginActivity it
 * starts and keeps that activity's controller in a static field, which tests later pause, resume
 * or destroy. The other helpers find dialog fragments, count table rows, detect loading dialogs
 * and run JobIntentService work to the end. RecordingJobScheduler is a Robolectric shadow that a
 * test class installs through @Config; it keeps enqueued work intents in a static list that tests
 * clear and take() from. The helpers idle the main looper so that posted UI work has run before a
 * test reads any state.
 */
package com.dortaren.ezypos_prod.login;

import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.testsupport.JobWork;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** Opens the login screen the way the launcher does, and waits on the app's background work. */
final class LoginScreen {
    private LoginScreen() {
    }

    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** The controller of the login screen open() opened last. */
    static ActivityController<LoginActivity> controller;

    /** Launcher -> SplashActivity -> (after its 1.5 s delay) the LoginActivity it starts. */
    static LoginActivity open() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1600 ms passes the splash's 1.5 s delay with a 100 ms margin.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Fails when the splash started nothing or started a screen other than login.
        if (next == null || !LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("splash did not open the login screen: " + next);
        }
        // setup() runs create, start and resume with the exact intent the splash sent.
        controller = Robolectric.buildActivity(LoginActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** No request's loading dialog (an alert without a message) is showing. */
    static boolean noLoadingDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any showing AlertDialog with a null message is taken for a loading dialog.
            if (dialog.isShowing() && dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() == null) return false;
        }
        return true;
    }

    /** Runs a JobIntentService's work on a worker thread, as the job would, until it is done. */
    static void runJob(Class<? extends JobIntentService> service, Intent work) throws Exception {
        Thread worker = JobWork.start(service, work);
        // Polls until the worker thread ends, then idles the main looper so that work it posted to
        // the UI also runs.
        waitFor(service.getSimpleName(), () -> !worker.isAlive());
        ShadowLooper.idleMainLooper();
    }

    static DialogFragment dialog(LoginActivity login, String tag) {
        // Idling first commits pending fragment transactions; the result is null when no fragment
        // has that tag.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static long rows(SQLiteOpenHelper helper, String table) {
        try {
            // The finally block closes the helper even when the count query throws.
            return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
        } finally {
            helper.close();
        }
    }

    static long rows(String table) {
        return rows(new DownloadedDataSqlHelper(context()), table);
    }

    /** Robolectric's JobScheduler drops the work of JobIntentService.enqueueWork; this keeps its intents. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        static Intent take(Class<?> service) {
            for (Intent intent : work) {
                // Returns the first matching intent without removing it, so repeated calls give
                // the same intent.
                if (intent.getComponent().getClassName().equals(service.getName())) return intent;
            }
            throw new AssertionError("no work enqueued for " + service.getSimpleName());
        }

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The work item's intent is copied and given the job's service component, so that
            // take() can match it by class name. super keeps the scheduler's normal behaviour.
            work.add(new Intent(item.getIntent()).setComponent(job.getService()));
            return super.enqueue(job, item);
        }
    }
}
