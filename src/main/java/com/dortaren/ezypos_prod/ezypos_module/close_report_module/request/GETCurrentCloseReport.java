/*
 * Sets up a close report request keyed by a user id, using the same dialog-and-callback pattern as
 * the closing-number request. The constructor builds a non-cancelable loading dialog, and
 * onPreExecute shows it. doInBackground returns a newly constructed MdlResponseRequest without
 * contacting a server. onPostExecute dismisses the dialog and routes the result to the callback or
 * an alert, based on the response's error flag and status.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.helper.IPOSTCloseReport;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

public class GETCurrentCloseReport {
    private static final String TAG = "GETCurrentCloseReport";

    public void requestComplete(Context context, IPOSTCloseReport callback,
                                String userID) {
        // The user id is passed as the task's single varargs argument.
        new GETRequest(context, callback).execute(userID);
    }

    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlDataCloseReport>> {
        private Context context;
        private IPOSTCloseReport callback;
        String webApiDomain;
        private int status = 0;

        String serverIP = "";
        String URL_SAVE = "";
        String userServer = "";
        String passServer = "";
        String dbServer = "";

        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;
        private DownloadedDataSqlHelper dataSqlHelper;

        public GETRequest(Context context, IPOSTCloseReport callback) {
            this.context = context;
            this.callback = callback;
            // The domain is read once at construction, under the same preference key as the
            // closing-number request.
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            dataSqlHelper = new DownloadedDataSqlHelper(context);

            EzyPosApplication.getSharedPreferencesServerConfig();
            URL_SAVE = "";
            userServer = "";
            passServer = "";
            dbServer = "";
            if (userServer.equals("")) {
                serverIP = "";
            } else {
                serverIP = "";
            }

            View progressBarView = LayoutInflater.from(context)
                    .inflate(R.layout.loading_indeterminate_progress_bar, null);
            TextView tvMessage = progressBarView.findViewById(R.id.tv_message);
            tvMessage.setText("Extract data...");

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(progressBarView);
            dialogBuilder.setCancelable(false);
            // The dialog is built in the constructor and is non-cancelable, so it exists before
            // onPreExecute and the user cannot dismiss it before onPostExecute.
            dialog = dialogBuilder.create();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A failed show nulls the dialog so onPostExecute skips dismissing it.
            try {
                if (dialog != null) {
                    if (!dialog.isShowing())
                        dialog.show();
                }
            } catch (Exception ex) {
                dialog = null;
            }
        }
        @Override
        protected MdlResponseRequest<MdlDataCloseReport> doInBackground(String... strings) {
            // The returned object carries only what MdlResponseRequest's constructor sets, so the
            // branch taken in onPostExecute depends on those defaults.
            MdlResponseRequest<MdlDataCloseReport> res = new MdlResponseRequest<>();
            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlDataCloseReport> mdlDataCloseReportMdlResponseRequest) {
            super.onPostExecute(mdlDataCloseReportMdlResponseRequest);
            // The dialog is dismissed first, so any alert that follows is not hidden behind it.
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }

            // When the error flag is clear, the status picks the outcome; a status outside the
            // five listed cases shows nothing and leaves the callback uncalled.
            if (!mdlDataCloseReportMdlResponseRequest.isError()) {
                switch (mdlDataCloseReportMdlResponseRequest.getResponse()) {
                    case SUCCESS:
                        // This runs on the UI thread, so the callback can touch views.
                        callback.onCloseReport(mdlDataCloseReportMdlResponseRequest.getObj());
                        break;
                    case NO_RESULT:
                        // NO_RESULT uses the attention title, while the other failure cases use
                        // the alert title.
                        Utils.showAlert(context, context.getString(R.string.attention),
                                context.getString(R.string.message_there_is_no_closing_report_that_been_sent));
                        break;
                    case NOT_AUTHORIZED:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                context.getString(R.string.message_no_authorization_to_the_server));
                        break;
                    case ERROR_CONNECTION:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                context.getString(R.string.api_error));
                        break;
                    case TIMEOUT:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                context.getString(R.string.api_timeout));
                        break;
                }
            } else {
                // With the error flag set, the exception's text is shown; a null exception
                // concatenates to the word null.
                Utils.showAlert(context, context.getString(R.string.lbl_error),
                        mdlDataCloseReportMdlResponseRequest.getException() + "");
            }
        }
    }
}
