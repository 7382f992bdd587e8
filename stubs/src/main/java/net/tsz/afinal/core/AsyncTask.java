/*
 * Stand-in for the afinal library's AsyncTask (not served by any registry): the app's tasks run on
 * the framework's android.os.AsyncTask.
 */
package net.tsz.afinal.core;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
