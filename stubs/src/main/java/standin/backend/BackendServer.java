/*
 * A stand-in for the app's backend, written from the app's callers (the request classes under src/main/java)
 * and shared/notes/backend-contract.md. It is not the real service: it keeps its own store (Store, seeded
 * from stubs/backend/seed.json) and answers every HTTP call and the WebSocket the app opens:
 *   HTTPS on 127.0.0.1:443, plain HTTP on 127.0.0.1:80 (the member lookup on loyalty-api.example),
 *   WebSocket over TLS (wss) on 127.0.0.1:7892 (org.java_websocket server).
 * The app's *.example host names reach it through the JVM hosts file stubs/backend/hosts
 * (-Djdk.net.hosts.file); its certificate (stubs/backend/server.p12, one SAN per host) is trusted through
 * -Djavax.net.ssl.trustStore=stubs/backend/truststore.p12 (password "changeit").
 * The licence server part always refuses: no activation ever succeeds.
 * Run on its own (as root, for ports 443 and 80):
 *   mvn -o -q compile dependency:build-classpath -Dmdep.outputFile=target/backend.cp
 *   java -cp target/classes:$(cat target/backend.cp) standin.backend.BackendServer
 * Tests start it in-process: BackendServer.start() (once per JVM), BackendServer.reset() (back to the seed),
 * BackendServer.received("/api/...") (what the app sent), BackendServer.sendToTerminals(text) (WebSocket push).
 */
