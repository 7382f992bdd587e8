/*
 * Emulates a network receipt printer on a local socket. start binds the listener and runs a daemon
 * accept thread. Each accepted connection gets its own buffer in jobs and a reader thread, which
 * feeds every byte to its own StatusScanner, stores the chunk and writes back any replies. jobs,
 * clients and closedJobs are guarded by this object's monitor, and each change calls notifyAll so
 * that awaitJobs and awaitText wake and recheck.
 */
package com.dortaren.ezypos_prod.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a Wi-Fi receipt printer for tests: listens on 127.0.0.1:9100 (the port the app's print
 * jobs connect to), keeps the bytes of each connection, and answers the status requests the app
 * sends (DLE EOT n -> 0x12 "online", ESC v and GS r n -> 0x00 "paper present"). Bit-image data
 * (ESC * and GS v 0) is skipped when looking for status requests.
 *
 * <pre>
 * FakeWifiPrinter printer = new FakeWifiPrinter().start();
 * ... save 127.0.0.1 as the printer's IP and run the print job ...
 * assertTrue(printer.awaitJobs(1, 10_000));
 * assertTrue(printer.receivedText().contains("RECEIPT"));
 * printer.stop();
 * </pre>
 */
public final class FakeWifiPrinter {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 9100;

    /**
     * One buffer per accepted connection, in accept order. Readers write into them only while
     * holding this object's lock.
     */
    private final List<ByteArrayOutputStream> jobs = new ArrayList<>();
    /**
     * Sockets still open, kept so that stop can close them; closing makes their blocked reads fail
     * and ends the reader threads.
     */
    private final List<Socket> clients = new ArrayList<>();
    /**
     * Connections whose reader has finished, counted in the reader's finally block; awaitJobs
     * waits on this count.
     */
    private int closedJobs = 0;
    private ServerSocket server;
    private Thread acceptThread;
    private volatile boolean answerStatus = true;

