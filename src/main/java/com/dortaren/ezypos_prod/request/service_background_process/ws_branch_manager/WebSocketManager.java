/*
 * Keeps a terminal's WebSocket session with a branch notification server and turns incoming
 * messages into order events. The constructor reads the current cashier's outlet and terminal from
 * the local database, registers a socket id over HTTP, and then builds the client and connects it
 * to the given URL. On open it sends a connect frame with that id. Text frames are parsed as JSON
 * and dispatched by their function_ field to the place-order, reprint and void callbacks. Replies
 * to check() and pong frames count as ping feedback. Close and error report onStopSocket unless
 * closeReplacedWebSocket has marked this manager as replaced.
 */
package com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketManager {
    public static final String TAG = "WebSocketManager";
    public static final String TAG_REQUEST = "WebSocketManagerReq";
    /**
     * Socket id from setSocketId, sent in the connect frame and as both id and userId by check().
     */
    String id;
    private AtomicBoolean isBeingUse = new AtomicBoolean(false);
    /**
     * Wall-clock milliseconds of the last pong, written on the socket thread and volatile so other
     * threads read the latest value.
     */
    private volatile long lastPongTime = System.currentTimeMillis();
    private WebSocketClient webSocketClient;
    private IReceiveWebSocketManager callback;
    int closeConnection = 0;
    /**
     * Terminal list from the last re_print_place_order or place_order message; null when that
     * message had no usable list_terminal.
     */
    JSONArray arrTerminal = null;
    /**
     * The send paths consult isConnected(), which reads the client's ready state rather than this
     * field.
     */
    private boolean isConnected = false;
    /**
     * Guards the recursion in setSocketId so that a failed registration is retried exactly once.
     */
    private boolean retryingSocketId = false;
    /**
     * Volatile because it is set on the caller's thread and read in onClose and onError on the
     * socket thread.
     */
    private volatile boolean isReplaced = false;

    public WebSocketManager(Context context, String serverUrl, IReceiveWebSocketManager callback) {
        this.callback = callback;
        isConnected = false;

        try {
            // The helper's database is closed right after the cashier is read, before any network
            // work starts.
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            dataSqlHelper.closeDatabase(dataSqlHelper, "WebSocketManager: onOpen");
            // Blocking HTTP registration that can take up to the 20-second timeouts. The socket is
            // opened with whatever id comes back, including an empty string.
            setId(setSocketId(cashierInfo.getOutletId(), cashierInfo.getTerminal()));

            webSocketClient = new WebSocketClient(new URI(serverUrl)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                    editor.putBoolean(TAG_REQUEST, false);
                    if (editor.commit()) editor.apply();
                    Log.d("BranchManagerService", "onOpen: " + serverUrl);
                    JSONObject object2 = new JSONObject();
                    try {
                        object2.put("id", getId());
                        object2.put("type", "connect");
                        object2.put("project", "ezypos");
                        JSONObject object1 = new JSONObject();
                        object1.put("function_", "");
                        object1.put("table_code", "");
                        object2.put("text", object1);
                        object2.put("to", "");
                        // onConnected runs while the frame is still being built, so it fires
                        // before the connect frame is sent.
                        if (callback != null)
                            callback.onConnected();
                    } catch (JSONException e) {
                        object2 = null;
                    }
                    if (object2!= null) {
                        String msg = object2.toString();
                        Log.d("BranchManagerService", "onOpen: " + msg);
                        webSocketClient.send(msg);
                    }
                }

                @Override
                public void onMessage(String s) {
                    // Each text frame that parses as a JSON object goes to onNewReceiveJson first.
                    // Non-JSON text is only logged here and is then handled by the block below.
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        callback.onNewReceiveJson(jsonObject);
                    } catch (Exception e) {
                        Log.e(TAG, "onMessage: " + e);
                    }
                    try {
                        Log.d("BranchManagerService", "onMessage raw: " + s);
                        // The plain string "logout" ends the session through onCloseSocket and
                        // skips all JSON handling.
                        if (s.equals("logout")) {
                            callback.onCloseSocket();
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(s);
                        Log.d("BranchManagerService", "onMessage: " + jsonObject.toString(4));
                        // With table_code present, re_print_place_order and place_order also need
                        // order_no, because getString throws on a missing key. The outer catch
                        // then ends handling, including the onlineUser check.
                        if (jsonObject.has("function_")) {
                            final String method = jsonObject.getString("function_");
                            switch (method) {
                                case "re_print_place_order":
                                    if (jsonObject.has("table_code"))
                                        callback.onReprintOrderSlip(jsonObject.getString("table_code"), jsonObject.getString("order_no"));
                                    // list_terminal is replaced on every reprint or place-order
                                    // message, so a message without one clears the earlier list.
                                    if (jsonObject.has("list_terminal")) {
                                        try {
                                            arrTerminal = jsonObject.getJSONArray("list_terminal");
                                        } catch (Exception e) {
                                            arrTerminal = null;
                                        }
                                    } else
                                        arrTerminal = null;
                                    break;
                                case "place_order_mgt":
                                    try {
                                        // place_order_mgt needs all three fields. If one is
                                        // missing, the callback is skipped, the exception is
                                        // swallowed, and processing goes on to the onlineUser
                                        // check.
                                        callback.onPlaceOrderFromMgt(jsonObject.getString("table_code"), jsonObject.getString("order_no")
                                                , jsonObject.getString("ip_printer"));
                                    } catch (Exception e) {

                                    }
                                    break;
                                // Without table_code the order is still reported, with empty table
                                // and order strings.
                                case "place_order":
                                    if (jsonObject.has("table_code"))
                                        callback.onPlaceOrder(jsonObject.getString("table_code"), jsonObject.getString("order_no"));
                                    else
                                        callback.onPlaceOrder("", "");
                                    if (jsonObject.has("list_terminal")) {
                                        try {
                                            arrTerminal = jsonObject.getJSONArray("list_terminal");
                                        } catch (Exception e) {
                                            arrTerminal = null;
                                        }
                                    } else
                                        arrTerminal = null;
                                    break;
                                case "void":
                                    // A void without order_no is ignored; a missing table_code
                                    // becomes an empty string.
                                    if (jsonObject.has("order_no")) {
                                        final String tableNo = jsonObject.has("table_code") ? jsonObject.getString("table_code") : "";
                                        callback.onVoidOrder(tableNo, jsonObject.getString("order_no"));
                                    }
                                    break;
                                default:
                                    Log.d("BranchManagerService", "onMessage: test");
                                    break;
                            }
                        }
                        // Any onlineUser message counts as ping feedback, and status "offline"
                        // also stops the socket. A missing status throws into the catch after the
                        // feedback has been reported.
                        if (jsonObject.has("type") && jsonObject.getString("type").equals("onlineUser")) {
                            callback.onFeedbackPing();
                            Log.d("BranchManagerService", "onMessage: ping feedback");
                            if (jsonObject.getString("status").equals("offline"))
                                callback.onStopSocket();
                        }

                    } catch (Exception e) {
                        Log.e("BranchManagerService", "onMessage: " + e);
                    }
                }

                @Override
                public void onWebsocketPing(WebSocket conn, Framedata f) {
                    super.onWebsocketPing(conn, f);

                }

                @Override
                public void onWebsocketPong(WebSocket conn, Framedata f) {
                    // Pongs answer sendPing; the time is stored before the callback runs.
                    lastPongTime = System.currentTimeMillis();

                    callback.onFeedbackPing();
                    super.onWebsocketPong(conn, f);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d("BranchManagerService", "onClose: " + reason);
                    // A replaced manager stays silent on close, so the service's state follows the
                    // new manager.
                    if (!isReplaced) callback.onStopSocket();
                }

                @Override
                public void onError(Exception e) {
                    isBeingUse.set(true);
                    isConnected = false;
                    // An error reports an empty terminal array before stopping, the same signal
                    // the constructor's catch sends.
                    JSONArray arr = new JSONArray();
                    callback.onReceiveJson(arr);
                    Log.e("BranchManagerService", "onError: " + e);
                    if (!isReplaced) callback.onStopSocket();
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    // Binary frames are copied out of the buffer and not passed to the callback.
                    byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    // Now data contains the received binary data
                }
            };
            Log.d("BranchManagerService", "WebSocketManager: connecting " + serverUrl);
            webSocketClient.connect();
        } catch (Exception e) {
            JSONArray arr = new JSONArray();
            callback.onReceiveJson(arr);
            Log.e("BranchManagerService", "WebSocketManager: " + e);
            callback.onStopSocket();
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public JSONArray getArrTerminal() {
        return arrTerminal;
    }

    public void setArrTerminal(JSONArray arr) {
        arrTerminal = arr;
    }

    public WebSocketClient getWebSocket() {
        return webSocketClient;
    }

    public void sendBinaryData(byte[] data) {
        // Binary data is sent only while isConnected() holds; otherwise it is dropped without a
        // log.
        if (webSocketClient != null && isConnected()) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            webSocketClient.send(buffer);
        }
    }

    public void send(String str) {
        if (webSocketClient != null) {
            // Text is sent only while connected; otherwise the reason is logged and the string is
            // dropped.
            if (isConnected()) {
                webSocketClient.send(str);
                Log.d("BranchManagerService", "send: Sending Data: " + str);
            } else {
                Log.d("BranchManagerService", "send: not connect");
            }
        } else
            Log.d(TAG, "send: null");
    }

    public void sendPing() {
        if (webSocketClient != null) {
            webSocketClient.sendPing();
        }
    }

    public boolean isConnected() {
        if (webSocketClient != null) {
            // NOT_YET_CONNECTED, CLOSING and CLOSED give false; every other state, OPEN included,
            // gives true.
            if (webSocketClient.getReadyState() == ReadyState.NOT_YET_CONNECTED)
                return false;
            else if (webSocketClient.getReadyState() == ReadyState.CLOSING)
                return false;
            else if (webSocketClient.getReadyState() == ReadyState.CLOSED)
                return false;
            else if (webSocketClient.isOpen())
                return true;
            else
                return true;
        }
        return false;
    }

    public boolean check() {
        if (webSocketClient == null) {
            Log.d(TAG, "check: null");
            return false;
        } else {
            try {
                // A true result only means the onlineUser request was handed to the client; the
                // reply arrives later in onMessage. A send on a socket that is not open throws,
                // and the catch turns that into false.
                JSONObject object = new JSONObject();
                object.put("id", getId());
                object.put("project", "ezypos");
                object.put("type", "onlineUser");
                object.put("userId", getId());
                webSocketClient.send(object.toString());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public void closeWebSocket() {
        if (webSocketClient != null) {
            // The close completes on the socket thread; onClose then reports onStopSocket unless
            // the manager was replaced.
            webSocketClient.close();
        }
    }

    /**
     * Closes the socket of a manager that a new one replaces. Its close is not reported, so the
     * service goes on with the new manager.
     */
    public void closeReplacedWebSocket() {
        // The flag is set before closing so that onClose, and any onError, already sees it.
        isReplaced = true;
        closeWebSocket();
    }

    /**
     * On HTTP 200 this returns outlet-terminal-timestamp. On any other code it retries once and
     * returns that attempt's result, or an empty string if the retry also fails. An I/O
     * error also gives an empty string, and a JSON failure gives the id without the timestamp.
     */
    public String setSocketId(String OutletId, String terminal) {
        // Each call, including the retry, stamps a fresh time, so a retried registration sends a
        // different socket_id.
        String d_ = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS_FOR_ID.format(new Date());
        String id = OutletId + "-" + terminal + "-" + d_;
        JSONObject object = new JSONObject();
        try {
            object.put("outlet", OutletId);
            object.put("terminal", terminal);
            object.put("socket_id", id);
        } catch (Exception e) {
            object = null;
        }
        if (object == null) {
            return OutletId + "-" + terminal;
        }
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, object.toString());
        Request request = new Request.Builder()
                .url("https://socket-api.example/pos_socket_api/api/ManageSocket")
                .method("POST", body)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
        try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            if (response.code() == 200) {
                return id;
            } else if (!retryingSocketId) {
                retryingSocketId = true;
                try {
                    return setSocketId(OutletId, terminal);
                } finally {
                    retryingSocketId = false;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "setSocketId: " + e);
        }
        return "";
    }

    public interface IReceiveWebSocketManager {
        void onNewReceiveJson(JSONObject oe);

        void onReceiveJson(JSONArray array);

        void onStopSocket();

        void onConnected();

        void onFeedbackPing();

        void onPlaceOrder(String TableCode, String OrderNo);

        void onPlaceOrderFromMgt(String TableCode, String OrderNo, String printerIp);

        void onReprintOrderSlip(String TableCode, String OrderNo);

        void onVoidOrder(String TableCode, String OrderNo);

        void onCloseSocket();
    }
}
