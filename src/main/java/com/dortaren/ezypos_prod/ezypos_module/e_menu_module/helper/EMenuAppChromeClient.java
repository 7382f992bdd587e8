/*
 * WebChromeClient for the e-menu WebView that treats the page's console output as a command
 * channel back to the native app. onConsoleMessage matches messages shaped like COMMAND(value) and
 * hands the value to the matching ICallbackEMenuAppChromeClient method. Plain scan__functions and
 * dismiss messages trigger the scan and dismiss callbacks. JavaScript alerts become native
 * AlertDialogs tied to a weakly held Context.
 */
package com.dortaren.ezypos_prod.ezypos_module.e_menu_module.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dortaren.ezypos_prod.R;

import java.lang.ref.WeakReference;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class EMenuAppChromeClient extends WebChromeClient {
    private static final String TAG = "EMenuAppChromeClient";
    private final ICallbackEMenuAppChromeClient callback;
    /**
     * Held weakly so this client never keeps a finished Activity from being garbage collected.
     */
    private final WeakReference<Context> contextRef;

    public EMenuAppChromeClient(Context context,ICallbackEMenuAppChromeClient callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
    }
    /**
     * Returns null once the Context has been collected, so callers must check before building UI
     * with it.
     */
    Context getContext() {
        if (contextRef.get() != null) {
            return contextRef.get();
        }
        return null;
    }
    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Log.d(TAG, "onReceivedTitle: " + title);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msg = consoleMessage.message();
        Log.d(TAG, "Message: " + msg);
        // Commands from the web page arrive as "COMMAND(value)"
        if (msg.contains("(") && msg.contains(")")){
            try {
                // The value is the text between the first "(" and the first ")", so
                // "PLACE_ORDER(A123)" gives "A123". If ")" comes before "(", substring throws and
                // the catch below only logs it.
                String val = msg.substring(msg.indexOf("(")+1,msg.indexOf(")"));
                // The prefixes never shadow each other: "REPRINT_PLACE_ORDER" does not start with
                // "PLACE_ORDER", and "VOID_CANCEL_PRODUCT" does not start with "VOID_PRODUCT".
                if (msg.startsWith("PLACE_ORDER")){
                    callback.onPlaceOrder(val);
                    return true;
                }else if (msg.startsWith("REPRINT_PLACE_ORDER")){
                    callback.onReprintPlaceOrder(val);
                    return true;
                }else if (msg.startsWith("BILLING")){
                    callback.onBillingOrder(val);
                    return true;
                }else if (msg.startsWith("SETTLE_BILL")){
                    callback.onSettleOrder(val);
                    return true;
                }else if (msg.startsWith("VOID_PRODUCT")){
                    callback.onVoidProduct(val);
                    return true;
                }else if (msg.startsWith("VOID_CANCEL_PRODUCT")){
                    callback.onVoidCancelProduct(val);
                }

            } catch (Exception e) {
                Log.e(TAG, "onConsoleMessage: " +  e);
            }
        }else if (msg.equals("scan__functions")){
            callback.onScanBarcodeQr();
        }else if (msg.contains("dismiss")){
            callback.onDismiss();
        }
        // A case-insensitive "Uncaught ReferenceError" together with "is not defined" clears the
        // WebViewCacheInterceptor cache, so later loads do not reuse the cached resources.
        if (msg.toLowerCase().contains("Uncaught ReferenceError".toLowerCase()) && msg.contains("is not defined")){
            WebViewCacheInterceptorInst.getInstance().clearCache();
        }
        // Messages not consumed by an early return true go to the default handler.
        return super.onConsoleMessage(consoleMessage);
    }



    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // With no live Context, the alert is confirmed at once so the page's script is not left
        // blocked waiting for it.
        if (getContext() == null ){
            result.confirm();
            return true;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder1.create();
        // Not cancellable, so the ok button is the only way to close it, and that button confirms
        // the JsResult the page is waiting on.
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Note");
        alertDialog.setIcon(R.drawable.logo);
        alertDialog.setMessage(message);
        alertDialog.setButton("ok", (dialog, which) -> result.confirm());
        alertDialog.show();
        return true;
    }
    /**
     * Implemented by the WebView host; each order method receives the text that was inside the
     * console message's parentheses.
     */
    public interface ICallbackEMenuAppChromeClient{
        void onPlaceOrder(String orderNo);
        void onReprintPlaceOrder(String orderNo);
        void onBillingOrder(String orderNo);
        void onSettleOrder(String orderNo);
        void onVoidProduct(String orderNo);
        void onVoidCancelProduct(String orderNo);
        void onDismiss();

        void onScanBarcodeQr();
    }
}
