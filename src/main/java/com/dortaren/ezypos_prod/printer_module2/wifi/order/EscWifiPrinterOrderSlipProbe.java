/*
 * Prints an order slip for one table cart to a network ESC/POS printer over a raw TCP socket, then
 * asks the printer for a one-byte status, all on a background executor. probe checks its arguments
 * on the calling thread and hands doProbe to the executor. doProbe sorts the cart's products into
 * dine-in and take-away groups, streams the slip, sends the status command and turns the reply
 * into a ProbeResult. runIfReady chains onto probe and runs a caller's job only when that result
 * maps to READY. Instances are immutable, built through Builder or shared(), and by default all
 * use one static thread pool.
 */
package com.dortaren.ezypos_prod.printer_module2.wifi.order;

import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.printer_module2.wifi.helper.EscWifiPrinterConstant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class EscWifiPrinterOrderSlipProbe
{
    // --- defaults ---
    public static final int   DEFAULT_PORT            = 9100;
    /**
     * Passed to Socket.connect; if the connection takes longer, connect throws an IOException that
     * doProbe reports as an ERROR result.
     */
    public static final int   DEFAULT_CONNECT_TIMEOUT_MS = 3000;
    /**
     * Applied with setSoTimeout, so a status byte that comes later makes in.read throw
     * SocketTimeoutException, which also ends as ERROR, not NO_RESPONSE.
     */
    public static final int   DEFAULT_READ_TIMEOUT_MS    = 1500;
    /**
     * Status request sent after the slip; ProbeResult.map decodes its single reply byte. Builder
     * holds this same array unless command(...) replaces it.
     */
    public static final byte[] COMMAND_READ              = new byte[]{ 0x10, 0x04, 0x01 };

    // --- shared executor ---
    private static final ExecutorService SHARED_EXECUTOR = new ThreadPoolExecutor(
            2, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1024),
            r -> { Thread t = new Thread(r, "printer-io"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.DiscardPolicy() // backpressure: drop if overloaded
    );

    /**
     * Returns a new instance with every default and the static pool. That pool keeps two core
     * threads, adds up to four threads only once its 1024-slot queue is full, and silently drops
     * tasks beyond that. Its daemon threads, named printer-io, don't keep the JVM alive.
     */
    public static EscWifiPrinterOrderSlipProbe shared() {
        return new Builder().executor(SHARED_EXECUTOR).build();
    }


    private final int port;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final byte[] command;
    private final ExecutorService executor;

    private EscWifiPrinterOrderSlipProbe(Builder b) {
        this.port = b.port;
        this.connectTimeoutMs = b.connectTimeoutMs;
        this.readTimeoutMs = b.readTimeoutMs;
        this.command = b.command;
        // Never null: when the builder had no executor, the static pool is used.
        this.executor = (b.executor != null) ? b.executor : SHARED_EXECUTOR;
    }

    // ---------------- Public API (async) ----------------

    /** Prints the order slip, then probes status; returns Future. */
    public CompletableFuture<ProbeResult> probe(String ip, MdlCashierInfo cashierInfo, MdlEmenuTableCart table_cart, boolean rePrint) {
        // These checks run on the caller's thread, so a null argument throws NullPointerException
        // at once instead of failing the returned future.
        Objects.requireNonNull(ip, "ip");
        Objects.requireNonNull(cashierInfo, "cashierInfo");
        Objects.requireNonNull(table_cart, "table_cart");
        // doProbe turns IOExceptions into results, so the future normally completes with a
        // ProbeResult; other runtime exceptions complete it exceptionally.
        return CompletableFuture.supplyAsync(() -> doProbe(ip, cashierInfo, table_cart, rePrint), executor);
    }

    /** Probe then run job if ready; returns Future<true> if executed OK, else false. */
    public CompletableFuture<Boolean> runIfReady(String ip, MdlCashierInfo cashierInfo, MdlEmenuTableCart table_cart, boolean rePrint,
            Runnable job, Consumer<ProbeResult> onNotReady) {
        // probe prints the slip before it reads the status, so job only runs after the slip has
        // been sent. job runs inside thenApply, on whichever thread completes the probe.
        return probe(ip, cashierInfo, table_cart, rePrint).thenApply(res -> {
            if (res.isReady()) {
                try {
                    job.run();
                    return true;
                } catch (Throwable t) {
                    // A failing job is reported through onNotReady as the same READY result with
                    // the throwable attached, and the future yields false instead of failing.
                    if (onNotReady != null) onNotReady.accept(res.withError(t));
                    return false;
                }
            } else {
                // Every status other than READY lands here, including ERROR from a failed
                // connection and NO_RESPONSE; onNotReady may be null.
                if (onNotReady != null) onNotReady.accept(res);
                return false;
            }
        });
    }

    // ---------------- Internal ----------------

    private ProbeResult doProbe(String ip, MdlCashierInfo cashierInfo, MdlEmenuTableCart table_cart, boolean rePrint) {
        StringBuilder sbPrint = new StringBuilder();
        List<MdlEmenuProductCart> listProduct = table_cart.getProductCart();
        List<MdlEmenuProductCart> listDineIn = new ArrayList<>();
        List<MdlEmenuProductCart> listTakeAway = new ArrayList<>();
        // Any option text containing "take away" in any letter case, e.g. "Less Ice,Take Away",
        // sends the item to take-away. Empty options and all other text go to dine-in. Each list
        // keeps cart order.
        for (MdlEmenuProductCart product : listProduct) {
            if (product.getOptionName().length() > 0) {
                if (product.getOptionName().replaceAll(",", " , ").toLowerCase().contains("take away")) {
                    listTakeAway.add(product);
                } else {
                    listDineIn.add(product);
                }
            } else {
                listDineIn.add(product);
            }
        }

        // If the host name can't be resolved, the address is left unresolved and connect throws,
        // which is caught below as ERROR.
        SocketAddress addr = new InetSocketAddress(ip, port);
        // Try-with-resources closes the socket on every path, including the returns after the
        // status read.
        try (Socket s = new Socket()) {
            s.connect(addr, connectTimeoutMs);
            s.setSoTimeout(readTimeoutMs);

            try (OutputStream out = s.getOutputStream(); InputStream in = s.getInputStream()) {

                // INIT is written and flushed before any formatting or text.
                out.write(EscWifiPrinterConstant.INIT);
                out.flush();

                // A reprint starts with a left-aligned, normal-size banner stamped with the
                // current time in Constants.DATE_FORMAT_BUSINESS, followed by two blank lines.
                if (rePrint) {
                    String dtPrint = Constants.DATE_FORMAT_BUSINESS
                            .format(new Date());
                    sbPrint.append("*Re-Print Copy" + "\n");
                    sbPrint.append("Print Date: " + dtPrint + "\n");
                    sbPrint.append("\n\n");

                    out.write(EscWifiPrinterConstant.SET_DEFAULT_ENCODING);
                    out.write(EscWifiPrinterConstant.ALIGN_LEFT);
                    out.write(EscWifiPrinterConstant.TEXT_SIZE_NORMAL);
                    out.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                    out.flush();
                }

                // The title is centered in large text. Alignment and size go back to left and
                // normal before the details, so those settings don't carry over.
                out.write(EscWifiPrinterConstant.SET_DEFAULT_ENCODING);
                out.write(EscWifiPrinterConstant.ALIGN_CENTER);
                out.write(EscWifiPrinterConstant.TEXT_SIZE_LARGE);
                out.write(UtilsPrint.convertToByteArray("++ Order List ++\n"));
                out.write(EscWifiPrinterConstant.ALIGN_LEFT);
                out.write(EscWifiPrinterConstant.TEXT_SIZE_NORMAL);

                // Replaced rather than appended to, so the reprint banner isn't sent a second
                // time.
                sbPrint = new StringBuilder();
                sbPrint.append("Table No: ").append(table_cart.getTableDesc()).append("\n");
                sbPrint.append("Terminal: ").append(cashierInfo.getTerminal()).append("\n");
                sbPrint.append("Order No: ").append(table_cart.getOrderNo()).append("\n");
                sbPrint.append("Pax No  : ").append(table_cart.getCountGuest()).append("\n");
                sbPrint.append("Date    : ").append(table_cart.getCreatedDT()).append("\n");
                // One '=' per receipt column, the same width used for item lines and the END
                // footer.
                for (int j = 0; j < EscWifiPrinterConstant.DEFAULT_TOTAL_CHAR_IN_RECEIPT; j++) {
                    sbPrint.append("=");
                }
                sbPrint.append("\n");

                out.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                // A section and its header are printed only when the list has items; dine-in
                // always comes before take-away.
                if (listDineIn.size() > 0) {
                    out.write(EscWifiPrinterConstant.ALIGN_CENTER);
                    out.write(UtilsPrint.convertToByteArray("** Dine In - New **\n"));
                    out.write(EscWifiPrinterConstant.ALIGN_LEFT);

                    out.flush();

                    StringBuilder sbLine = new StringBuilder();
                    for (int i = 0; i < listDineIn.size(); i++) {
                        MdlEmenuProductCart product = listDineIn.get(i);
                        // Whole quantities print without decimals: 2.0 gives "2", while 1.5 keeps
                        // the setDecimal2Points form. Four spaces and "[  ]" are then appended.
                        String qty = Utils.setDecimal2Points(product.getQty());
                        if (Utils.hasZeroDecimals(product.getQty())) {
                            qty = String.valueOf((int) product.getQty());
                        }
                        qty = qty + "    [  ]";
                        // Utils.createdSpaceWithWord lays out the product name and quantity
                        // together across DEFAULT_TOTAL_CHAR_IN_RECEIPT columns.
                        sbLine.append(
                                        Utils.createdSpaceWithWord(
                                                product.getProductName(),
                                                qty,
                                                EscWifiPrinterConstant.DEFAULT_TOTAL_CHAR_IN_RECEIPT))
                                .append("\n");

                        // The default encoding is set again for each item, because the previous
                        // item may have left the printer in Chinese mode.
                        out.write(EscWifiPrinterConstant.SET_DEFAULT_ENCODING);
                        out.write(UtilsPrint.convertToByteArray(sbLine.toString()));

                        sbLine = new StringBuilder();
                        // The alternate product name is sent only when present, after switching to
                        // the Chinese encoding and as GB18030 bytes.
                        if (product.getProductNameSpecialChar().length() > 0) {
                            sbLine.append(product.getProductNameSpecialChar()).append("\n");
                            out.write(EscWifiPrinterConstant.SET_CHINESE_ENCODING);
                            out.write(UtilsPrint.convertToByteArray(sbLine.toString(), "GB18030"));
                        }

                        sbLine = new StringBuilder();
                        String modifiers = product.getOptionName();
                        // Each comma-separated option goes on its own line, indented three spaces,
                        // so "Less Ice,Take Away" becomes two lines. An empty option string adds
                        // no lines. The bytes are GB18030 and print under whichever encoding was
                        // set last.
                        if (modifiers.length() > 0) {
                            String[] listModifier = modifiers.split(",");
                            for (String m : listModifier) {
                                sbLine.append("   ").append(m)
                                        .append("\n");
                            }
                        }
                        out.write(UtilsPrint.convertToByteArray(sbLine.toString(), "GB18030"));

                        out.flush();

                        sbLine = new StringBuilder();
                        // A remark line, prefixed "Remark: ", is added only when the remark is
                        // non-empty.
                        if (product.getRemark().length() > 0) {
                            String remark = "Remark: " + product.getRemark();
                            sbLine.append(remark);
                            sbLine.append("\n");
                            out.write(UtilsPrint.convertToByteArray(sbLine.toString(), "GB18030"));
                            out.flush();
                        }

                        sbLine = new StringBuilder();
                    }
                }

                // Same per-item layout as the dine-in loop; only the section title differs.
                if (listTakeAway.size() > 0) {
                    out.write(EscWifiPrinterConstant.ALIGN_CENTER);
                    out.write(UtilsPrint.convertToByteArray("** Take Away - New **\n"));
                    out.write(EscWifiPrinterConstant.ALIGN_LEFT);

                    out.flush();

                    StringBuilder sbLine = new StringBuilder();
                    for (int i = 0; i < listTakeAway.size(); i++) {
                        MdlEmenuProductCart product = listTakeAway.get(i);
                        String qty = Utils.setDecimal2Points(product.getQty());
                        if (Utils.hasZeroDecimals(product.getQty())) {
                            qty = String.valueOf((int) product.getQty());
                        }
                        qty = qty + "    [  ]";
                        sbLine.append(Utils.createdSpaceWithWord(product.getProductName(),
                                        qty,
                                        EscWifiPrinterConstant.DEFAULT_TOTAL_CHAR_IN_RECEIPT))
                                .append("\n");
                        out.write(EscWifiPrinterConstant.SET_DEFAULT_ENCODING);
                        out.write(UtilsPrint.convertToByteArray(sbLine.toString()));

                        sbLine = new StringBuilder();
                        if (product.getProductNameSpecialChar().length() > 0) {
                            sbLine.append(product.getProductNameSpecialChar()).append("\n");
                            out.write(EscWifiPrinterConstant.SET_CHINESE_ENCODING);
                            out.write(UtilsPrint.convertToByteArray(sbLine.toString(), "GB18030"));
                        }

                        sbLine = new StringBuilder();
                        String modifiers = product.getOptionName();
                        if (modifiers.length() > 0) {
                            String[] listModifier = modifiers.split(",");
                            for (String m : listModifier) {
                                sbLine.append("   ").append(m)
                                        .append("\n");
                            }
                        }
                        out.write(UtilsPrint.convertToByteArray(sbLine.toString(), "GB18030"));

                        out.flush();

                        sbLine = new StringBuilder();
                        if (product.getRemark().length() > 0) {
                            String remark = "Remark: " + product.getRemark();
                            sbLine.append(remark);
                            sbLine.append("\n");
                            out.write(UtilsPrint.convertToByteArray(sbLine.toString(), "GB18030"));
                            out.flush();
                        }

                        sbLine = new StringBuilder();
                    }
                }
                // The default encoding is restored before the footer, which centers END in a line
                // padded with '=' to the receipt width.
                out.write(EscWifiPrinterConstant.SET_DEFAULT_ENCODING);
                out.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText("END",
                        EscWifiPrinterConstant.DEFAULT_TOTAL_CHAR_IN_RECEIPT,
                        "=")));

                out.write(EscWifiPrinterConstant.LINE_FEED);
                out.write(new byte[]{0x1D, 'V', 'A', 0x10});

                // This flush pushes the whole slip out before the status request, so the reply
                // reflects the printer after it received the slip.
                out.flush();

                // 1) Send ESC/POS "read status" command
                out.write(command);
                out.flush();

                // 2) Read 1 byte as status (many printers return a short response)
                int b = in.read(); // timeout => SocketTimeoutException
                // -1 means the printer closed the stream without answering; a timeout throws
                // instead and is reported as ERROR.
                if (b < 0) {
                    return ProbeResult.noResponse();
                }
                // Only the first reply byte is read; any further bytes are dropped when the socket
                // closes.
                return ProbeResult.fromRaw(b);
            }
        } catch (IOException e) {
            // Any IOException from connect, write or read ends here, so a failure partway through
            // the slip yields ERROR with the exception and a null raw.
            return ProbeResult.error(e);
        }
    }

    // ---------------- Types ----------------

    public enum PrinterStatus {
        READY, OFFLINE, OUT_OF_PAPER, COVER_OPEN, BUSY, ERROR, NO_RESPONSE, UNKNOWN;

        /**
         * Only READY counts as ready; this method is package-visible so ProbeResult can delegate
         * to it.
         */
        boolean isReady() { return this == READY; }
    }

    /**
     * Immutable. raw is null for NO_RESPONSE and ERROR, and error is set only through error() or
     * withError().
     */
    public static final class ProbeResult {
        public final PrinterStatus status;
        public final Integer raw;   // may be null if no response
        public final Throwable error; // set on failure

        private ProbeResult(PrinterStatus s, Integer raw, Throwable err) {
            this.status = s; this.raw = raw; this.error = err;
        }

        static ProbeResult fromRaw(int raw) {
            return new ProbeResult(map(raw), raw, null);
        }
        static ProbeResult noResponse() {
            return new ProbeResult(PrinterStatus.NO_RESPONSE, null, null);
        }
        static ProbeResult error(Throwable t) {
            return new ProbeResult(PrinterStatus.ERROR, null, t);
        }
        /**
         * Keeps status and raw, so a READY result whose job failed still reports READY.
         */
        ProbeResult withError(Throwable t) {
            return new ProbeResult(this.status, this.raw, t);
        }

        public boolean isReady() { return status.isReady(); }
        @Override public String toString() {
            // The error part is added only when an error is present.
            return "ProbeResult{status=" + status + ", raw=" + raw + (error!=null? ", err="+error : "") + "}";
        }

        /**
         * Checks run in a fixed order and the first match wins. 0x12 has bits 3 and 0 clear, so it
         * maps to READY. 0x1A has bit 3 set and maps to OFFLINE. 0x21 passes the first two checks
         * and maps to COVER_OPEN through bit 5. 0x03 maps to OUT_OF_PAPER.
         */
        private static PrinterStatus map(int b) {
            // Heuristic ESC/POS-style mapping (vendors vary!)
            // DLE EOT 1 reply: bit 3 set means offline; bit 0 is always 0 and bits 1 and 4 always 1.
            if ((b & 0x08) != 0) return PrinterStatus.OFFLINE;
            if ((b & 0x01) == 0) return PrinterStatus.READY;
            if ((b & 0x20) != 0) return PrinterStatus.COVER_OPEN;
            if ((b & 0x02) != 0) return PrinterStatus.OUT_OF_PAPER;
            if ((b & 0x10) != 0) return PrinterStatus.BUSY;
            if ((b & 0x01) != 0) return PrinterStatus.OFFLINE;
            // typical "all fine" byte:
            if (b == 0x00) return PrinterStatus.READY;
            return PrinterStatus.UNKNOWN;
        }
    }

    // ---------------- Builder ----------------

    public static final class Builder {
        /**
         * Defaults mirror the public constants. executor stays null unless set, and the built
         * instance then uses the static pool.
         */
        private int port = DEFAULT_PORT;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MS;
        private byte[] command = COMMAND_READ;
        private ExecutorService executor;

        public Builder port(int port) { this.port = port; return this; }
        /**
         * No range check: zero means no timeout for both connect and setSoTimeout. Negative values
         * make them throw IllegalArgumentException inside doProbe, which fails the future
         * exceptionally.
         */
        public Builder timeouts(int connectMs, int readMs) {
            this.connectTimeoutMs = connectMs; this.readTimeoutMs = readMs; return this;
        }
        /**
         * A null command fails here rather than when it is sent.
         */
        public Builder command(byte[] cmd) { this.command = Objects.requireNonNull(cmd); return this; }
        public Builder executor(ExecutorService ex) { this.executor = ex; return this; }
        /**
         * The constructor copies the current values, so the builder can be changed and reused
         * without affecting instances already built.
         */
        public EscWifiPrinterOrderSlipProbe build() { return new EscWifiPrinterOrderSlipProbe(this); }
    }
}
