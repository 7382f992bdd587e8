/*
 * Stand-in for the Epson ePOS2 SDK's Printer (not served by any registry). connect("TCP:<host>")
 * opens a raw socket to <host>:9100; addText/addTextAlign/addFeedLine/addCut/addPulse append the
 * matching ESC/POS bytes to a command buffer; sendData writes the buffer to the socket and then
 * tells the ReceiveListener the result (code 0 on success) on the main looper.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Printer {

    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public static final int CUT_FEED = 1;

    public static final int CODE_SUCCESS = 0;

    private static final int PORT = 9100;
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ReceiveListener listener;
    private Socket socket;
    private int jobCount = 0;

    /**
     * series and lang are ignored here, while the SDK uses them to pick the printer model and the
     * text encoding.
     */
    public Printer(int series, int lang, Context context) throws Epos2Exception {
        if (context == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || !target.startsWith("TCP:")) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        if (socket != null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(target.substring(4).trim(), PORT),
                    timeout == PARAM_DEFAULT ? DEFAULT_TIMEOUT_MS : timeout);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT, e);
        }
        socket = s;
    }

    public void disconnect() throws Epos2Exception {
        if (socket == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        try {
            socket.close();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE, e);
        } finally {
            socket = null;
        }
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(socket != null && socket.isConnected() && !socket.isClosed() ? TRUE : FALSE);
    }

    public void addTextAlign(int align) throws Epos2Exception {
        if (align < ALIGN_LEFT || align > ALIGN_RIGHT) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        add(0x1B, 0x61, align);
    }

    public void addText(String text) throws Epos2Exception {
        if (text == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        buffer.write(bytes, 0, bytes.length);
    }

    public void addFeedLine(int line) throws Epos2Exception {
        if (line < 0 || line > 255) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        add(0x1B, 0x64, line);
    }

    public void addCut(int type) throws Epos2Exception {
        // Only CUT_FEED is accepted here, while the SDK also takes CUT_NO_FEED and CUT_RESERVE.
        if (type != CUT_FEED) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        add(0x1D, 0x56, 0x42, 0x00);
    }

    /** Drawer kick: ESC p m t1 t2 on connector pin m (0 or 1), 100 ms on. */
    public void addPulse(int drawer, int time) throws Epos2Exception {
        // time is ignored here, while the SDK uses it to set the pulse length.
        if (drawer < 0 || drawer > 1) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        add(0x1B, 0x70, drawer, 50, 100);
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (socket == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        try {
            // The bytes are written on the calling thread, timeout is ignored, and the listener
            // always gets CODE_SUCCESS; the SDK sends in the background and reports printer errors
            // through that code.
            socket.getOutputStream().write(buffer.toByteArray());
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE, e);
        }
        final ReceiveListener receiver = listener;
        final PrinterStatusInfo status = getStatus();
        final String jobId = "job" + (++jobCount);
        if (receiver != null) {
            new Handler(Looper.getMainLooper()).post(() -> receiver.onPtrReceive(Printer.this, CODE_SUCCESS, status, jobId));
        }
    }

    public void clearCommandBuffer() {
        buffer.reset();
    }

    private void add(int... bytes) {
        for (int b : bytes) buffer.write(b);
    }
}
