/*
 * Declares a no-argument callback with no result, used to signal that some work has completed.
 */
package com.zalvivan.util;

/**
 * Callback with a single method, run once an operation has finished.
 */
public interface CallBack {

    public void doSomeThing();
}
