/*
 * Restarts the branch manager's web socket after the device boots or the app is updated. When
 * either system broadcast arrives and BranchManagerService is already running, it sends the
 * service a RECONNECT_WEB_SOCKET command as a JSON string extra on the service's client broadcast
 * action. If the service is not running, no broadcast is sent.
 */
package com.dortaren.ezypos_prod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManagerService;

import org.json.JSONObject;

public class BranchManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())||Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) { //Boot completed or app updated
            Log.d("WebSocketManager", "onReceive: restart service on broadcast receiver");
            // Uses the application context, not the receiver's own context parameter, and a null
            // application context skips the reconnect entirely.
            if(EzyPosApplication.getContext() != null
                    && Utils.isServiceRunning(EzyPosApplication.getContext(), BranchManagerService.class)) {
                Intent serviceBroadcast = new Intent("com.dortaren.ezypos.BranchManagerService.CLIENT");
                JSONObject obj = new JSONObject();
                try {
                    obj.put("command", "RECONNECT_WEB_SOCKET");
                    obj.put("id", "");

                } catch (Exception e) {
                    // If building the JSON fails, the object is set to null so the check below
                    // sends nothing rather than a partial command.
                    obj = null;
                }
                if(obj!=null) {
                    serviceBroadcast.putExtra("com.dortaren.ezypos.BranchManagerService.CLIENT_DATA", obj.toString());
                    EzyPosApplication.getContext().sendBroadcast(serviceBroadcast);
                }
            }
        }
    }
}
