/*
 * Fetches an e-menu order slip from a remote POS service and turns it into a table cart, either
 * off the UI thread with a loading dialog through requestComplete or synchronously through
 * getOrderCart. requestComplete starts a GETRequest task, which shows a non-cancelable dialog,
 * calls getOrderCart in the background, then dismisses the dialog and reports through
 * IEmenuOrderSlipCallback. getOrderCart stores the raw reply JSON through OrderJsonStore under a
 * source name and compiles the cart from it. A null cart, from a non-200 reply or a caught
 * exception, is reported as empty.
 */
package com.dortaren.ezypos_prod.request.waiter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.OrderJsonStore;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GETEmenuOrderSlip {
    private static final String TAG = "GETEmenuOrderSlip";
    /**
     * Both methods are called from onPostExecute, so they run on the main thread, and exactly one
     * of them fires per request.
     */
    public interface IEmenuOrderSlipCallback{
        void onEmenuOrderSlipComplete(MdlEmenuTableCart cart);
        void onEmenuOrderSlipEmpty();
    }

    /**
     * isPlaceOrder is inverted into the place_order value: true sends "0" and false sends "1", so
     * order "A1" with true executes with {"A1", "0", process_type}.
     */
    public void requestComplete(Context context, IEmenuOrderSlipCallback callback ,
                                String order_no,boolean isPlaceOrder,String process_type){
        GETRequest getRequest = new GETRequest(context,callback);
        getRequest.execute(order_no,isPlaceOrder?"0":"1", process_type);

    }
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlEmenuTableCart>> {
        private IEmenuOrderSlipCallback callback;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;
        /**
         * Held weakly so the task does not keep the context alive; get() can return null by the
         * time doInBackground runs, and that null is passed on to getOrderCart.
         */
        private WeakReference<Context> context;
        public GETRequest(Context context, IEmenuOrderSlipCallback callback) {
            this.context = new WeakReference<Context>(context);
            this.callback = callback;
            View view = LayoutInflater.from(context).inflate(R.layout.loading_anim, null);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the screen on while the request runs; onPostExecute clears the flag.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The dialog is shown only for an Activity that is neither finishing nor destroyed, so
            // non-Activity contexts get no loading dialog.
            if (context.get() instanceof Activity && !((Activity) context.get()).isFinishing() && !((Activity) context.get()).isDestroyed()) {
                dialog.show();
            }
        }
        @Override
        protected MdlResponseRequest<MdlEmenuTableCart> doInBackground(String... strings) {
            MdlEmenuTableCart cart =null;
            String order_no = strings[0];
            String is_print = strings[1];
            String process_type = strings[2];
            MdlResponseRequest<MdlEmenuTableCart> response = new MdlResponseRequest<>();
            try {
                // Every call from this task uses the source name "ui_place_order", so the JSON is
                // stored and the cart is tagged under that one name.
                cart =getOrderCart(context.get(),order_no,is_print,"ui_place_order", process_type);
                response.setObj(cart);
                // A null cart leaves the response without SUCCESS, and a caught exception leaves
                // obj null too, so onPostExecute reports empty.
                if(cart!=null)
                response.setResponse(EHttpResponse.SUCCESS);

            } catch (JSONException | IOException e) {
                Log.e(TAG, "doInBackground: "+e );
            }

            return response;
        }
        @Override
        protected void onPostExecute(MdlResponseRequest<MdlEmenuTableCart> response) {
            super.onPostExecute(response);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Any dismissal error is swallowed so the callback below still runs.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }catch (Exception e){}
            // When no cart comes back onEmenuOrderSlipEmpty is called instead.
            if(response.getObj()!=null)
                callback.onEmenuOrderSlipComplete(response.getObj());
            else
                callback.onEmenuOrderSlipEmpty();

        }
    }
    /**
     * Makes a blocking network call, so it must run off the main thread. order_no and process_type
     * are concatenated into the URL without encoding.
     */
    public static MdlEmenuTableCart getOrderCart(Context context,String order_no,String isPrint,String source_name, String process_type) throws IOException, JSONException {
        MdlEmenuTableCart tableCart = null;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15,TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url("https://pos-service.example/pos_api/api/EMenuExtractOrderSlip/"+order_no+"?place_order="+isPrint+"&process_type="+process_type)
                .get()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
        Log.d(TAG, "getOrderCart url: https://pos-service.example/pos_api/api/EMenuExtractOrderSlip/"+order_no+"?place_order="+isPrint+"&process_type="+process_type);
        Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
        Log.d(TAG, "getOrderCart: " + response.code());
        // Any code other than 200 returns null, while unparseable JSON throws JSONException to the
        // caller.
        if (response.code() == 200 && response.body()!=null) {
            String b = response.body().string();
            JSONObject responseObj = new JSONObject(b);
            Log.d(TAG, "getOrderCart: " + responseObj);

            // The raw JSON is saved before compiling, and setSaveJsonPath records source_name on
            // the cart as its saved location.
            OrderJsonStore.saveOrderJson(context,source_name,responseObj.toString());
            tableCart = OrderJsonStore.compileTableMenuCart(responseObj);
            tableCart.setSaveJsonPath(source_name);

        }
        return tableCart;
    }

}
