/*
 * Looks up a loyalty member by the number typed at the till and either hands a customer model to
 * the caller or shows an alert explaining why it can't. requestComplete starts a GETRequest task.
 * The task shows a progress dialog that can't be cancelled and animates it from a helper thread.
 * It then runs searchMember, trying a second time when the first attempt ends in TIMEOUT. In
 * onPostExecute it dismisses the dialog and turns the response kind into either the callback or a
 * message. The "member_places_to_search" setting, read when the task is built, picks the endpoint
 * and how the reply is parsed: a JSON array of accounts by default and for "NSK", or a single JSON
 * object from the configured web API domain for "EZYSHARE".
 */
package com.dortaren.ezypos_prod.request;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.ICompleteGETMemberInfo;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.core.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GETCustomerInfoSuper7FromInput {

    private static final String TAG = "GETCustomerInfoSuper7Fr";

    public GETCustomerInfoSuper7FromInput(){}

    /**
     * Each call builds a fresh task with its own dialog. The four strings are read back by
     * position in doInBackground as strings[0] to strings[3], so their order here must match
     * searchMember's parameters.
     */
    public void requestComplete(String input_member_no, String user_server, String pass_server, String database_server, Context context, ICompleteGETMemberInfo callback){
        new GETRequest(context, callback).execute(input_member_no, user_server, pass_server, database_server);
    }

    @SuppressLint("StaticFieldLeak")
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlCustomerInfo>> {
        private Context context;
        private ICompleteGETMemberInfo callback;

        /**
         * This default is replaced in the constructor by the stored setting. Any value other than
         * "NSK" or "EZYSHARE" takes the default URL and the array-parsing branch.
         */
        private String MEMBER_PLACES = "SUPER_7";

        public GETRequest(Context context, ICompleteGETMemberInfo callback) {
            this.context = context;
            this.callback = callback;
            // The domain is read once, when the task is built, and is only used to form the URL
            // for the "EZYSHARE" source.
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");

            SharedPreferences toSp = EzyPosApplication.getSharedPreferencesServerConfig();
            Log.d(TAG, "GETRequest mp: " + MEMBER_PLACES);
            // If the preference is absent, "SUPER_7" is kept, which behaves like any other
            // unrecognised value.
            MEMBER_PLACES = toSp.getString("member_places_to_search", "SUPER_7");


            //inflate view
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = view.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            // The transparent window background means only the inflated layout is visible, not the
            // standard dialog frame.
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog can't be dismissed by the user. onPostExecute is the only place it is
            // closed, and that is also what stops the animation thread.
            dialog.setCancelable(false);

        }

        /**
         * These fields are declared after the constructor, but Java runs field initialisers before
         * the constructor body. So "dialog = null" happens first, and the dialog built in the
         * constructor is not overwritten.
         */
        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;
        private String webApiDomain;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(dialog != null){
                if(!dialog.isShowing())
                    dialog.show();
            }
        }

        /**
         * Shared between the animation thread and the posted UI updates. It counts 1 to 98, and on
         * reaching 99 it is reset to 0, so the bar restarts from empty.
         */
        private int status = 0;
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            new Thread(() -> {

                while (dialog != null && dialog.isShowing()) {
                    status += 1;
                    if (status == 99) {
                        status = 0;
                    }
                    // Update the progress bar
                    new Handler(Looper.getMainLooper()).post(() -> {
                        progressBar.setProgress(status);
                    });
                    //adjust thread sleep to adjust the animation speed
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace(); }
                }
            }).start();

        }

        @Override
        protected MdlResponseRequest<MdlCustomerInfo> doInBackground(String... strings) {
            // doInBackground runs off the main thread, and onProgressUpdate leads to view updates,
            // so it is posted to the main looper instead of being called directly.
            new Handler(Looper.getMainLooper()).post( () -> onProgressUpdate(0));

            MdlResponseRequest<MdlCustomerInfo> res = new MdlResponseRequest<>();
            // Only a TIMEOUT result triggers the second attempt. If that attempt also times out,
            // TIMEOUT is returned and shown as the api_timeout alert.
            res = searchMember(strings[0], strings[1], strings[2], strings[3]);
            // retry once on timeout
            if(res.getResponse() == EHttpResponse.TIMEOUT)
                res = searchMember(strings[0], strings[1], strings[2], strings[3]);
            return res;
        }

        MdlResponseRequest<MdlCustomerInfo> searchMember(String input_member_no, String user_server, String pass_server, String database_server){
            // NO_RESULT is the starting value, so any path below that sets nothing else reports
            // "member card does not exist".
            MdlResponseRequest<MdlCustomerInfo> res = new MdlResponseRequest<>();
            res.setResponse(EHttpResponse.NO_RESULT);

            try {
                String url = "http://loyalty-api.example/pos_api/api/PosSysMember/" + input_member_no;

                // The member number is appended to the path as typed, with no encoding.
                switch (MEMBER_PLACES){
                    case "NSK" :
                        url = "http://loyalty-api.example/pos_api/api/PosSysMemberNsk/" + input_member_no;
                        break;
                    case "EZYSHARE":
                        url = webApiDomain + "/api/PosSysMemberEzyShare/" + input_member_no;
                        break;
                    default: break;
                }

                Log.d(TAG, "loadInBackground: " + url);
                OkHttpClient client;
                // A new client is built for every attempt, with 8-second connect and read limits.
                // Hitting either limit surfaces as an exception handled in the catch below.
                client = new OkHttpClient().newBuilder()
                        .connectTimeout(8, TimeUnit.SECONDS)
                        .readTimeout(8, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(url)

                        .get()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
                // FirebasePerfOkHttpClient.execute runs the call synchronously on this background
                // thread while recording it for Firebase Performance Monitoring.
                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // Any status other than 200 becomes NO_RESULT with an empty message.
                if(okHttpResp.code() == 200){

                    // The "EZYSHARE" reply is one JSON object. A missing key makes getString or
                    // getInt throw JSONException, which ends as FAILED. For example, a null body
                    // parsed as "{}" fails on "cardno".
                    if(MEMBER_PLACES.equals("EZYSHARE")){
                        String strResponseBody = "{}";
                        if (okHttpResp.body() != null) strResponseBody = Objects.requireNonNull(okHttpResp.body()).string();
                        JSONObject obj = new JSONObject(strResponseBody);
                        MdlCustomerInfo customerInfo = new MdlCustomerInfo(obj.getString("cardno"), obj.getString("name"));
                        customerInfo.setPhone(obj.getString("contact"));
                        customerInfo.setEmail(obj.getString("email"));
                        customerInfo.setDob(obj.getString("dob"));
                        customerInfo.setMember_level(obj.getInt("agent_level"));
                        customerInfo.setMember_level_name(obj.getString("level_name"));
                        res.setResponse(EHttpResponse.SUCCESS);
                        res.setObj(customerInfo);

                    } else {

                        ResponseBody responseBody = okHttpResp.body();
                        if(responseBody != null){
                            // Only the first account in the array is used. An empty array becomes
                            // NO_RESULT with an empty message.
                            JSONArray arr = new JSONArray(responseBody.string());
                            Log.d(TAG, "searchMember: " + arr.toString(4));
                            if(arr.length() > 0) {
                                JSONObject member = arr.getJSONObject(0);
                                Log.d(TAG, "doInBackground: " + member.toString(4));
                                int cardno = member.getInt("acc_cardno");
                                // A card number of 0 becomes NO_RESULT with its own message.
                                // onPostExecute shows that message instead of the default text.
                                if(cardno == 0) {
                                    res.setMessage("Member account does not have member card");
                                    res.setResponse(EHttpResponse.NO_RESULT);
                                    res.setError(false);
                                }else {
                                    res.setError(false);
                                    res.setResponse(EHttpResponse.SUCCESS);
                                    boolean isExpired = false;
                                    try {
                                        // The 'T' between the date and time parts is replaced by a
                                        // space before parsing with
                                        // DATE_FORMAT_DATE_UNTIL_SECOND_SS. If parsing throws
                                        // ParseException, isExpired stays false, so an unparseable
                                        // expiry is accepted as valid.
                                        Date expiredDT = Constants.DATE_FORMAT_DATE_UNTIL_SECOND_SS.parse(member.getString("acc_expired").replace("T", " "));
                                        Log.d(TAG, "doInBackground: " + expiredDT);
                                        if (expiredDT != null) {
                                            // account stays valid for 6 months after the expiry date
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(expiredDT);
                                            cal.add(Calendar.MONTH, 6);
                                            expiredDT = cal.getTime();
                                            Log.d(TAG, "doInBackground: " + expiredDT);
                                            // "!after" counts a grace end equal to now as expired.
                                            // For example, an acc_expired five months in the past
                                            // is still accepted, while one seven months in the
                                            // past gives EXPIRED.
                                            isExpired = !expiredDT.after(new Date());
                                        }
                                    } catch (ParseException parseException) {
                                        Log.e(TAG, "doInBackground: " + parseException);
                                    }
                                    if (!isExpired) {
                                        // Only acc_status 1 is accepted. Any other value gives
                                        // SUSPEND. In the accepted branch, only the first name and
                                        // card number come from the reply. Phone, email and date
                                        // of birth are empty, and the level is fixed at "VIP"/2.
                                        if (member.getInt("acc_status") == 1) {
                                            res.setResponse(EHttpResponse.SUCCESS);
                                            String name = member.getString("acd_firstname");
                                            String memberNo = String.valueOf(member.getInt("acc_cardno"));
                                            MdlCustomerInfo mdl = new MdlCustomerInfo(memberNo, name);
                                            mdl.setPhone("");
                                            mdl.setEmail("");
                                            mdl.setDob("");
                                            mdl.setMember_level_name("VIP");
                                            mdl.setMember_level(2);
                                            res.setObj(mdl);
                                        } else {
                                            res.setResponse(EHttpResponse.SUSPEND);
                                        }
                                    } else {
                                        res.setResponse(EHttpResponse.EXPIRED);
                                    }
                                }
                            }else {
                                res.setMessage("");
                                res.setResponse(EHttpResponse.NO_RESULT);
                                res.setError(false);
                            }
                        }else{
                            res.setMessage("");
                            res.setResponse(EHttpResponse.NO_RESULT);
                            res.setError(false);
                        }
                    }

                }else{
                    res.setMessage("");
                    res.setResponse(EHttpResponse.NO_RESULT);
                    res.setError(false);
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                Log.e(TAG, "doInBackground IO_J: " + e);

                // With error=true, onPostExecute skips the response switch and shows the exception
                // text under the warning title.
                res.setError(true);
                res.setResponse(EHttpResponse.FAILED);
                res.setException(e);

                String err = "" + e;

                Log.e(TAG, "doInBackground: " + e.getMessage());
                if(err.toLowerCase().contains("NoRouteToHostException".toLowerCase())){
                    res.setError(false);
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                }else if(err.contains("timeout")){
                    res.setError(false);
                    res.setResponse(EHttpResponse.TIMEOUT);
                }else if(err.contains("java.net.SocketTimeoutException")){
                    res.setError(false);
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                }else if(err.contains("Software caused connection abort")){
                    res.setError(false);
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                }else if(err.contains("Unable to resolve host")){
                    res.setError(false);
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                }
            }

            return res;
        }


        @Override
        protected void onPostExecute(MdlResponseRequest<MdlCustomerInfo> mdlCustomerInfoMdlResponseRequest) {
            super.onPostExecute(mdlCustomerInfoMdlResponseRequest);
            if(dialog != null){
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            // The switch runs only when error is false. A response kind with no case here shows
            // nothing and doesn't call the callback.
            if(!mdlCustomerInfoMdlResponseRequest.isError()) {
                switch (mdlCustomerInfoMdlResponseRequest.getResponse()) {
                    case SUCCESS:
                        callback.onCompleteGETMemberInfo(mdlCustomerInfoMdlResponseRequest.getObj());
                        break;
                    case EXPIRED:
                        Utils.showAlert(context, context.getString(R.string.attention), context.getString(R.string.message_member_card_account_has_been_expired));
                        break;
                    case SUSPEND:
                        Utils.showAlert(context, context.getString(R.string.attention), context.getString(R.string.message_member_card_account_is_not_in_activate_status));
                        break;
                    case NOT_AUTHORIZED:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.message_no_authorization_to_the_server));
                        break;
                    case ERROR_CONNECTION:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_error));
                        break;
                    case TIMEOUT:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_timeout));
                        break;
                    case NO_RESULT:
                        // Both a null and an empty message fall back to the "member card does not
                        // exist" text. A non-empty message, such as the one set for a card number
                        // of 0, is shown as given.
                        if (mdlCustomerInfoMdlResponseRequest.getMessage() == null) {
                            Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.message_member_card_does_not_exist));
                        } else if (!mdlCustomerInfoMdlResponseRequest.getMessage().equals("")) {
                            Utils.showAlert(context, context.getString(R.string.lbl_alert), mdlCustomerInfoMdlResponseRequest.getMessage());
                        } else
                            Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.message_member_card_does_not_exist));
                        break;

                }
            }else   Utils.showAlert(context, context.getString(R.string.lbl_warning), "" + mdlCustomerInfoMdlResponseRequest.getException());
        }
    }

}
