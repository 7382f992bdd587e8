/*
 * Looks up a member's customer details by card number through the jTDS JDBC driver while a looping
 * progress bar runs in a non-cancelable dialog. requestComplete passes the card number and three
 * connection strings to a new GETRequest. The constructor builds the dialog and onPreExecute shows
 * it. doInBackground posts a progress update to the main thread, which starts the bar animation,
 * and then attempts the query. A matching row becomes an MdlCustomerInfo with a numeric price
 * level derived from its agent level code. onPostExecute dismisses the dialog and either passes
 * the customer to the ICompleteGETMemberInfo callback or shows an alert. Driver-loading and SQL
 * failures are classified by their message text into NOT_AUTHORIZED or FAILED.
 */
package com.dortaren.ezypos_prod.request;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.ICompleteGETMemberInfo;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.tsz.afinal.core.AsyncTask;

public class GETCustomerInfoEzyShareFromInput {
    private static final String TAG = "GETCustomerInfoEzyShare";

    public GETCustomerInfoEzyShareFromInput(){
    }

    /**
     * Arguments go to execute in the order doInBackground unpacks them: the card number first,
     * then userPcAuth, passPcAuth and dnsPcAuth.
     */
    public void requestComplete(String cardNo, String userPcAuth, String passPcAuth, String dnsPcAuth, Context context, ICompleteGETMemberInfo callback) {
        new GETRequest(context, callback).execute(cardNo, userPcAuth, passPcAuth, dnsPcAuth);
    }

    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlCustomerInfo>> {

        /**
         * Written by the animation thread and read by the runnables it posts to the main thread;
         * it holds the bar position, from 0 to 98.
         */
        private int status = 0;

        private Context context;
        private ICompleteGETMemberInfo callback;

        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;

        public GETRequest(Context context, ICompleteGETMemberInfo callback) {
            this.context = context;
            this.callback = callback;

            // The constructor inflates a view and creates a dialog, so the task must be
            // constructed on the main thread.
            View view = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);

            this.progressBar = view.findViewById(R.id.progress);

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            // The transparent window background shows only the inflated layout, without the
            // default dialog background.
            if(dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(dialog != null && !dialog.isShowing()) dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Each call starts a new thread that advances status by one every 16 ms and posts each
            // value to the main thread, so one sweep from 0 to 98 takes about 1.6 seconds.
            new Thread(() -> {
                // status is reset to 0 at 99, so it never reaches 100; the loop ends when the
                // request finishes.
                while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {

                    status += 1;
                    if (status == 99)
                        status = 0;

                    new Handler(Looper.getMainLooper()).post(() -> {
                        progressBar.setProgress(status);
                    });
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        protected MdlResponseRequest<MdlCustomerInfo> doInBackground(String... strings) {
            // Posted to the main looper so the animation thread is started from the main thread
            // instead of from this worker; it is posted once per task.
            new Handler(Looper.getMainLooper()).post(() -> {
                onProgressUpdate(0);
            });

            MdlResponseRequest<MdlCustomerInfo> res = new MdlResponseRequest<>();
            // The positions match the execute call in requestComplete. Fewer than four arguments
            // would throw ArrayIndexOutOfBoundsException here, outside the try block.
            String cardNo = strings[0], userPcAuth = strings[1], passPcAuth = strings[2] , dnsPcAuth = strings[3];





            try {

                // Loads the jTDS driver class so that JDBC can find it. If the library is absent,
                // this throws ClassNotFoundException, which the catch handles as FAILED.
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                // No connection is opened, so the member lookup below never runs
                Connection connection = null;
                if(connection != null) {
                    // The query takes the card number as a parameter. ISNULL gives a member with
                    // no agent row the level code D02 and the level name MEMBER.
                    PreparedStatement statement = connection.prepareStatement("select cardno, First_Name as 'Name', Email, Contact_No, a.DOB, ISNULL(b.AgentLevel, 'D02') as 'AgentLevel', ISNULL(c.LevelName, 'MEMBER') as 'LevelName' from MF_CRM_Members a left join ERP_Agent b " +
                            "on a.cardno = b.AgentCode left join ERP_Agentlvl c on b.AgentLevel = c.LevelCode where a.cardno = ?;");
                    statement.setString(1, cardNo);
                    ResultSet rs = statement.executeQuery();
                    if (rs.next()) {
                        // The customer's identifier is the card number as passed in, not the
                        // cardno column.
                        MdlCustomerInfo mdlCustomerInfo = new MdlCustomerInfo(strings[0], rs.getString("Name"));
                        mdlCustomerInfo.setPhone(rs.getString("Contact_No"));
                        mdlCustomerInfo.setEmail(rs.getString("Email"));
                        mdlCustomerInfo.setDob(rs.getString("DOB"));

                        int levelPrice = 1;
                        String strLevelPrice = rs.getString("AgentLevel");

                        // Maps D01 through D05 to price levels 1 to 5 and HQ to 6. An unlisted
                        // code keeps the default of 1, and a member without an agent row gets D02
                        // and so level 2.
                        switch (strLevelPrice){
                            case "D01": levelPrice = 1; break;
                            case "D02": levelPrice = 2; break;
                            case "D03": levelPrice = 3; break;
                            case "D04": levelPrice = 4; break;
                            case "D05": levelPrice = 5; break;
                            case "HQ": levelPrice = 6; break;
                        }

                        mdlCustomerInfo.setMember_level(levelPrice);
                        mdlCustomerInfo.setMember_level_name(rs.getString("LevelName"));
                        res.setObj(mdlCustomerInfo);
                        res.setError(false);
                        res.setResponse(EHttpResponse.SUCCESS);
                    } else {
                        // An empty message tells onPostExecute to show the card-does-not-exist
                        // text instead.
                        res.setMessage("");
                        res.setResponse(EHttpResponse.NO_RESULT);
                        res.setError(false);
                    }
                }

            }catch (ClassNotFoundException | SQLException io) {
                Log.e(TAG, "doInBackground io: " + io);
                String response = "" + io;
                // A login failure reported by the server maps to NOT_AUTHORIZED, and any other
                // driver or SQL error maps to FAILED. In both cases the exception text becomes the
                // message shown in the alert.
                if (response.contains("The login failed")) {
                    res.setResponse(EHttpResponse.NOT_AUTHORIZED);
                } else {
                    res.setResponse(EHttpResponse.FAILED);
                }
                res.setMessage("" + io);
            }
            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlCustomerInfo> res) {
            super.onPostExecute(res);
            if(dialog != null && dialog.isShowing()) dialog.dismiss();
            if(!res.isError()) {
                // A non-success outcome shows res.getMessage() when it is non-empty and the
                // card-does-not-exist text otherwise, so NO_RESULT and the caught errors lead to
                // different alerts.
                if(res.getResponse() == EHttpResponse.SUCCESS){
                    callback.onCompleteGETMemberInfo(res.getObj());
                }else{
                    if(!res.getMessage().equals("")){
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), res.getMessage());
                    }else{
                        Utils.showAlert(context,  context.getString(R.string.lbl_alert), context.getString(R.string.message_member_card_does_not_exist));
                    }
                }
            }else{
                Utils.showAlert(context, context.getString(R.string.lbl_warning), "" + res.exception);
            }
        }
    }

}
