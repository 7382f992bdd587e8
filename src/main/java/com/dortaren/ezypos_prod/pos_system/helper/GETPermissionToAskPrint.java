/*
 * Reads the PROMPT_PRINT_RECEIPT terminal access setting off the UI thread and reports it to a
 * callback. Each requestPrompt call starts a fresh GETRequest. Its constructor opens a
 * DownloadedDataSqlHelper, doInBackground queries the setting through it, and onPostExecute closes
 * the helper before handing the boolean to the callback on the main thread.
 */
package com.dortaren.ezypos_prod.pos_system.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.TerminalAccessControl_Constant;

public class GETPermissionToAskPrint {

  private static final String TAG = "GETPermissionToAskPrint";

  public void requestPrompt(Context context, IPermissionToAskPrintCallback callback) {
    new GETRequest(context, callback).execute();
  }

  public interface IPermissionToAskPrintCallback {
    void onPermissionToAskPrintCallback(boolean isShowPrompt);
  }

  class GETRequest extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    private IPermissionToAskPrintCallback callback;
    private DownloadedDataSqlHelper dataSqlHelper;

    public GETRequest(Context context, IPermissionToAskPrintCallback callback) {
      this.context = context;
      this.callback = callback;
      dataSqlHelper = new DownloadedDataSqlHelper(context);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
      return TerminalAccessControl_Constant.isAllowTerminalAccessControl(dataSqlHelper, TerminalAccessControl_Constant.ETerminalSetting.PROMPT_PRINT_RECEIPT);
    }

    @Override
    protected void onPostExecute(Boolean response) {
      super.onPostExecute(response);
      // The database is closed before the callback runs, so the callback cannot reuse this task's
      // helper.
      dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
      callback.onPermissionToAskPrintCallback(response);
    }
  }

}
