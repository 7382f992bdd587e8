/*
 * Runs a JobIntentService's work inside a Robolectric test. The service is built and created with
 * the Intent, then its protected onHandleWork is invoked by reflection on a new thread, which is
 * returned for the caller to join.
 */
package com.dortaren.ezypos_prod.testsupport;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;

/** Robolectric's job scheduler never runs a JobIntentService's work; this runs it as the job would. */
public final class JobWork {
    private JobWork() {
    }

    /** Starts the service's onHandleWork for this work on a worker thread; the caller waits for the thread. */
    public static Thread start(Class<? extends JobIntentService> service, Intent work) throws ReflectiveOperationException {
        JobIntentService job = Robolectric.buildService(service, work).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                // A failure inside onHandleWork is rethrown unchecked on the worker thread only;
                // join returns normally either way.
                onHandleWork.invoke(job, work);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        return worker;
    }
}
