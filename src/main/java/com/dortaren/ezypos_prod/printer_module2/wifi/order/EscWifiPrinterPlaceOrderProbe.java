/*
 * Prints an order ticket for the first product of a table cart on a networked ESC/POS printer over
 * a raw TCP socket, then sends a status command and classifies the single byte it gets back.
 * probe() runs doProbe on an executor, either the builder's or a shared daemon pool, and returns a
 * CompletableFuture of ProbeResult. runIfReady chains on that future and runs a job only when the
 * result is READY. doProbe writes the header, table and dine-type banner, the product lines and a
 * bitmap of details, then the closing rule, beeper, feed and cut, and last the status command
 * whose reply it reads. Settings are fixed at build time through Builder.
 */
package com.dortaren.ezypos_prod.printer_module2.wifi.order;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;
import com.dortaren.ezypos_prod.printer_module2.wifi.helper.EscWifiPrinterConstant;
import com.dortaren.ezypos_prod.printer_module2.wifi.helper.EscWifiPrinterUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * EscWifiPrinterPlaceOrderProbe
 * ----------------------------
 * Sends an order ticket to a networked ESC/POS printer and returns a simple status
 * derived from the single byte read back afterwards.
 */
public class EscWifiPrinterPlaceOrderProbe {

    /**
     * Classification of the reply byte. ERROR and NO_RESPONSE are set by the ProbeResult
     * factories, never by map().
     */
    public enum PrinterStatus {
        READY,              // Online & idle
        OFFLINE,            // Explicitly offline (rare)
        OUT_OF_PAPER,       // Out of paper
        COVER_OPEN,         // Cover is open
        BUSY,               // Printing or spooling
        ERROR,              // IO/internal error while probing
        NO_RESPONSE,        // No response
        UNKNOWN;            // Could not classify the response

        /**
         * Package-private; callers outside the package use ProbeResult.isReady().
         */
        boolean isReady() {
            return this == READY;
        }
    }

    /** Result returned to callers after a probe attempt. */
    public static final class ProbeResult {
        /**
         * Never null: each factory sets a status.
         */
        public final PrinterStatus status;
        /** Raw status byte (if any). */
        public final Integer raw;
        /** Any IO/Internal error encountered while probing. */
        public final Throwable error;

        /**
         * Private so results come only from the factories: raw is set only by fromRaw and error
         * only by error() or withError().
         */
        private ProbeResult(PrinterStatus s, Integer raw, Throwable err) {
            this.status = s;
            this.raw = raw;
            this.error = err;
        }

        /**
         * b is the unsigned value 0..255 from InputStream.read(); the end-of-stream value -1 is
         * routed to noResponse() instead.
         */
        static ProbeResult fromRaw(int b) {
            return new ProbeResult(map(b), b, null);
        }

        static ProbeResult noResponse() {
            return new ProbeResult(PrinterStatus.NO_RESPONSE, null, null);
        }

        static ProbeResult error(Throwable t) {
            return new ProbeResult(PrinterStatus.ERROR, null, t);
        }

        /**
         * Keeps status and raw and attaches t. runIfReady uses this when the job throws, so the
         * consumer can get a READY status together with an error.
         */
        ProbeResult withError(Throwable t) {
            return new ProbeResult(status, raw, t);
        }

        /** Convenience method: true only if status == READY. */
        public boolean isReady() { return status.isReady(); }

        /**
         * The error part is added only when an error is present, for example
         * ProbeResult{status=READY, raw=18}.
         */
        @Override public String toString() {
            return "ProbeResult{" +
                    "status=" + status +
                    ", raw=" + raw +
                    (error != null ? ", err=" + error : "") +
                    '}';
        }

