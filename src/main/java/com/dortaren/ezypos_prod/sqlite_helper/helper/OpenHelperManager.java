package com.dortaren.ezypos_prod.sqlite_helper.helper;

import android.util.Log;

import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

/**
 * Keeps a process-wide count of open database users and closes the helper when the count drops to
 * zero.
 */
public class OpenHelperManager
{

    private static final String TAG = "OpenHelperManager";
	// number of instances of our database that we currently have
	private static int instanceCount = 0;
	// whether the helper was closed by the last release
	private static boolean isClosed = false;

	// release the helper by decrementing our usage.
	public static synchronized void releaseHelper(DownloadedDataSqlHelper dataSqlHelper, String useLog) {

		// The count is decremented before the check. Every release must therefore pair with one
		// earlier requiredConnection call.
		Log.i(TAG, String.format("releasing helper, instance count = %s ~ %s", --instanceCount, useLog));
		if (instanceCount <= 0) {
			if (dataSqlHelper != null) {
				Log.i(TAG, String.format("zero instances, closing helper %s", dataSqlHelper));
				// With a null helper the count still drops, but nothing is closed and isClosed
				// stays unchanged.
				dataSqlHelper.close();
				isClosed = true;
			}
			if (instanceCount < 0) {
				Log.e(TAG, String.format("too many calls to release helper, instance count = %s ~ %s", instanceCount, useLog));
			}
		}
	}

	/**
	 * Resets isClosed, so a helper closed by an earlier release is reported as open again once a
	 * new user registers.
	 */
	public static synchronized void requiredConnection(String useLog){
		isClosed = false;
		instanceCount++;
		Log.d(TAG,"requiredConnection (current instance): " + instanceCount + " ~> " + useLog);
	}

	/**
	 * Not synchronized, so a caller may read a value that is being changed by another thread.
	 */
	public static boolean isClosed() {
		return isClosed;
	}
}
