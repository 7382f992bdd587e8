/*
 * Bridges a web page to native code: console messages shaped like commands are parsed in
 * onConsoleMessage and forwarded to the callback given at construction, while JavaScript alerts
 * are shown as native dialogs. The activity serves only as the dialog's context.
 */
package com.dortaren.ezypos_prod.ezypos_module.branch_manager_module.helper;

import android.app.AlertDialog;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.branch_manager_module.BranchManagerWebActivity;

public class BranchManagerWebAppChromeClient extends WebChromeClient {
    private static final String TAG = "BranchManagerWebAppChro";

    /**
     * Each method receives the text found between the parentheses of a console command.
     */
    public interface IBranchManagerWebAppChromeClientCallback{
        void onVoidProduct(String value);
        void onPlaceOrder(String value);
        void onPrintTable(String value);
    }

    private BranchManagerWebActivity activity;
    private IBranchManagerWebAppChromeClientCallback callback;

    public BranchManagerWebAppChromeClient(BranchManagerWebActivity activity, IBranchManagerWebAppChromeClientCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Log.d(TAG, "onReceivedTitle: " + title);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        Log.d(TAG, "onConsoleMessage: " + message);

        // Messages shaped like "PLACE_ORDER(12)" are read as commands; the text between the first
        // "(" and the first ")" after it is passed on, so "PLACE_ORDER(12)" gives "12" and "PLACE_ORDER()"
        // gives an empty string.
        if(message.contains("(") && message.indexOf(")", message.indexOf("(")) >= 0){
            String val = message.substring(message.indexOf("(")+1, message.indexOf(")", message.indexOf("(")));
            // Prefixes are matched with startsWith, so any message beginning with a command name
            // counts; other messages that contain parentheses fall through to the default
            // handling.
            if(message.startsWith("PLACE_ORDER")){
                callback.onPlaceOrder(val);
                // Returning true marks the console message as handled.
                return true;
            }else if(message.startsWith("PRINT_TABLE")){
                callback.onPrintTable(val);
                return true;
            }
        }

        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alertDialog3 = builder.create();
        // With cancelling disabled, the ok button is the only way to dismiss the dialog, and it
        // confirms the JsResult; until then the page's alert() call stays unresolved.
        alertDialog3.setCancelable(false);
        alertDialog3.setTitle("Note");
        alertDialog3.setIcon(R.drawable.logo);
        alertDialog3.setMessage(message);
        alertDialog3.setButton(AlertDialog.BUTTON_POSITIVE, "ok",
                (dialog, which) -> result.confirm());

        alertDialog3.show();

        // Returning true tells the WebView that this client is handling the alert, so its own
        // default dialog is not shown.
        return true;
    }
}