        /** Bit-level interpretation for a typical ESC/POS single-byte status. */
        private static PrinterStatus map(int b) {
            // Interpret low bits conservatively
            if ((b & 0x08) != 0) {
                // Checked first, so bit 3 yields OFFLINE whatever the other bits are: 0x2B gives
                // OFFLINE, not COVER_OPEN.
                return PrinterStatus.OFFLINE; // DLE EOT 1 bit 3: offline
            }
            // With bit 3 clear, a clear bit 0 returns READY whatever else is set: 0x12 and 0x32
            // both give READY.
            if ((b & 0x01) == 0) {
                return PrinterStatus.READY; // Online, idle
            }
            // From here bit 0 is set, and the checks run in order cover, paper, busy: 0x23 gives
            // COVER_OPEN, 0x13 gives OUT_OF_PAPER and 0x11 gives BUSY.
            if ((b & 0x20) != 0) {
                return PrinterStatus.COVER_OPEN;
            }
            if ((b & 0x02) != 0) {
                return PrinterStatus.OUT_OF_PAPER;
            }
            if ((b & 0x10) != 0) {
                return PrinterStatus.BUSY;
            }
            if ((b & 0x01) != 0) {
                // A byte with bit 0 set and none of 0x20, 0x02 or 0x10, such as 0x01 or 0x41, ends
                // here as OFFLINE.
                return PrinterStatus.OFFLINE; // online bit lost
            }
            if (b == 0x00) {
                return PrinterStatus.READY;
            }
            return PrinterStatus.UNKNOWN;
        }
    }

    /** Builder for configuring the probe. */
    public static final class Builder {
        /**
         * Defaults mirror the class constants, so new Builder().build() gives port 9100, a 3000 ms
         * connect, a 1500 ms read and the default status command.
         */
        private int port = DEFAULT_PORT;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MS;
        private byte[] command = DEFAULT_COMMAND;
        /**
         * Left null, the constructor falls back to SHARED_EXECUTOR.
         */
        private ExecutorService executor; // optional custom

        public Builder port(int port) { this.port = port; return this; }
        /**
         * Values are stored unchecked; they reach Socket.connect and setSoTimeout as they are,
         * where 0 means no timeout.
         */
        public Builder timeouts(int connectMs, int readMs) {
            this.connectTimeoutMs = connectMs; this.readTimeoutMs = readMs; return this;
        }
        /**
         * The array is kept by reference and written as the last bytes of the job; its reply is
         * the byte read back.
         */
        public Builder command(byte[] cmd) { this.command = Objects.requireNonNull(cmd); return this; }
        public Builder executor(ExecutorService ex) { this.executor = ex; return this; }
        public EscWifiPrinterPlaceOrderProbe build() {
            return new EscWifiPrinterPlaceOrderProbe(this);
        }
    }

    // Default values
    public static final int DEFAULT_PORT = 9100; // Raw/JetDirect
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 3000;
    public static final int DEFAULT_READ_TIMEOUT_MS = 1500;
    /**
     * Written last in doProbe, so the byte read back answers this command.
     */
    public static final byte[] DEFAULT_COMMAND = new byte[] {0x10, 0x04, 0x01};

