/*
 * Uncaught-exception hook that logs the throwable and then passes it to the default handler that
 * was set when the instance was built, so the platform's normal crash handling still runs
 * afterwards.
 */
package com.dortaren.ezypos_prod;

import android.app.Application;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CustomExceptionHandler";
    private Thread.UncaughtExceptionHandler exceptionHandler;
    private Application application;
    private AppCompatActivity activity;
    private boolean isActivity = false;

    public CustomExceptionHandler(Application application){
        this.isActivity = false;
        this.application = application;
        // The handler is captured at construction, so an instance must be built before it is
        // installed as the default; otherwise it would forward to itself.
        this.exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public CustomExceptionHandler(AppCompatActivity activity) {
        this.isActivity = true;
        this.activity = activity;
        this.exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "uncaughtException: " + e);
        exceptionHandler.uncaughtException(t, e);

    }
}
