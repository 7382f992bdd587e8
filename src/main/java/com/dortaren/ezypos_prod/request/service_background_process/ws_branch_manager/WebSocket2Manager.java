/*
 * Connects a terminal to a notification WebSocket as a sender of printer-management messages. The
 * constructor first registers a socket id with a blocking HTTP POST in setSocketId. Only when that
 * yields a non-empty id does it build the client and start connecting; otherwise it reports
 * onErrorConnection and leaves the client null. Socket events run on the client's own thread and
 * go to the callback held in an AtomicReference. Once the socket is open, sendMessage wraps each
 * payload in an envelope that carries this id and is addressed to ID_PRINTER_MANAGEMENT.
 */
package com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.helper.Constants;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocket2Manager {
    public static final String TAG = "WebSocketManager";
    public static final String TAG_REQUEST = "WebSocketManagerReq";
    private String id;
    /**
     * Set once in the constructor and read by the event handlers on the socket thread; the atomic
     * reference makes the stored callback visible to that thread.
     */
    private AtomicReference<IWebSocket2Manager> callback = new AtomicReference<>();
    private WebSocketClient webSocketClient;
    public static final String ID_PRINTER_MANAGEMENT = "printer_manager_ezypos";

    public WebSocket2Manager(String OutletId, String terminal, IWebSocket2Manager callback) {
        this.callback.set(callback);
        // Registration runs before any socket exists and blocks for up to the 20-second connect,
        // write and read timeouts, so the constructor must not run on Android's main thread.
        setId(setSocketId(OutletId, terminal));

        // An empty id means registration got a non-200 answer or an I/O error. The null client
        // then makes sendPing and sendMessage do nothing.
        if (getId().length() == 0) {
            webSocketClient = null;
            getCallback().onErrorConnection();
            return;
        }
        String url = "wss://notify.example:7892/Notification";

        try {
            webSocketClient = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    // The connect frame announces this id to the server, with an empty target and
                    // an empty function_ in its text.
                    JSONObject object2 = new JSONObject();
                    try {
                        object2.put("id", getId());
                        object2.put("type", "connect");
                        object2.put("project", "ezypos");
                        JSONObject object1 = new JSONObject();
                        object1.put("function_", "");
                        object2.put("text", object1);
                        object2.put("to", "");
                    } catch (Exception e) {
                        object2 = null;
                    }
                    // If building the frame fails, the socket is reported as stopped and nothing
                    // is sent.
                    if (object2 == null) {
                        getCallback().onStopSocket();
                        return;
                    }
                    try {
                        Log.d("BranchManagerService", "onOpen: " + url + "\n" + object2.toString(4));

                        // onConnected fires only after the connect frame has been handed to send;
                        // an exception from either call is swallowed.
                        send(object2.toString());
                        getCallback().onConnected();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    // A close reports onStopSocket while an error reports onCloseSocket, so the
                    // callback receives the two as separate events.
                    getCallback().onStopSocket();
                }

                @Override
                public void onError(Exception e) {
                    getCallback().onCloseSocket();
                }

                @Override
                public void onMessage(String s) {
                    // Only text that parses as a JSON object reaches the callback; anything else,
                    // including a JSON array, is dropped.
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        getCallback().onReceivedJsonObj(jsonObject);
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onWebsocketPong(WebSocket conn, Framedata f) {
                    super.onWebsocketPong(conn, f);
                    // Pong frames that answer sendPing are reported as ping feedback after the
                    // library's own handling.
                    getCallback().onFeedbackPing();
                }
            };
            // connect starts the handshake in the background and returns at once; onOpen follows
            // later on the socket thread.
            webSocketClient.connect();
        } catch (URISyntaxException e) {
            Log.e(WebSocketManager.TAG, "WebSocket2Manager: " + e);
            getCallback().onStopSocket();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public WebSocketClient getWebSocket() {
        return webSocketClient;
    }

    public void sendPing() {
        if(webSocketClient != null) {
            webSocketClient.sendPing();
        }
    }

    public void sendMessage(JSONObject object) {
        // Messages go out only on an open socket; on a closed or missing socket they are dropped,
        // and errors while building or sending are swallowed.
        if (webSocketClient != null && webSocketClient.isOpen()) {
            try {
                // Example: payload {"a":1} is sent as {"id":this
                // id,"project":"ezypos","type":"message","to":ID_PRINTER_MANAGEMENT,"text":{"a":1}}.
                JSONObject object2 = new JSONObject();
                object2.put("id", getId());
                object2.put("project", "ezypos");
                object2.put("type", "message");
                object2.put("to", ID_PRINTER_MANAGEMENT);
                object2.put("text", object);
                Log.d("BranchManagerService", "sendMessage: " + object2.toString(4));
                webSocketClient.send(object2.toString());
            } catch (Exception e) {

            }
        }
    }

    public IWebSocket2Manager getCallback() {
        return callback.get();
    }

    public String setSocketId(String OutletId, String terminal) {
        // The id joins outlet, terminal and the formatted current time with dashes, so outlet "O1"
        // and terminal "T2" give "O1-T2-" followed by the time.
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
        // If the JSON body cannot be built, the id falls back to outlet-terminal without a time,
        // and no request is made.
        if (object == null) {
            return OutletId + "-" + terminal;
        }
        OkHttpClient client1 = new OkHttpClient().newBuilder()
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
        try (Response response = FirebasePerfOkHttpClient.execute(client1.newCall(request))) {
            // Only HTTP 200 returns the id; any other code or an I/O error gives an empty string,
            // with no retry in this class. Try-with-resources closes the response on every path.
            if (response.code() == 200) {
                return id;
            }
        } catch (IOException e) {
            Log.e(TAG, "setSocketId: " + e);
        }
        return "";
    }

    public interface IWebSocket2Manager {
        void onReceivedJsonObj(JSONObject object);

        void onStopSocket();

        void onConnected();

        void onFeedbackPing();

        void onErrorConnection();

        void onReceivedJsonArr(JSONArray arr);

        void onCloseSocket();
    }
}