    /** Binds 127.0.0.1:9100 and starts accepting; returns this. */
    public synchronized FakeWifiPrinter start() throws IOException {
        if (server != null) return this;
        ServerSocket s = new ServerSocket();
        // Lets a new instance bind port 9100 again right after an earlier one closed, while old
        // connections may still be in TIME_WAIT.
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT));
        server = s;
        acceptThread = new Thread(this::acceptLoop, "FakeWifiPrinter-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    /** Closes the listener and any open connection (waits up to 2 s for the threads). */
    public void stop() {
        List<Socket> open;
        synchronized (this) {
            if (server == null) return;
            try {
                server.close();
            } catch (IOException ignore) {
            }
            server = null;
            // The client sockets are copied under the lock and closed outside it, because each
            // reader's finally block needs the same lock to remove itself.
            open = new ArrayList<>(clients);
        }
        for (Socket c : open) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
        try {
            // Only the accept thread is joined, for at most 2000 ms; reader threads are not waited
            // for.
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** When false, status requests get no answer (a printer that stays silent). Default true. */
    public void setAnswerStatus(boolean answerStatus) {
        this.answerStatus = answerStatus;
    }

    /** All bytes received so far, connection after connection. */
    public synchronized byte[] received() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (ByteArrayOutputStream job : jobs) {
            byte[] b = job.toByteArray();
            all.write(b, 0, b.length);
        }
        return all.toByteArray();
    }

    /** received() as ISO-8859-1: one char per byte, so commands can be found with contains(). */
    public String receivedText() {
        return receivedText(StandardCharsets.ISO_8859_1);
    }

    public String receivedText(Charset charset) {
        return new String(received(), charset);
    }

    /** The bytes of each connection, in the order they were accepted. */
    public synchronized List<byte[]> jobs() {
        List<byte[]> out = new ArrayList<>();
        for (ByteArrayOutputStream job : jobs) out.add(job.toByteArray());
        return out;
    }

    /** Connections accepted so far. */
    public synchronized int connectionCount() {
        return jobs.size();
    }

    /** Waits until at least {@code count} connections have been closed by the app. */
    public synchronized boolean awaitJobs(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Returns true at once for a count of 0 or less. The remaining time is recomputed after
        // every wake, spurious ones included.
        while (closedJobs < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /** Waits until the received text (ISO-8859-1) contains {@code text}. */
    public synchronized boolean awaitText(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The check runs on the concatenation of all connections, so a text split across reads is
        // still found.
        while (!receivedText().contains(text)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /** Forgets what was received so far. */
    public synchronized void clear() {
        jobs.clear();
        closedJobs = 0;
    }

    private void acceptLoop() {
        while (true) {
            ServerSocket s;
            synchronized (this) {
                s = server;
            }
            if (s == null) return;
            try {
                Socket client = s.accept();
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                synchronized (this) {
                    jobs.add(job);
                    clients.add(client);
                    notifyAll();
                }
                Thread t = new Thread(() -> readLoop(client, job), "FakeWifiPrinter-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket client, ByteArrayOutputStream job) {
        StatusScanner scanner = new StatusScanner();
        byte[] buf = new byte[4096];
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                ByteArrayOutputStream replies = new ByteArrayOutputStream();
                for (int i = 0; i < n; i++) {
                    int reply = scanner.next(buf[i] & 0xFF);
                    // Every byte reaches the scanner even when answerStatus is false, so its parse
                    // state stays in step with the stream.
                    if (reply >= 0 && answerStatus) replies.write(reply);
                }
                synchronized (this) {
                    // The chunk is stored before any reply goes out, so when the app receives an
                    // answer, its request is already visible to received and awaitText.
                    job.write(buf, 0, n);
                    notifyAll();
                }
                if (replies.size() > 0) {
                    out.write(replies.toByteArray());
                    out.flush();
                }
            }
        } catch (IOException ignore) {
            // the app closed or reset the connection
        } finally {
            try {
                client.close();
            } catch (IOException ignore) {
            }
            synchronized (this) {
                clients.remove(client);
                closedJobs++;
                notifyAll();
            }
        }
    }

    /** Finds status requests in the byte stream; skips the data of bit-image commands. */
    private static final class StatusScanner {
        /**
         * Bytes of the command being parsed, lead byte first. Eight covers the longest tracked
         * header, GS v 0 m xL xH yL yH.
         */
        private final int[] head = new int[8];
        private int headLen = 0;
        /**
         * Bit-image data bytes still to pass over. It is a long because the GS v 0 size can exceed
         * an int, up to 65535 x 65535.
         */
        private long skip = 0;

        /** Returns the byte to answer with, or -1. */
        int next(int b) {
            if (skip > 0) {
                skip--;
                return -1;
            }
            if (headLen == 0) {
                // Outside a command, only DLE, ESC or GS start one; text and all other bytes are
                // ignored.
                if (b == 0x10 || b == 0x1B || b == 0x1D) head[headLen++] = b;
                return -1;
            }
            head[headLen++] = b;
            int c0 = head[0], c1 = head[1];
            if (c0 == 0x10) {                         // DLE EOT n
                // An unknown second byte drops the header and is fed again as a possible lead
                // byte, so ESC ESC v still gets an answer.
                if (c1 != 0x04) return reset(b);
                if (headLen < 3) return -1;
                headLen = 0;
                return 0x12;
            }
            if (c0 == 0x1B) {
                if (c1 == 0x76) {                     // ESC v
                    headLen = 0;
                    return 0x00;
                }
                if (c1 != 0x2A) return reset(b);      // ESC * m nL nH d1...dk
                if (headLen < 5) return -1;
                int dots = head[3] + head[4] * 256;
                // The data length is nL + nH x 256 columns, three bytes per column when m is 32 or
                // more: ESC * 33 200 0 skips 600 bytes.
                skip = head[2] >= 32 ? 3L * dots : dots;
                headLen = 0;
                return -1;
            }
            // GS
            if (c1 == 0x72) {                         // GS r n
                if (headLen < 3) return -1;
                headLen = 0;
                return 0x00;
            }
            if (c1 != 0x76) return reset(b);          // GS v 0 m xL xH yL yH d1...dk
            if (headLen < 8) return -1;
            // Bytes per row (xL + xH x 256) times rows (yL + yH x 256): 48 0 100 0 skips 4800
            // bytes. The long cast keeps the product from overflowing an int.
            skip = (long) (head[4] + head[5] * 256) * (head[6] + head[7] * 256);
            headLen = 0;
            return -1;
        }

        private int reset(int b) {
            // After headLen = 0, the byte takes the lead-byte branch, which never calls reset, so
            // the recursion is only one level deep.
            headLen = 0;
            return next(b);
        }
    }
}