package standin.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 80;
    public static final int WS_PORT = 7892;
    static final String STORE_PASSWORD = "changeit";

    // The running server is kept in the system properties, not only in a static field: under Robolectric each
    // sandbox loads this class anew, and a server started by another sandbox's copy still holds the ports.
    private static final String INSTANCE_KEY = "standin.backend.BackendServer.instance";
    private static BackendServer instance;

    private final File dir;
    private final Store store;
    private final List<Recorded> recorded = new CopyOnWriteArrayList<>();
    private HttpsServer https;
    private HttpServer http;
    private Socket socket;
    private ExecutorService executor;

    private BackendServer(File dir) throws IOException {
        this.dir = dir;
        this.store = new Store(new File(dir, "seed.json"));
    }

    /** Starts the stand-in once per JVM (HTTPS 443, HTTP 80, wss 7892) and returns it; later calls return the same one. */
    public static synchronized BackendServer start() {
        if (instance != null) {
            return instance;
        }
        Object other = System.getProperties().get(INSTANCE_KEY);
        if (other != null) {
            // started by a copy of this class from another class loader: stop it so this copy can take the ports
            try {
                Method stop = other.getClass().getMethod("stop");
                stop.invoke(other);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot stop the backend stand-in started by another class loader", e);
            }
        }
        try {
            BackendServer server = new BackendServer(findDir());
            // the ports are machine-wide: another JVM's stand-in may still hold them for a while
            long end = System.currentTimeMillis() + 180_000;
            while (true) {
                try {
                    server.open();
                    break;
                } catch (java.net.BindException e) {
                    server.stop();
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
            instance = server;
            System.getProperties().put(INSTANCE_KEY, server);
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start: " + e, e);
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            socket = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        synchronized (BackendServer.class) {
            if (instance == this) {
                instance = null;
            }
            if (System.getProperties().get(INSTANCE_KEY) == this) {
                System.getProperties().remove(INSTANCE_KEY);
            }
        }
    }

    // received, reset and sendToTerminals are static (they act on the running server), so both
    // BackendServer.reset() and server.reset() work.

    /**
     * What the app sent whose path starts with pathPrefix, or whose part from "/api/" does (so "/api/SalesBundle"
     * matches it on every base path); case-insensitive; null or "" gives everything. WebSocket frames have path
     * "/Notification" (method "WS").
     */
    public static List<Recorded> received(String pathPrefix) {
        List<Recorded> out = new ArrayList<>();
        BackendServer server = instance;
        if (server == null) {
            return out;
        }
        String prefix = pathPrefix == null ? "" : pathPrefix.toLowerCase(Locale.ROOT);
        for (Recorded r : server.recorded) {
            String path = r.path.toLowerCase(Locale.ROOT);
            int api = path.indexOf("/api/");
            if (path.startsWith(prefix) || (api >= 0 && path.substring(api).startsWith(prefix))) {
                out.add(r);
            }
        }
        return out;
    }

    /** Back to the seed: forgets everything the app posted and everything recorded (starts the server if needed). */
    public static void reset() {
        BackendServer server = start();
        server.store.reset();
        server.recorded.clear();
    }

    /** Pushes a text frame to every connected WebSocket client. */
    public static void sendToTerminals(String text) {
        BackendServer server = instance;
        Socket s = server == null ? null : server.socket;
        if (s != null) {
            for (WebSocket conn : s.getConnections()) {
                if (conn.isOpen()) {
                    conn.send(text);
                }
            }
        }
    }

    /** The store behind the answers (seed data and what the app posted), of the running server (started if needed). */
    public static Store store() {
        return start().store;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start();
        System.out.println("Backend stand-in: https 127.0.0.1:" + HTTPS_PORT + ", http 127.0.0.1:" + HTTP_PORT
                + ", wss 127.0.0.1:" + WS_PORT + " (seed " + new File(server.dir, "seed.json") + "). Ctrl-C stops it.");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    private static File findDir() {
        String given = System.getProperty("standin.backend.dir");
        if (given != null) {
            return new File(given);
        }
        File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (d != null) {
            File candidate = new File(d, "stubs/backend");
            if (new File(candidate, "seed.json").isFile()) {
                return candidate;
            }
            d = d.getParentFile();
        }
        throw new IllegalStateException("stubs/backend/seed.json not found from " + System.getProperty("user.dir")
                + " (set -Dstandin.backend.dir)");
    }

    private SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        // SunJSSE named: under Robolectric another provider (Conscrypt) may come first
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void open() throws Exception {
        SSLContext ctx = sslContext();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        HttpHandler handler = this::handle;
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", handler);
        https.setExecutor(executor);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 50);
        http.createContext("/", handler);
        http.setExecutor(executor);
        https.start();
        http.start();

        // the WebSocket server binds on its own thread; a taken port shows here as a BindException
        try (java.net.ServerSocket probe = new java.net.ServerSocket()) {
            probe.setReuseAddress(true);
            probe.bind(new InetSocketAddress("127.0.0.1", WS_PORT));
        }
        socket = new Socket(new InetSocketAddress("127.0.0.1", WS_PORT));
        socket.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ctx));
        socket.setReuseAddr(true);
        socket.setDaemon(true);
        socket.start();
        if (!socket.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("WebSocket server did not start on port " + WS_PORT);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Headers h = ex.getRequestHeaders();
            String host = h.getFirst("Host") == null ? "127.0.0.1" : h.getFirst("Host").replaceFirst(":\\d+$", "");
            String contentType = h.getFirst("Content-Type") == null ? "" : h.getFirst("Content-Type");
            Store.Call call = new Store.Call(ex.getRequestMethod().toUpperCase(Locale.ROOT), host,
                    ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), contentType, body,
                    ex instanceof com.sun.net.httpserver.HttpsExchange);
            recorded.add(new Recorded(call.method, host, call.path, call.query, call.bodyText()));
            Store.Reply reply;
            try {
                reply = store.answer(call);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Store.Reply.json(500, Store.message("stand-in error: " + e));
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            if (reply.body.length == 0) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The notification socket (wss://notify.example:7892/Notification). */
    private class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Socket(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            store.socketClosed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            recorded.add(new Recorded("WS", "notify.example", conn.getResourceDescriptor(), "", message));
            for (Store.Frame frame : store.socketMessage(conn, message)) {
                WebSocket to = (WebSocket) frame.to;
                if (to.isOpen()) {
                    to.send(frame.text);
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