    /**
     * With a core of 2 and a bounded queue of 1024, ThreadPoolExecutor adds the third and fourth
     * threads only once the queue is full.
     */
    private static final ExecutorService SHARED_EXECUTOR = new ThreadPoolExecutor(
            2, // corePoolSize
            4, // maximumPoolSize
            30L, TimeUnit.SECONDS, // keepAliveTime
            new LinkedBlockingQueue<>(1024), // bounded queue to prevent memory blowup
            r -> {
                Thread t = new Thread(r, "printer-io");
                // Daemon threads do not keep the process alive while a printer job is pending.
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.DiscardPolicy() // silently drop tasks when saturated
    );

    private final int port;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final byte[] command;
    private final ExecutorService executor;

    /** Convenience: obtain a shared instance with defaults. */
    public static EscWifiPrinterPlaceOrderProbe shared() {
        // Each call builds a new probe with the default settings; only the executor is shared
        // between them.
        return new Builder().executor(SHARED_EXECUTOR).build();
    }

    private EscWifiPrinterPlaceOrderProbe(Builder b) {
        this.port = b.port;
        this.connectTimeoutMs = b.connectTimeoutMs;
        this.readTimeoutMs = b.readTimeoutMs;
        this.command = b.command;
        // A null executor from the builder falls back to the shared pool, so probe() always has an
        // executor to submit to.
        this.executor = (b.executor != null) ? b.executor : SHARED_EXECUTOR;
    }

    /**
     * Probe asynchronously. IO failures are returned as an ERROR status.
     * Prints the first product of the cart, then tries to read 1 byte back.
     */

    public CompletableFuture<ProbeResult> probe(String ip, String process, MdlCashierInfo cashierInfo, String terminal, MdlEmenuTableCart table_cart) {
        // Only ip is checked up front. Nulls among the other arguments surface inside doProbe as
        // runtime exceptions, which complete the future exceptionally instead of giving an ERROR
        // result.
        Objects.requireNonNull(ip, "");
        // Returns at once; connecting, printing and reading all happen on the executor thread.
        return CompletableFuture.supplyAsync(() -> doProbe(ip, process, cashierInfo, terminal, table_cart), executor);
    }

    /**
     * Run a job ONLY if the printer is ready.
     * If not ready, no job is executed and onNotReady is invoked with the probe result.
     */
    public CompletableFuture<Boolean> runIfReady(String ip,
                                                 String process,
                                                 MdlCashierInfo cashierInfo,
                                                 String terminal,
                                                 MdlEmenuTableCart table_cart,
                                                 Runnable job,
                                                 Consumer<ProbeResult> onNotReady) {
        // thenApply runs the job on the thread that completes the probe, or on the caller if the
        // future is already done. The returned future is true only when the status is READY and
        // the job returns normally.
        return probe(ip, process, cashierInfo, terminal, table_cart).thenApply(result -> {
            if (result.isReady()) {
                // A job that throws still yields false rather than an exceptional future; the
                // consumer gets the READY result with the throwable attached.
                try { job.run(); return true; }
                catch (Throwable t) {
                    if (onNotReady != null) onNotReady.accept(result.withError(t));
                    return false;
                }
            } else {
                // onNotReady may be null, in which case a non-ready result is only reported
                // through the false value.
                if (onNotReady != null) onNotReady.accept(result);
                return false;
            }
        });
    }

    /**
     * Written right after the closing rule, so the printer beeps before the feed and cut.
     */
    final byte[] BEEPER = EscWifiPrinterConstant.BEEPER;

    /**
     * Only IOException is turned into an ERROR result; other exceptions propagate out of the
     * future.
     */
    private ProbeResult doProbe(String ip, String process, MdlCashierInfo cashierInfo, String terminal, MdlEmenuTableCart table_cart) {
        SocketAddress addr = new InetSocketAddress(ip, port);
        // The socket is created before the cart check, and try-with-resources closes it on every
        // path, including the early return below.
        try (Socket socket = new Socket()) {

            // An empty cart returns ERROR before any connection attempt, so nothing reaches the
            // printer.
            if(table_cart.getProductCart().size() == 0) {
                return ProbeResult.error(new Exception("no product to be print"));
            }
            MdlEmenuProductCart productCart = table_cart.getProductCart().get(0);

            // A failed or timed-out connect throws an IOException, which is reported as ERROR.
            socket.connect(addr, connectTimeoutMs);
            // Bounds the final read: a printer that stays silent raises SocketTimeoutException
            // after readTimeoutMs, reported as ERROR. NO_RESPONSE comes only from a closed stream.
            socket.setSoTimeout(readTimeoutMs);

            // Closing either socket stream also closes the socket.
            try (OutputStream out = socket.getOutputStream();
                 InputStream in = socket.getInputStream()) {

                // Sent and flushed on its own before any formatting, so the commands after it
                // start from the printer's reset state.
                out.write(EscWifiPrinterConstant.INIT);
                out.flush();

                out.write(EscWifiPrinterConstant.ALIGN_LEFT);
                out.write(EscWifiPrinterConstant.SET_DEFAULT_ENCODING);

                out.write(EscWifiPrinterConstant.TEXT_SIZE_LARGE);

                // Order number and terminal print in large text; the size command stays in effect
                // until TEXT_SIZE_NORMAL below.
                out.write(UtilsPrint.convertToByteArray("Order No   : "+table_cart.getOrderNo()+"\n"));
                out.write(UtilsPrint.convertToByteArray("Terminal   : "+terminal+"\n"));
                out.flush();

                out.write(EscWifiPrinterConstant.TEXT_SIZE_NORMAL);
                out.write(UtilsPrint.convertToByteArray("Date       : "+table_cart.getCreatedDT()+"\n"));
                out.flush();

                out.write(EscWifiPrinterConstant.TEXT_SIZE_LARGE);
                // Centring uses the big-character width because TEXT_SIZE_LARGE is active again.
                out.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText("Table No:"+table_cart.getTableDesc(), EscWifiPrinterConstant.DEFAULT_TOTAL_BIG_CHAR_IN_RECEIPT," ")));
                out.write(UtilsPrint.convertToByteArray("\n"));
                StringBuilder sbPrint = new StringBuilder();
                // One '=' per big-character column, so the rule spans the full width in large
                // text.
                for (int j = 0; j < EscWifiPrinterConstant.DEFAULT_TOTAL_BIG_CHAR_IN_RECEIPT; j++) {
                    sbPrint.append("=");
                }
                out.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                out.write(UtilsPrint.convertToByteArray("\n"));
                out.flush();

                // Default banner; VOID overrides it. Otherwise either check below can switch it to
                // take away.
                String type_dine = "** Dine In-New **";
                if(!process.equals("VOID")) {
                    if (productCart.getOptionName().length() > 0) {
                        String optionName = productCart.getOptionName();
                        // Spaces around commas lower-cased: "Hot,Take Away" becomes "hot , take
                        // away", which matches.
                        String convert2Lower = optionName.replaceAll(",", " , ").toLowerCase();
                        if (convert2Lower.contains("take away")) {
                            type_dine = "** Take Away-New **";
                        }
                    }

                    // A table described as take away, in any case, also gives the take-away
                    // banner, whatever the options say.
                    if (table_cart.getTableDesc().equalsIgnoreCase("take away")) {
                        type_dine = "** Take Away-New **";
                    }

                } else type_dine = "** VOID **";

                out.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText(type_dine, EscWifiPrinterConstant.DEFAULT_TOTAL_BIG_CHAR_IN_RECEIPT," ")));
                out.write(UtilsPrint.convertToByteArray("\n"));
                out.flush();

