package com.dortaren.ezypos_prod.printer_module2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Non-blocking ESC/POS Wi-Fi printer "ready" probe.
 *
 * <p>Opens a TCP socket to the printer (default port 9100), sends
 * {@code DLE EOT 1} (transmit printer status), parses the response byte
 * and reports a {@link PrinterStatus}. All I/O happens off the calling
 * thread on an {@link ExecutorService}.</p>
 *
 * <p>Each probe opens a short-lived connection; {@link #shared()} reuses
 * the shared executor.</p>
 *
 * <pre>{@code
 * EscWifiPrinterProbe probe = EscWifiPrinterProbe.shared();
 * probe.probe("192.168.1.250").thenAccept(r -> {
 *     if (r.isReady()) {
 *         // safe to print
 *     } else {
 *         // show "print again" UI
 *     }
 * });
 * }</pre>
 *
 * <p>The status byte is decoded as: bit 3 offline (DLE EOT 1); other
 * replies as bit 0 offline, bit 1 out-of-paper, bit 5 cover open, bit 4
 * busy. If the printer closes the connection without answering, the
 * result is {@link PrinterStatus#NO_RESPONSE}.</p>
 */
public final class EscWifiPrinterProbe {

    /** Default ESC/POS Wi-Fi port. */
    public static final int DEFAULT_PORT = 9100;

    /** Default connect timeout (ms). */
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 3000;

    /** Default read timeout (ms). */
    public static final int DEFAULT_READ_TIMEOUT_MS = 1500;

    /** ESC/POS command: transmit printer status (DLE EOT n with n = 1). */
    public static final byte[] DEFAULT_COMMAND = new byte[]{0x10, 0x04, 0x01};

    /** Mapped printer state. */
    public enum PrinterStatus {
        /**
         * ERROR means an I/O failure, NO_RESPONSE a closed stream with no byte, UNKNOWN is never
         * produced by mapRawStatus.
         */
        READY, OFFLINE, OUT_OF_PAPER, COVER_OPEN, BUSY, ERROR, NO_RESPONSE, UNKNOWN;

        boolean isReady() {
            return this == READY;
        }
    }

    /** Result of a single probe call. */
    public static final class ProbeResult {
        public final PrinterStatus status;
        /** Raw status byte, or null when no byte was received. */
        public final Integer raw;
        /** Optional error which caused the probe to fail, null otherwise. */
        public final Throwable error;

        private ProbeResult(PrinterStatus status, Integer raw, Throwable error) {
            this.status = status;
            this.raw = raw;
            this.error = error;
        }

        static ProbeResult fromRaw(int raw) {
            return new ProbeResult(mapRawStatus(raw), raw, null);
        }

        static ProbeResult noResponse() {
            return new ProbeResult(PrinterStatus.NO_RESPONSE, null, null);
        }

        static ProbeResult error(Throwable t) {
            return new ProbeResult(PrinterStatus.ERROR, null, t);
        }

        /**
         * Keeps status and raw, replacing only the error.
         */
        ProbeResult withError(Throwable t) {
            return new ProbeResult(status, raw, t);
        }

        public boolean isReady() {
            return status.isReady();
        }

        @Override
        public String toString() {
            return "ProbeResult{status=" + status + ", raw=" + raw
                    + (error != null ? ", err=" + error : "") + "}";
        }
    }

    /** Decode a raw ESC/POS printer status byte. */
    private static PrinterStatus mapRawStatus(int b) {
        // Bit 3: printer offline/online (0 = online, 1 = offline). In a DLE EOT 1 reply bit 0 is
        // always 0 and bits 1 and 4 always 1, so the checks below sort only other replies.
        if ((b & 0x08) != 0) return PrinterStatus.OFFLINE;

        // Other replies: bit 0 taken as offline (0 = online, 1 = offline)
        boolean offline = (b & 0x01) != 0;
        // Any byte with bit 0 clear maps to READY here, whatever bits 1, 4 or 5 hold; the later
        // checks run only for offline bytes.
        if (!offline) return PrinterStatus.READY;

        // Bit 5: cover open
        if ((b & 0x20) != 0) return PrinterStatus.COVER_OPEN;

        // Bit 1: paper out / paper end
        if ((b & 0x02) != 0) return PrinterStatus.OUT_OF_PAPER;

        // Bit 4: printer busy / spooling
        if ((b & 0x10) != 0) return PrinterStatus.BUSY;

        // Bit 0 also signals offline
        if ((b & 0x01) != 0) return PrinterStatus.OFFLINE;

        // Unreachable in practice: reaching this point needs bit 0 set, so 0x00 already returned
        // READY above. The ordering means cover open wins over paper out, which wins over busy.
        if (b == 0x00) return PrinterStatus.READY;
        return PrinterStatus.UNKNOWN;
    }

    /**
     * Shared background executor used by {@link #shared()}.
     * Daemon threads; tasks beyond the queue capacity are discarded.
     */
    private static final ExecutorService SHARED_EXECUTOR = new ThreadPoolExecutor(
            2, 4,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1024),
            r -> {
                // Daemon threads so pending probes do not keep the process alive.
                Thread t = new Thread(r, "printer-io");
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.DiscardPolicy()
    );

    private final int port;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final byte[] command;
    private final ExecutorService executor;

    /** New probe with default settings using {@link #SHARED_EXECUTOR}. */
    public static EscWifiPrinterProbe shared() {
        return new Builder().executor(SHARED_EXECUTOR).build();
    }

    private EscWifiPrinterProbe(Builder b) {
        this.port = b.port;
        this.connectTimeoutMs = b.connectTimeoutMs;
        this.readTimeoutMs = b.readTimeoutMs;
        // The array is stored without copying, and DEFAULT_COMMAND is shared by every probe, so
        // mutating either changes what is sent.
        this.command = b.command;
        // A null executor from the builder falls back to the shared pool, so probe() always has an
        // executor.
        this.executor = b.executor != null ? b.executor : SHARED_EXECUTOR;
    }

    /**
     * Probe the printer at {@code ip}. Returns a {@link ProbeResult} asynchronously.
     * I/O errors are reported as {@link PrinterStatus#ERROR}.
     */
    public CompletableFuture<ProbeResult> probe(String ip) {
        Objects.requireNonNull(ip, "ip");
        // Runs on the configured executor; with the shared pool's DiscardPolicy a rejected task is
        // dropped and this future never completes.
        return CompletableFuture.supplyAsync(() -> doProbe(ip), executor);
    }

    /**
     * Allow a print callback only when the printer reports READY.
     * The optional {@code onNotReady} handler receives the {@link ProbeResult}
     * so the UI can show a retry affordance.
     */
    public CompletableFuture<Boolean> runIfReady(
            String ip,
            Runnable job,
            Consumer<ProbeResult> onNotReady
    ) {
        // job runs on the probe's executor thread, not the caller's; a UI-bound job must hop
        // threads itself.
        return probe(ip).thenApply(result -> {
            if (result.isReady()) {
                try {
                    job.run();
                    return true;
                } catch (Throwable t) {
                    // A job failure is reported through onNotReady with the READY status kept and
                    // the throwable attached, so callers must check error, not only status.
                    if (onNotReady != null) {
                        onNotReady.accept(result.withError(t));
                    }
                    return false;
                }
            } else {
                // Without a handler a not-ready result is only visible through the false return.
                if (onNotReady != null) {
                    onNotReady.accept(result);
                }
                return false;
            }
        });
    }

    // ---------------------------------------------------------------------

    private ProbeResult doProbe(String ip) {
        // Builds the address without a try guard: an unresolvable host name is not an IOException,
        // so it fails the returned future instead of yielding ERROR.
        SocketAddress addr = new InetSocketAddress(ip, port);
        try (Socket s = new Socket()) {
            // The connect timeout bounds only the TCP handshake; the read timeout is set after it
            // so it applies to the status read.
            s.connect(addr, connectTimeoutMs);
            s.setSoTimeout(readTimeoutMs);
            try (OutputStream out = s.getOutputStream();
                 InputStream in = s.getInputStream()) {
                out.write(command);
                out.flush();

                // Reads exactly one status byte; a read that exceeds readTimeoutMs throws
                // SocketTimeoutException, an IOException, and so becomes ERROR, not NO_RESPONSE.
                int b = in.read();
                // -1 means the peer closed the stream before sending a byte.
                if (b < 0) return ProbeResult.noResponse();
                return ProbeResult.fromRaw(b);
            }
        } catch (IOException e) {
            // Connect refusal, connect timeout, read timeout and write failure all land here as
            // ERROR with the exception attached and raw null.
            return ProbeResult.error(e);
        }
    }

    // ---------------------------------------------------------------------

    public static final class Builder {
        private int port = DEFAULT_PORT;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MS;
        private byte[] command = DEFAULT_COMMAND;
        private ExecutorService executor;

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * Values are not checked; 0 means an infinite timeout for both connect and read, and
         * negatives make connect throw.
         */
        public Builder timeouts(int connectMs, int readMs) {
            this.connectTimeoutMs = connectMs;
            this.readTimeoutMs = readMs;
            return this;
        }

        public Builder command(byte[] cmd) {
            // Null is rejected here; an empty array is accepted and would send nothing before the
            // read.
            this.command = Objects.requireNonNull(cmd);
            return this;
        }

        public Builder executor(ExecutorService ex) {
            this.executor = ex;
            return this;
        }

        public EscWifiPrinterProbe build() {
            return new EscWifiPrinterProbe(this);
        }
    }
}