                // Encoding is set again before the product block, after the size changes above.
                out.write(EscWifiPrinterConstant.SET_DEFAULT_ENCODING);

                // split the product name into 13-character lines
                StringBuilder sbPrint1 = new StringBuilder();
                String pName = productCart.getProductName();
                List<String> ppName = new ArrayList<String>();
                // Cuts the name into 13-character pieces. A 30-character name gives pieces of 13,
                // 13 and 4: the first two are added when the count reaches 13 and the rest when j
                // reaches the last index.
                if(pName.length() > 13) {
                    int countCharText = 0;
                    StringBuilder currPName = new StringBuilder();
                    for(int j=0;j<pName.length();j++) {
                        char ch = pName.charAt(j);
                        currPName.append(ch);
                        countCharText = countCharText + 1;
                        if(countCharText == 13) {
                            ppName.add(currPName.toString());
                            currPName = new StringBuilder();
                            countCharText = 0;
                        }
                        if(j+1 == pName.length()) {
                            ppName.add(currPName.toString());
                            currPName = new StringBuilder();
                            countCharText = 0;
                        }
                    }
                } else ppName.add(pName);

                // Whole quantities print without decimals, such as 2.0 as "2"; others use the
                // two-decimal form from Utils.
                String qty = Utils.setDecimal2Points(productCart.getQty());
                if(Utils.hasZeroDecimals(productCart.getQty())) qty = String.valueOf((int) productCart.getQty());
                // The quantity goes on the same line as the first name piece, followed by ')'
                // unless the cashier's outlet id is empty.
                String placeOrder = EscWifiPrinterUtils.createdSpaceWithWord(ppName.get(0), ""+qty+')');
                if(cashierInfo.getOutletId().equalsIgnoreCase("")) {
                    placeOrder = EscWifiPrinterUtils.createdSpaceWithWord(ppName.get(0), ""+qty);
                }

                sbPrint1.append(placeOrder);
                // Later name pieces each print on their own line under the quantity line.
                if(ppName.size() > 1) {
                    sbPrint1.append("\n");
                    for(int j=1;j<ppName.size();j++) {
                        String nameppName = ppName.get(j);
                        sbPrint1.append(nameppName).append("\n");
                    }
                } else sbPrint1.append("\n");

                // The product line goes out as encoded text. The lines built next are drawn into a
                // bitmap instead.
                out.write(UtilsPrint.convertToByteArray(sbPrint1.toString()));
                out.flush();

                sbPrint1 = new StringBuilder();
                // A non-empty special-character name goes into the bitmap text, using the same
                // 13-character split as the product name.
                if(productCart.getProductNameSpecialChar().length() > 0) {

                    //change product special character name
                    pName = productCart.getProductNameSpecialChar();
                    ppName = new ArrayList<String>();
                    if(pName.length() > 13) {
                        int countCharText = 0;
                        StringBuilder currPName = new StringBuilder();
                        for(int j=0;j<pName.length();j++) {
                            char ch = pName.charAt(j);
                            currPName.append(ch);
                            countCharText = countCharText + 1;
                            if(countCharText == 13) {
                                ppName.add(currPName.toString());
                                currPName = new StringBuilder();
                                countCharText = 0;
                            }
                            if(j+1 == pName.length()) {
                                ppName.add(currPName.toString());
                                currPName = new StringBuilder();
                                countCharText = 0;
                            }
                        }
                    } else ppName.add(pName);

                    sbPrint1.append(ppName.get(0));

                    if(ppName.size() > 1) {
                        sbPrint1.append("\n");
                        for(int j=1;j<ppName.size();j++) {
                            String nameppName = ppName.get(j);
                            sbPrint1.append(nameppName);
                            sbPrint1.append("\n");
                        }
                    } else sbPrint1.append("\n");
                }

                //product modifier
                String modifier = productCart.getOptionName();
                if(modifier.length() > 0) {
                    // Each comma-separated option gets its own line with a two-space indent: "Less
                    // ice,No sugar" gives "  Less ice" and "  No sugar". A single option prints
                    // without the indent.
                    if(modifier.contains(",")) {
                        String[] listModifier = modifier.split(",");
                        if(listModifier.length > 0) {
                            for (int j = 0; j < listModifier.length; j++) {
                                String m = listModifier[j];
                                sbPrint1.append("  " + m);
                                sbPrint1.append("\n");
                            }
                        }
                    } else {
                        sbPrint1.append(modifier);
                        sbPrint1.append("\n");
                    }
                }

                // remark
                if(productCart.getRemark().length() > 0) {
                    sbPrint1.append("Remark: ");
                    sbPrint1.append(productCart.getRemark());
                    sbPrint1.append("\n");
                }

                // The name, option and remark lines are drawn as a 42-pixel text bitmap, without
                // the trailing newline, and sent as raster image data through ConstantPrinter
                // rather than as text bytes.
                Bitmap bitmap = Utils.createBitmapTextWithDynamicWidth(Utils.removeTrailingNewLine(sbPrint1.toString()),
                        42, EscWifiPrinterConstant.DEFAULT_TOTAL_BIG_CHAR_IN_RECEIPT, Paint.Align.LEFT);
                int[][] bitmapPixel = ConstantPrinter.getPixels(bitmap);
                ConstantPrinter.printImage(bitmapPixel, out);
                out.flush();

                sbPrint = new StringBuilder();
                sbPrint1 = new StringBuilder();
                // Builds the closing rule the same width as the top one, in large text.
                for (int j = 0; j < EscWifiPrinterConstant.DEFAULT_TOTAL_BIG_CHAR_IN_RECEIPT; j++) {
                    sbPrint1.append("=");
                }


                out.write(EscWifiPrinterConstant.TEXT_SIZE_LARGE);
                out.write(UtilsPrint.convertToByteArray(sbPrint1.toString()));
                out.write(BEEPER);
                out.flush();

                // Feed and cut come after the ticket content, so the status command is the last
                // thing sent.
                out.write(EscWifiPrinterConstant.LINE_FEED);
                out.write(new byte[]{0x1D, 'V', 'A', 0x10});
                out.flush();

                // Sent after the whole ticket, so the reply byte reflects the printer state once
                // the job has been queued.
                out.write(command);
                out.flush();

                // Read back one byte (-1 at end of stream)
                int b = in.read();

                // -1 means the printer closed the stream, giving NO_RESPONSE; any byte goes
                // through map().
                return b < 0 ? ProbeResult.noResponse() : ProbeResult.fromRaw(b);
            }
        } catch (IOException e) {
            // Connect, write and read-timeout failures end here; the socket and streams are
            // already closed.
            return ProbeResult.error(e);
        }
    }
}
