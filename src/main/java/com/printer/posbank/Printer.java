package com.printer.posbank;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.printer.posbank.print.BarCodeManager;
import com.printer.posbank.print.BitmapManager;
import com.printer.posbank.print.RunLengthEncoding;
import com.printer.posbank.property.CodePageManager;
import com.printer.posbank.service.ServiceManager;
import com.printer.posbank.utility.Command;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Class for controlling a printer.
 */
public class Printer {

    /** Log tag */
    public static final String TAG = "Printer";

    /** Log enabled flag */
    public static boolean D = false;

    /**
     * Print log enabled / disabled
     * 
     * @param print
     *            Log enabled / disabled
     */
    public static void printLog(boolean print) {
        // D is static, so this switches logging for every Printer instance at once.
        D = print;
    }

    /**
     * Connection state
     */
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_CONNECTING = 1; // now initiating an outgoing
                                                  // connection
    public static final int STATE_CONNECTED = 2; // now connected to a remote
                                                 // device

    /**
     * Message types send from the Printer Service Handler
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_LOG = 6;
    public static final int MESSAGE_BLUETOOTH_DEVICE_SET = 7;
    public static final int MESSAGE_PRINT_COMPLETE = 8;
    public static final int MESSAGE_COMPLETE_PROCESS_BITMAP = 9;
    public static final int MESSAGE_USB_DEVICE_SET = 10;
    public static final int MESSAGE_USB_SERIAL_SET = 11;
    public static final int MESSAGE_NETWORK_DEVICE_SET = 12;
    public static final int MESSAGE_ERROR_INVALID_ARGUMENT = 13;
    public static final int MESSAGE_ERROR_OUT_OF_MEMORY = 14;
    public static final int MESSAGE_ERROR_NV_MEMORY_CAPACITY = 15;
    public static final int MESSAGE_ERROR_CLASSES_NOT_FOUND = 16;

    /** Key names for message data */
    public static final String KEY_STRING_DEVICE_NAME = "device_name";
    public static final String KEY_STRING_TOAST = "toast";
    public static final String KEY_STRING_PRINTER_ID = "printer_id";
    public static final String KEY_STRING_CODE_PAGE = "code_page";
    public static final String KEY_STRING_DIRECT_IO = "direct_io";
    public static final String KEY_STRING_MSR_TRACK1 = "msr_track1";
    public static final String KEY_STRING_MSR_TRACK2 = "msr_track2";
    public static final String KEY_STRING_MSR_TRACK3 = "msr_track3";
    public static final String KEY_STRING_MONO_PIXELS = "mono_pixels";

    /* Maximum size of bitmap data in bytes */
    private static final int MAX_BITMAP_SIZE = 196480;

    /* Maximum size for a NV graphic definition */
    private static final int MAX_NV_GRAPHIC_SIZE = 65535;

    /* Maximum bitmap height sent in one raster command */
    private static final int MAX_BITMAP_HEIGHT = 1662;

    /** Multi-line text orientation */
    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    public static final int ALIGNMENT_RIGHT = 2;

    /** Text attribution */
    public static final int TEXT_ATTRIBUTE_FONT_A = 0;
    public static final int TEXT_ATTRIBUTE_FONT_B = 1;
    public static final int TEXT_ATTRIBUTE_FONT_C = 2;
    public static final int TEXT_ATTRIBUTE_UNDERLINE1 = 4;
    public static final int TEXT_ATTRIBUTE_UNDERLINE2 = 8;
    public static final int TEXT_ATTRIBUTE_EMPHASIZED = 16;
    public static final int TEXT_ATTRIBUTE_REVERSE = 32;
    public static final int TEXT_ATTRIBUTE_REVERSE_ORDER = 64;

    /** Text horizontal size */
    public static final int TEXT_SIZE_HORIZONTAL1 = 0;
    /**
     * Horizontal sizes step by 16 and occupy the high nibble, so they can be ORed with a vertical
     * size.
     */
    public static final int TEXT_SIZE_HORIZONTAL2 = 16;
    public static final int TEXT_SIZE_HORIZONTAL3 = 32;
    public static final int TEXT_SIZE_HORIZONTAL4 = 48;
    public static final int TEXT_SIZE_HORIZONTAL5 = 64;
    public static final int TEXT_SIZE_HORIZONTAL6 = 80;
    public static final int TEXT_SIZE_HORIZONTAL7 = 96;
    public static final int TEXT_SIZE_HORIZONTAL8 = 112;

    /** Text vertical size */
    public static final int TEXT_SIZE_VERTICAL1 = 0;
    /**
     * Vertical sizes occupy the low nibble, 0 to 7.
     */
    public static final int TEXT_SIZE_VERTICAL2 = 1;
    public static final int TEXT_SIZE_VERTICAL3 = 2;
    public static final int TEXT_SIZE_VERTICAL4 = 3;
    public static final int TEXT_SIZE_VERTICAL5 = 4;
    public static final int TEXT_SIZE_VERTICAL6 = 5;
    public static final int TEXT_SIZE_VERTICAL7 = 6;
    public static final int TEXT_SIZE_VERTICAL8 = 7;

    /** Bitmap print width */
    public static final int BITMAP_WIDTH_NONE = 0; // means actual image width
    /**
     * Any negative width other than -1 is treated like BITMAP_WIDTH_NONE by the bitmap methods.
     */
    public static final int BITMAP_WIDTH_FULL = -1; // means full print width

    /** 1D barcode */
    // Barcode types
    public static final int BAR_CODE_UPC_A = 65;
    public static final int BAR_CODE_UPC_E = 66;
    public static final int BAR_CODE_EAN13 = 67;
    public static final int BAR_CODE_EAN8 = 68;
    public static final int BAR_CODE_CODE39 = 69;
    public static final int BAR_CODE_ITF = 70;
    public static final int BAR_CODE_CODABAR = 71;
    public static final int BAR_CODE_CODE93 = 72;
    public static final int BAR_CODE_CODE128 = 73;

    // HRI
    public static final int HRI_CHARACTER_NOT_PRINTED = 0;
    public static final int HRI_CHARACTERS_ABOVE_BAR_CODE = 1;
    public static final int HRI_CHARACTERS_BELOW_BAR_CODE = 2;
    public static final int HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE = 3;

    /** QR code */
    public static final int QR_CODE_MODEL1 = '1'; // '1'
    public static final int QR_CODE_MODEL2 = '2'; // '2'

    /**
     * The error correction levels are ASCII digit codes: L is '0', which is 48, not 0. The model
     * constants work the same way.
     */
    public static final int QR_CODE_ERROR_CORRECTION_LEVEL_L = '0'; // '0'
    public static final int QR_CODE_ERROR_CORRECTION_LEVEL_M = '1'; // '1'
    public static final int QR_CODE_ERROR_CORRECTION_LEVEL_Q = '2'; // '2'
    public static final int QR_CODE_ERROR_CORRECTION_LEVEL_H = '3'; // '3'

    /** Code page */
    // Print characters using 437 USA, Standard Europe (default setting).
    public static final byte CODE_PAGE_437_USA = (byte) 0x00;

    // Print characters using Katakana
    public static final byte CODE_PAGE_KATAKANA = (byte) 0x01;

    // Print characters using 850 Multilingual
    public static final byte CODE_PAGE_850_MULTILINGUAL = (byte) 0x02;

    // Print characters using 860 Portuguese
    public static final byte CODE_PAGE_860_PORTUGUESE = (byte) 0x03;

    // Print characters using 863 Canadian-French
    public static final byte CODE_PAGE_863_CANADIAN_FRENCH = (byte) 0x04;

    // Print characters using 865 Nordic
    public static final byte CODE_PAGE_865_NORDIC = (byte) 0x05;

    // Print characters using 866 Cyrillic #2
    public static final byte CODE_PAGE_866_CYRILLIC2 = (byte) 0x11;

    // Print characters using 852 Latin 2
    public static final byte CODE_PAGE_852_LATIN2 = (byte) 0x12;

    // Print characters using 1252 Latin 1
    public static final byte CODE_PAGE_1252_LATIN1 = (byte) 0x10;

    // Print characters using 858 Euro
    public static final byte CODE_PAGE_858_EURO = (byte) 0x13;

    // Print characters using Thai Character Code 42
    public static final byte CODE_PAGE_THAI42 = (byte) 0x17;

    // Print characters using Thai Character Code 11
    public static final byte CODE_PAGE_THAI11 = (byte) 0x22;

    // Print characters using Thai Character Code 18
    public static final byte CODE_PAGE_THAI18 = (byte) 0x23;

    // Print characters using Thai Character Code 16
    public static final byte CODE_PAGE_THAI16 = (byte) 0x27;

    // Print characters using Thai Character Code 14
    public static final byte CODE_PAGE_THAI14 = (byte) 0x1F;

    // Print characters using 1253 Greek
    public static final byte CODE_PAGE_1253_GREEK = (byte) 0x18;

    // Print characters using 1254 Turkish
    public static final byte CODE_PAGE_1254_TURKISH = (byte) 0x19;

    // Print characters using 1257 Baltic
    public static final byte CODE_PAGE_1257_BALTIC = (byte) 0x1A;

    // Print characters using 1250 Czech
    public static final byte CODE_PAGE_1250_CZECH = (byte) 0x2F;

    // Print characters using TCVN3
    public static final byte CODE_PAGE_TCVN3 = (byte) 0xFE;

    // Print characters using 1255 Hebrew New Code
    public static final byte CODE_PAGE_1255_HEBREW_NEW_CODE = (byte) 0x21;

    // Print characters using Hebrew DOS Code
    public static final byte CODE_PAGE_862_HEBREW_DOS_CODE = (byte) 0x15;

    // Print characters using 1256 Arabic
    public static final byte CODE_PAGE_1256_ARABIC = (byte) 0x28;

    // Print characters using Arabic Farsi
    public static final byte CODE_PAGE_FARSI = (byte) 0x1B;

    // Print characters using 775 Baltic
    public static final byte CODE_PAGE_775_BALTIC = (byte) 0x1E;

    // Print characters using 1251 Cyrillic
    public static final byte CODE_PAGE_1251_CYRILLIC = (byte) 0x1C;

    // Print characters using 737 Greek
    public static final byte CODE_PAGE_737_GREEK = (byte) 0x1D;

    // Print characters using 928 Greek
    public static final byte CODE_PAGE_928_GREEK = (byte) 0x26;

    // Print characters using 855 Cyrillic
    public static final byte CODE_PAGE_855_CYRILLIC = (byte) 0x24;

    // Print characters using 857 Turkish
    public static final byte CODE_PAGE_857_TURKISH = (byte) 0x25;

    // Print characters using 864 Arabic
    public static final byte CODE_PAGE_864_ARABIC = (byte) 0x16;

    // Print characters using 1258 Vietnam
    public static final byte CODE_PAGE_1258_VIETNAM = (byte) 0x29;

    // Print characters using Khmer (Cambodia)
    public static final byte CODE_PAGE_KHMER_CAMBODIA = (byte) 0x2A;

    /** Double byte font */
    public static final byte DOUBLE_BYTE_FONT_KS5601 = (byte) 0x7C; // Korean
    public static final byte DOUBLE_BYTE_FONT_BIG5 = (byte) 0x7D; // Chinese
                                                                  // traditional
    public static final byte DOUBLE_BYTE_FONT_GB2312 = (byte) 0x7E; // Chinese
                                                                    // simplified
    public static final byte DOUBLE_BYTE_FONT_SHIFT_JIS = (byte) 0x7F; // Japan

    /** Print speed */
    public static final int PRINT_SPEED_LOW = 0;
    public static final int PRINT_SPEED_MEDIUM = 1;
    public static final int PRINT_SPEED_HIGH = 2;

    /** Print density */
    public static final int PRINT_DENSITY_LIGHT = 0;
    public static final int PRINT_DENSITY_DEFAULT = 1;
    public static final int PRINT_DENSITY_DARK = 2;

    /** Print orientation */
    public static final int DIRECTION_0_DEGREE_ROTATION = 0;
    public static final int DIRECTION_90_DEGREE_ROTATION = 1;
    public static final int DIRECTION_180_DEGREE_ROTATION = 2;
    public static final int DIRECTION_270_DEGREE_ROTATION = 3;

    /** Printer id */
    public static final int PRINTER_ID_MODEL_ID = 1;
    public static final int PRINTER_ID_TYPE_ID = 2;
    public static final int PRINTER_ID_FEATURE_ID = 3;
    public static final int PRINTER_ID_FIRMWARE_VERSION = 65;
    public static final int PRINTER_ID_MANUFACTURER = 66;
    public static final int PRINTER_ID_PRINTER_MODEL = 67;
    public static final int PRINTER_ID_PRODUCT_SERIAL = 68;
    public static final int PRINTER_ID_CODE_PAGE = 69;

    /** Auto status */
    public static final int AUTO_STATUS_UNRECOVERABLE_ERROR = 2;
    /**
     * These values are not distinct bits. NO_PAPER (12) contains AUTO_RECOVERABLE_ERROR (4) and
     * OFF_LINE (8), so a bit test for either of those also matches it.
     */
    public static final int AUTO_STATUS_AUTO_RECOVERABLE_ERROR = 4;
    public static final int AUTO_STATUS_OFF_LINE = 8;
    public static final int AUTO_STATUS_NO_PAPER = 12;
    public static final int AUTO_STATUS_COVER_OPEN = 32;
    public static final int AUTO_STATUS_PAPER_FED = 64;

    /** Printer status */
    public static final int STATUS_NORMAL = 0; // Normal
    public static final int STATUS_COVER_OPEN = 4; // Cover Open
    public static final int STATUS_PAPER_FED = 8; // Paper Feed
    /**
     * PAPER_NOT_PRESENT (96) is STATUS_TPH_OVEY_LOW_VOLTAGE (32) plus STATUS_ERROR_OCCURRED (64),
     * and PAPER_NEAR_END (12) is COVER_OPEN plus PAPER_FED. Compare these values for equality; bit
     * tests would match the others too.
     */
    public static final int STATUS_PAPER_NOT_PRESENT = 96; // Paper Not Present
    public static final int STATUS_PAPER_NEAR_END = 12; // Paper Near-end
    public static final int STATUS_TPH_OVEY_LOW_VOLTAGE = 32;
    public static final int STATUS_ERROR_OCCURRED = 64; // Error Occurred
    /**
     * This has the same value as STATUS_TPH_OVEY_LOW_VOLTAGE, so the two cannot be told apart by
     * value.
     */
    public static final int STATUS_PRINTING_STOPPED = 32; // Printing stopped

    /** The services of the printer */
    private ServiceManager mServiceManager;
    private Handler mApplicationHandler;
    private boolean mIsPageMode;

    /** Drawer kick-out connector pin number */
    public static final int DRAWER_CONNECTOR_PIN2 = 0;
    public static final int DRAWER_CONNECTOR_PIN5 = 1;

    /** Process of service */
    public static final int PROCESS_NONE = 0;
    public static final int PROCESS_RESPONSE = 1;
    public static final int PROCESS_GET_STATUS = 2;
    public static final int PROCESS_GET_STATUS1 = 3;
    public static final int PROCESS_GET_STATUS2 = 4;
    public static final int PROCESS_GET_PRINTER_ID = 5;
    public static final int PROCESS_AUTO_STATUS_BACK = 6;
    public static final int PROCESS_EXECUTE_DIRECT_IO = 9;
    public static final int PROCESS_SET_SINGLE_BYTE_FONT = 10;
    public static final int PROCESS_SET_DOUBLE_BYTE_FONT = 11;
    public static final int PROCESS_GET_DOUBLE_BYTE_FONT = 13;
    public static final int PROCESS_GET_NV_IMAGE_KEY_CODES = 18;
    public static final int PROCESS_DEFINE_NV_IMAGE = 19;
    public static final int PROCESS_REMOVE_NV_IMAGE = 20;
    public static final int PROCESS_UPDATE_FIRMWARE = 21;
    public static final int PROCESS_KICK_OUT_CASH_DRAWER = 32;
    public static final int PROCESS_CONNECTED = 22;

    /** Key names */
    public static final String EXECUTE_DIRECT_IO = "EXECUTE_DIRECT_IO";
    public static final String NV_IMAGE_KEY_CODES = "nv_image_key_codes";

    /**
     * Constructor
     *
     * @param context
     *            The UI Activity Context.
     * @param handler
     *            A Handler to get notifications about connect / disconnect
     *            status / data transfers.
     */
    public Printer(Context context, Handler handler, Looper looper) {
        // The hash code given to the service manager also goes with every error message from this
        // class. That lets one handler tell several Printer instances apart.
        if (D) {
            Log.i(TAG, "+++ PRINTER +++");
            Log.d(TAG, "Build.VERSION.CODENAME: " + Build.VERSION.CODENAME + "\n" +
                "Build.VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL + "\n" +
                "Build.VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n" +
                "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT + "\n" +
                "Build.BOARD: " + Build.BOARD + "\n" +
                "Build.BOOTLOADER: " + Build.BOOTLOADER + "\n" +
                "Build.BRAND: " + Build.BRAND + "\n" +
                "Build.CPU_ABI: " + Build.CPU_ABI + "\n" +
                "Build.CPU_ABI2: " + Build.CPU_ABI2 + "\n" +
                "Build.DEVICE: " + Build.DEVICE + "\n" +
                "Build.DISPLAY: " + Build.DISPLAY + "\n" +
                "Build.FINGERPRINT: " + Build.FINGERPRINT + "\n" +
                "Build.HARDWARE: " + Build.HARDWARE + "\n" +
                "Build.HOST: " + Build.HOST + "\n" +
                "Build.ID: " + Build.ID + "\n" +
                "Build.MANUFACTURER: " + Build.MANUFACTURER + "\n" +
                "Build.MODEL: " + Build.MODEL + "\n" +
                "Build.PRODUCT: " + Build.PRODUCT + "\n" +
                "Build.SERIAL: " + Build.SERIAL + "\n" +
                "Build.TAGS: " + Build.TAGS + "\n" +
                "Build.TIME: " + Build.TIME + "\n" +
                "Build.TYPE: " + Build.TYPE + "\n" +
                "Build.USER: " + Build.USER);
        }

        // Set the handler of UI
        mApplicationHandler = handler;

        // Create mServiceManager.
        mServiceManager = new ServiceManager(hashCode(), context, handler, looper);
    }

    /**
     * Call for finding Bluetooth printer.
     */
    public void findBluetoothPrinters() {
        if (D) {
            Log.i(TAG, "++ findBluetoothPrinters() ++");
        }

        mServiceManager.findBluetoothPrinters();
    }

    /**
     * Method for connecting with Bluetooth printer using an insecure socket.
     *
     * @param address
     *            Bluetooth address of the printer.
     */
    public void connect(String address) {
        if (D) {
            Log.i(TAG, "++ connect(" + address + ") ++");
        }

        mServiceManager.connect(address, false);
    }

    /**
     * Method for connecting with Bluetooth printer.
     *
     * @param address
     *            Bluetooth address of the printer.
     * @param secure
     *            Socket Security type - Secure (true) , Insecure (false)
     */
    public void connect(String address, boolean secure) {
        if (D) {
            Log.i(TAG, "++ connect(" + address + ", " + secure + ") ++");
        }

        mServiceManager.connect(address, secure);
    }

    /**
     * Method for connecting with network printer.
     *
     * @param host
     *            Host name or IP address of the printer.
     * @param port
     *            Port of the printer.
     * @param timeout
     *            Connection timeout.
     */
    public void connect(String host, int port, int timeout) {
        if (D) {
            Log.i(TAG, "++ connect(" + host + ", " + port + ", " + timeout + ") ++");
        }

        mServiceManager.connect(host, port, timeout);
    }

    /**
     * Method for connecting with the printer found recently.
     */
    public void connect() {
        if (D) {
            Log.i(TAG, "++ connect() ++");
        }

        mServiceManager.connect();
    }

    /**
     * Method for finding USB printers.
     */
    public void findUsbPrinters() {
        if (D) {
            Log.d(TAG, "++ findUsbPrinters() ++");
        }

        mServiceManager.findUsbPrinters();
    }

    /**
     * Method for connecting with USB printer.
     *
     * @param device
     *            USB printer device
     */
    public void connect(UsbDevice device) {
        if (D) {
            Log.i(TAG, "++ connect(" + device + ") ++");
        }

        mServiceManager.connect(device);
    }

    /**
     * Method for finding network printer.
     *
     * @param timeout
     *            Search timeout.
     */
    public void findNetworkPrinters(int timeout) {
        mServiceManager.findNetworkPrinters(timeout);
    }

    /**
     * Disconnect with the printer.
     */
    public void disconnect() {
        if (D) {
            Log.i(TAG, "++ disconnect() ++");
        }

        // Sent while the link is still open, so auto status back is turned off on the printer
        // before the connection drops.
        automateStatusBack(false);

        mServiceManager.disconnect();
    }

    /**
     * Shut down.
     */
    public void shutDown() {
        if (D) {
            Log.i(TAG, "++ shutDown() ++");
        }

        disconnect();

        mServiceManager.shutDown();
        // After shutDown this instance cannot be reused; any later call on it throws
        // NullPointerException.
        mServiceManager = null;
    }

    /**
     * Method for getting the printer status.
     */
    public void getStatus() {
        if (D) {
            Log.i(TAG, "++ getStatus() ++");
        }

        // 3 is the value of PROCESS_GET_STATUS1.
        mServiceManager.executeCommand(3, 0);

    }

    /**
     * Method for getting the MAC address of the printer.
     *
     * @return The MAC address of the printer.
     */
    public String getMacAddress() {
        if (D) {
            Log.i(TAG, "++ getMacAddress() ++");
        }

        return mServiceManager.getMacAddress();
    }

    /**
     * Method for initializing the printer.
     */
    public void initialize() {
        if (D) {
            Log.i(TAG, "++ initialize() ++");
        }

        mServiceManager.executeCommand(Command.INITIALIZATION, false);
    }

    /**
     * Method for sending commands directly to printer.
     *
     * @param command
     *            The commands to send.
     * @param getResponse
     *            A response will be expected or not.
     */
    public void executeDirectIo(byte[] command, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ directIo(" + command + ", " + getResponse + ") ++");
        }

        // A null or empty command is ignored without a message.
        if (command == null || command.length == 0) {
            return;
        }

        // Only commands that expect a reply go through PROCESS_EXECUTE_DIRECT_IO. Other commands
        // are sent as raw bytes, with no security code added.
        if (getResponse) {
            mServiceManager.executeCommand(Printer.PROCESS_EXECUTE_DIRECT_IO, command);
        } else {
            mServiceManager.executeCommand(command, false);
        }
    }

    /**
     * Method for print text.
     *
     * @param s
     *            The text to print.
     * @param justification
     *            Alignment of text
     * @param attribute
     *            Font attribute of text
     * @param cs
     *            Character size
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printText(String s, int justification, int attribute, int cs, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printText(" + s + ", " + justification + ", " + attribute + ", " + cs
                    + ", " + getResponse + ") ++");
        }

        printText(s, justification, attribute, cs, Locale.getDefault(), getResponse);
    }

    /**
     * @param s
     *            The text to print.
     * @param justification
     *            Alignment of text
     * @param attribute
     *            Font attribute of text
     * @param cs
     *            Character size
     * @param locale
     *            Language specifying the area
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printText(String s, int justification, int attribute, int cs, Locale locale,
        boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printText(" + s + ", " + justification + ", " + attribute + ", " + cs
                    + ", " + locale + ", " + getResponse + ") ++");
        }

        if (s == null) {
            return;
        }

        // The string is reversed before it is encoded, so each character's encoded bytes stay in
        // order. StringBuffer.reverse keeps surrogate pairs together.
        if ((attribute & TEXT_ATTRIBUTE_REVERSE_ORDER) == TEXT_ATTRIBUTE_REVERSE_ORDER) {
            s = new StringBuffer(s).reverse().toString();
            if (D) {
                Log.d(TAG, "reverse order: " + s);
            }
        }

        // Encoding uses the code page currently held by the service manager, not one passed by the
        // caller.
        byte[] data = CodePageManager.getBytes(s, locale, mServiceManager.getCodePage());
        // The sum counts only the LEFT, A and OFF variants. Every CENTER, RIGHT, B, C, 1DOT, 2DOT
        // and ON command must be the same length, or the buffer overflows. The first + 1 is the
        // character size byte.
        int size = Command.ALIGNMENT_LEFT.length + Command.DEVICE_FONT_A.length
                + Command.UNDERLINE_OFF.length + Command.EMPHASIZED_OFF.length
                + Command.REVERSE_OFF.length + Command.CHARACTER_SIZE.length + 1 + data.length + 1;
        byte[] securityCode = null;
        // Outside page mode, every text command starts with a security code prefix.
        if (!mIsPageMode) {
            securityCode = com.printer.posbank.property.SecurityManager.getSecurityCode();
            size += securityCode.length;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);

        // add the security code.
        if (!mIsPageMode) {
            byteBuffer.put(securityCode);
        }

        // add the justification.
        if (justification == ALIGNMENT_CENTER) {
            byteBuffer.put(Command.ALIGNMENT_CENTER);
        } else if (justification == ALIGNMENT_RIGHT) {
            byteBuffer.put(Command.ALIGNMENT_RIGHT);
        } else {
            byteBuffer.put(Command.ALIGNMENT_LEFT);
        }

        // add the font attribute.
        if ((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B) {
            // Bit 1 is tested before bit 2, so attribute 3 selects font B. Font A (0) is the
            // fallback when neither bit is set.
            byteBuffer.put(Command.DEVICE_FONT_B);
        } else if ((attribute & TEXT_ATTRIBUTE_FONT_C) == TEXT_ATTRIBUTE_FONT_C) {
            byteBuffer.put(Command.DEVICE_FONT_C);
        } else {
            byteBuffer.put(Command.DEVICE_FONT_A);
        }

        // Add the underline_ON/OFF attribute.
        if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1) {
            // UNDERLINE1 is tested first, so it wins when both underline bits are set.
            byteBuffer.put(Command.UNDERLINE_1DOT_THICK);
        } else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2) {
            byteBuffer.put(Command.UNDERLINE_2DOT_THICK);
        } else {
            byteBuffer.put(Command.UNDERLINE_OFF);
        }

        // Add the print emphasized attribute.
        if ((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED) {
            byteBuffer.put(Command.EMPHASIZED_ON);
        } else {
            byteBuffer.put(Command.EMPHASIZED_OFF);
        }

        // Add the reverse mode attribute.
        if ((attribute & TEXT_ATTRIBUTE_REVERSE) == TEXT_ATTRIBUTE_REVERSE) {
            byteBuffer.put(Command.REVERSE_ON);
        } else {
            byteBuffer.put(Command.REVERSE_OFF);
        }

        // Add the character size.
        byteBuffer.put(Command.CHARACTER_SIZE);
        // cs is cast to one byte. One TEXT_SIZE_HORIZONTAL value ORed with one TEXT_SIZE_VERTICAL
        // value gives, for example, HORIZONTAL2 | VERTICAL3 = 16 + 2 = 18.
        byteBuffer.put((byte) cs);

        // Add data.
        byteBuffer.put(data);

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);
    }

    /**
     * Method for print a 1D barcode.
     *
     * @param data
     *            The data that will be coded as a 1D barcode.
     * @param barCodeSystem
     *            Barcode type
     * @param justification
     *            Alignment of barcode
     * @param barWidth
     *            Barcode width
     * @param height
     *            Barcode height
     * @param hriPosition
     *            Position of HRI
     * @param getResponse
     *            A response will be expected or not.
     */
    public void print1dBarcode(String data, int barCodeSystem, int justification, int barWidth,
            int height, int hriPosition, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ print1dBarcode(" + data + ", " + barCodeSystem + ", " + justification
                    + ", " + barWidth + ", " + height + ", " + hriPosition + ", " + getResponse
                    + ") ++");
        }

        if (data == null || data.length() == 0) {
            return;
        }

        int capacity;
        byte[] securityCode;
        ByteBuffer byteBuffer;

        // Only the nine BAR_CODE_ constants are handled. Any other type falls to default and
        // returns with nothing sent and no error message.
        switch (barCodeSystem) {
        case BAR_CODE_UPC_A:
        case BAR_CODE_UPC_E:
        case BAR_CODE_EAN13:
        case BAR_CODE_EAN8:
        case BAR_CODE_CODE39:
        case BAR_CODE_ITF:
        case BAR_CODE_CODABAR:
        case BAR_CODE_CODE93:
        case BAR_CODE_CODE128:
            byte[] barCode1DData = BarCodeManager.get1DBarCode(data.getBytes(), barCodeSystem,
                justification, barWidth, height, hriPosition);
            // A null result from BarCodeManager means the arguments were rejected. The application
            // is told through MESSAGE_ERROR_INVALID_ARGUMENT with this instance's hash code.
            if (barCode1DData == null) {
                mApplicationHandler.obtainMessage(
                    Printer.MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
                return;
            }

            capacity = barCode1DData.length;
            securityCode = null;
            if (!mIsPageMode) {
                securityCode = com.printer.posbank.property.SecurityManager.getSecurityCode();
                capacity += securityCode.length;
            }
            byteBuffer = ByteBuffer.allocate(capacity);

            // add the security code.
            if (!mIsPageMode) {
                byteBuffer.put(securityCode);
            }

            // add barcode data.
            byteBuffer.put(barCode1DData);

            mServiceManager.executeCommand(byteBuffer.array(), getResponse);

            break;

        default:
            break;
        }
    }

    /**
     * Method for print a PDF417 barcode.
     *
     * @param data
     *            The data that will be coded as a PDF417 barcode.
     * @param justification
     *            Alignment of barcode
     * @param widthMultiplier
     *            Expanding of width multiplier
     * @param heightMultiplier
     *            Expanding of height multiplier
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printPdf417(String data, int justification, int widthMultiplier,
        int heightMultiplier, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printPdf417(" + data + ", " + justification + ", " + widthMultiplier
                    + ", " + heightMultiplier + ") ++");
        }

        byte[] barCodePdf417Data = BarCodeManager.getPdf417(data.getBytes(), widthMultiplier,
                heightMultiplier);

        int capacity;
        capacity = Command.ALIGNMENT_LEFT.length + barCodePdf417Data.length;

        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        // add justification
        switch (justification) {
        case ALIGNMENT_CENTER:
            byteBuffer.put(Command.ALIGNMENT_CENTER);
            break;
        case ALIGNMENT_RIGHT:
            byteBuffer.put(Command.ALIGNMENT_RIGHT);
            break;
        case ALIGNMENT_LEFT:
        default:
            byteBuffer.put(Command.ALIGNMENT_LEFT);
            break;
        }

        // add barcode data.
        byteBuffer.put(barCodePdf417Data);

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);
    }

    /**
     * Method for print a QR code.
     *
     * @param data
     *            A QR code
     * @param justification
     *            Alignment of barcode
     * @param model
     *            QR code model
     * @param size
     *            Module size
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printQrCode(String data, int justification, int model, int size, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printQrCode(" + data + ", " + justification + ", " + model + ", " + size
                    + ", " + getResponse + ") ++");
        }

        // Without an explicit level, QR codes use error correction level L.
        printQrCode(data, justification, model, size, QR_CODE_ERROR_CORRECTION_LEVEL_L,
            getResponse);
    }

    /**
     * Method for print a QR code.
     *
     * @param data
     *            A QR code
     * @param justification
     *            Alignment of barcode
     * @param model
     *            QR code model
     * @param size
     *            Module size
     * @param errorCorrectionLevel
     *            Error correction level
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printQrCode(String data, int justification, int model, int size,
        int errorCorrectionLevel, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printQrCode(" + data + ", " + justification + ", " + model + ", " + size
                    + ", " + errorCorrectionLevel + ", " + getResponse + ") ++");
        }

        byte[] barCodeQrCodeData = BarCodeManager.getQrCode(data.getBytes(), model, size,
                errorCorrectionLevel, 0);

        if (barCodeQrCodeData == null) {
            // report an invalid argument if no QR code data was made
            mApplicationHandler.obtainMessage(Printer.MESSAGE_ERROR_INVALID_ARGUMENT, hashCode())
                    .sendToTarget();
            return;
        }

        int capacity;
        capacity = barCodeQrCodeData.length;
        // In page mode no justification command is sent, so the QR code is placed as the page
        // layout dictates.
        if (!mIsPageMode) {
            capacity += Command.ALIGNMENT_LEFT.length;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        if (!mIsPageMode) {
            // add justification
            switch (justification) {
            case ALIGNMENT_CENTER:
                byteBuffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                byteBuffer.put(Command.ALIGNMENT_RIGHT);
                break;
            case ALIGNMENT_LEFT:
            default:
                byteBuffer.put(Command.ALIGNMENT_LEFT);
                break;
            }
        }

        // add barcode data.
        byteBuffer.put(barCodeQrCodeData);

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);
    }

    /**
     * Method for print a QR code.
     *
     * @param data
     *            A QR code
     * @param justification
     *            Alignment of barcode
     * @param model
     *            QR code model
     * @param size
     *            Module size
     * @param errorCorrectionLevel
     *            Error correction level
     * @param version
     *            QR code version
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printQrCode(String data, int justification, int model, int size,
        int errorCorrectionLevel, int version, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printQrCode(" + data + ", " + justification + ", " + model + ", " + size
                    + ", " + errorCorrectionLevel + ", " + version + ", " + getResponse + ") ++");
        }

        byte[] barCodeQrCodeData = BarCodeManager.getQrCode(data.getBytes(), model, size,
            errorCorrectionLevel, version);

        if (barCodeQrCodeData == null) {
            // report an invalid argument if no QR code data was made
            mApplicationHandler.obtainMessage(Printer.MESSAGE_ERROR_INVALID_ARGUMENT, hashCode())
                    .sendToTarget();
            return;
        }

        int capacity;
        capacity = barCodeQrCodeData.length;
        if (!mIsPageMode) {
            capacity += Command.ALIGNMENT_LEFT.length;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        if (!mIsPageMode) {
            // add justification
            switch (justification) {
            case ALIGNMENT_CENTER:
                byteBuffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                byteBuffer.put(Command.ALIGNMENT_RIGHT);
                break;
            case ALIGNMENT_LEFT:
            default:
                byteBuffer.put(Command.ALIGNMENT_LEFT);
                break;
            }
        }

        // add barcode data.
        byteBuffer.put(barCodeQrCodeData);

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);

        // The overflow check runs after the data has been sent. The code is still printed, and the
        // invalid-argument message follows it.
        if (BarCodeManager.isOverFlow()) {
            // report if QR code size is overflow
            mApplicationHandler.obtainMessage(Printer.MESSAGE_ERROR_INVALID_ARGUMENT, hashCode())
                    .sendToTarget();
        }
    }

    /**
     * Method for feed line of paper.
     *
     * @param numberOfLines
     *            Number of lines to feed
     * @param getResponse
     *            A response will be expected or not.
     */
    public void lineFeed(int numberOfLines, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ lineFeed(" + numberOfLines + ", " + getResponse + ") ++");
        }

        // One byte per line feed, so the buffer length equals the count. Zero sends an empty
        // command, and a negative count makes ByteBuffer.allocate throw IllegalArgumentException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(numberOfLines);
        for (int i = 0; i < numberOfLines; i++) {
            byteBuffer.put(Command.LINE_FEED);
        }

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);
    }

    /**
     * Method for feed and cut a paper.
     *
     * @param lineFeed
     *            Number of lines to feed before cut
     * @param getResponse
     *            A response will be expected or not.
     */
    public void cutPaper(int lineFeed, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ cutPaper(" + lineFeed + ", " + getResponse + ") ++");
        }

        int capacity = Command.PARTIAL_CUT.length + 1;
        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        // add cutting command.
        byteBuffer.put(Command.PARTIAL_CUT);

        // A feed outside one byte's range becomes 0 and is not clamped to the nearest limit, so
        // 300 feeds nothing.
        if (lineFeed < 0 || lineFeed > 255) {
            lineFeed = 0;
        }

        // add cutting line feed.
        byteBuffer.put((byte) lineFeed);

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);
    }

    /**
     * Method for cut a paper.
     *
     * @param getResponse
     *            A response will be expected or not.
     */
    public void cutPaper(boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ cutPaper(" + getResponse + ") ++");
        }

        mServiceManager.executeCommand(Command.PARTIAL_CUT_NO_FEED, getResponse);
    }

    /**
     * Method for print a PDF file
     *
     * @param path
     *            PDF file path
     * @param page
     *            Page number to print
     * @param level
     *            Threshold value
     * @param dither
     *            Dither process enable or disable
     * @param compress
     *            Run-length compression enable or disable
     * @param getResponse
     *            A response will be expected or not.
     */

    public void printPdf(String path, int page, int level, boolean dither, boolean compress,
        boolean getResponse) {
        if (D) {
            Log.i(TAG, "printPdf(" + path + ", " + page + ", " + level + "," + dither + ", "
                    + compress + ", " + getResponse + ")");
        }
        try {
            // Probing the optional PDF library first turns a missing dependency into
            // MESSAGE_ERROR_CLASSES_NOT_FOUND, instead of a NoClassDefFoundError when PDFFile is
            // first used.
            Class.forName("net.sf.andpdf.nio.ByteBuffer");
            Class.forName("com.sun.pdfview.PDFFile");
            Class.forName("com.sun.pdfview.PDFPage");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            mApplicationHandler.obtainMessage(Printer.MESSAGE_ERROR_CLASSES_NOT_FOUND, hashCode())
                    .sendToTarget();
            return;
        }

        int lastFileExtensionIndex = path.lastIndexOf('.');
        String strFileExtension = path.substring(Math.max(lastFileExtensionIndex, 0));
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(strFileExtension);

        if (fileExtension != null) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String type = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

            // Only files whose extension maps to application/pdf are printed. Any other file
            // returns with no message to the application.
            if ("application/pdf".equals(type)) {
                File file = new File(path);
                RandomAccessFile raf;
                try {
                    raf = new RandomAccessFile(file, "r");
                    FileChannel channel = raf.getChannel();
                    MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0,
                        channel.size());
                    net.sf.andpdf.nio.ByteBuffer bb = net.sf.andpdf.nio.ByteBuffer.NEW(buf);

                    PDFFile pdfFile = new PDFFile(bb);
                    PDFPage pdfPage = pdfFile.getPage(page, true);
                    float pgWidth = pdfPage.getWidth();
                    float pgHeight = pdfPage.getHeight();

                    // Making Image from PDF
                    Bitmap bitmap = pdfPage.getImage((int) pgWidth, (int) pgHeight, null, true, true);
                    // This calls the overload that takes dither and compress, so those flags apply
                    // to the rendered page as for any bitmap.
                    printBitmap(bitmap, ALIGNMENT_CENTER, BITMAP_WIDTH_FULL, level, dither,
                            compress, getResponse);
                } catch (FileNotFoundException e) {
                    // I/O failures are only logged; the application gets no message for them.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method for print a bitmap file.
     *
     * @param pathName
     *            Path name of bitmap file
     * @param justification
     *            Alignment of bitmap
     * @param printWidth
     *            Bitmap width to print
     * @param level
     *            Threshold value
     * @param dither
     *            Dither process enable or disable
     * @param compress
     *            Run-length compression enable or disable
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printBitmap(String pathName, int justification, int printWidth, int level,
        boolean dither, boolean compress, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printBitmap(" + pathName + ", " + justification + ", " + printWidth
                    + ", " + getResponse + ") ++");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // RGB_565 uses two bytes per pixel instead of four, halving the decoded bitmap's memory.
        // If the file cannot be decoded, decodeFile returns null and the overload returns without
        // printing.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bmp = BitmapFactory.decodeFile(pathName, options);
        printBitmap(bmp, justification, printWidth, level, dither, compress, getResponse);
    }

    /**
     * Method for print a bitmap file.
     *
     * @param bmp
     *            Bitmap image
     * @param justification
     *            Alignment of bitmap
     * @param printWidth
     *            Bitmap width to print
     * @param level
     *            Threshold value
     * @param dither
     *            Dither process enable or disable
     * @param compress
     *            Run-length compression enable or disable
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printBitmap(Bitmap bmp, int justification, int printWidth, int level, boolean dither,
        boolean compress, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printBitmap(" + bmp + ", " + justification + ", " + printWidth + ", "
                    + getResponse + ") ++");
        }
        // With dither set, the compress flag is ignored. The image goes through the overload that
        // converts with the last flag true and is sent as uncompressed raster sections.
        if (dither) {
            printBitmap(bmp, justification, printWidth, level, getResponse);
            return;
        }

        if (bmp == null) {
            return;
        }
        final int MAX_WIDTH = mServiceManager.getMaxWidth();

        // BITMAP_WIDTH_FULL (-1) means the printer's maximum width. BITMAP_WIDTH_NONE (0) and any
        // other negative value mean the bitmap's own width. The result is then capped at the
        // maximum, so an 800-dot bitmap never goes wider than the printer allows.
        if (printWidth == BITMAP_WIDTH_FULL) {
            printWidth = MAX_WIDTH;
        } else if (printWidth == BITMAP_WIDTH_NONE || printWidth < 0) {
            printWidth = bmp.getWidth();
        }
        if (printWidth > MAX_WIDTH) {
            printWidth = MAX_WIDTH;
        }

        int bmpHeight = BitmapManager.getBitmapHeight(bmp, printWidth);
        if (D) {
            Log.d(TAG, "bitmap width: " + printWidth + ", bitmap height: " + bmpHeight);
        }
        // The last argument is false here and true on the dither path; that is the only difference
        // between the two conversions.
        byte[] printerData = BitmapManager.bitmap2printerData(bmp, printWidth, level, 0, false);

        // In the compressed path the alignment is sent on its own, with no response. The
        // run-length data then goes in a single command and is not split by MAX_BITMAP_HEIGHT.
        if (compress) {
            switch (justification) {
            case ALIGNMENT_CENTER:
                mServiceManager.executeCommand(Command.ALIGNMENT_CENTER, false);
                break;
            case ALIGNMENT_RIGHT:
                mServiceManager.executeCommand(Command.ALIGNMENT_RIGHT, false);
                break;
            case ALIGNMENT_LEFT:
            default:
                mServiceManager.executeCommand(Command.ALIGNMENT_LEFT, false);
                break;
            }

            // Only this command waits for a response when getResponse is set.
            mServiceManager.executeCommand(
                RunLengthEncoding.encode(printerData, printWidth, bmpHeight), getResponse);
        } else {
            printRasterBitImage(printerData, printWidth, bmpHeight, justification, getResponse);
        }
    }

    /**
     * Method for print a bitmap file.
     *
     * @param pathName
     *            Path name of bitmap file
     * @param justification
     *            Alignment of bitmap
     * @param printWidth
     *            Bitmap width to print
     * @param level
     *            Threshold value
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printBitmap(String pathName, int justification, int printWidth, int level,
            boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printBitmap(" + pathName + ", " + justification + ", " + printWidth
                    + ", " + level + ") ++");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Decoding and conversion are inside the try, so running out of heap on a large file is
        // reported as MESSAGE_ERROR_OUT_OF_MEMORY instead of ending the thread.
        try {
            Bitmap bmp = BitmapFactory.decodeFile(pathName, options);
            printBitmap(bmp, justification, printWidth, level, getResponse);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            mApplicationHandler
                .obtainMessage(Printer.MESSAGE_ERROR_OUT_OF_MEMORY, hashCode())
                .sendToTarget();
        }
    }

    /**
     * Method for print a bitmap file.
     *
     * @param bmp
     *            Bitmap image
     * @param justification
     *            Alignment of bitmap
     * @param printWidth
     *            Bitmap width to print
     * @param level
     *            Threshold value
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printBitmap(Bitmap bmp, int justification, int printWidth, int level,
            boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printBitmap(" + bmp + ", " + justification + ", " + printWidth + ", "
                    + level + ") ++");
        }

        if (bmp == null) {
            return;
        }
        final int MAX_WIDTH = mServiceManager.getMaxWidth();

        if (printWidth == BITMAP_WIDTH_FULL) {
            printWidth = MAX_WIDTH;
        } else if (printWidth == BITMAP_WIDTH_NONE || printWidth < 0) {
            printWidth = bmp.getWidth();
        }
        if (printWidth > MAX_WIDTH) {
            printWidth = MAX_WIDTH;
        }

        byte[] printerData = null;
        // Any runtime failure in conversion is reported to the application as
        // MESSAGE_ERROR_OUT_OF_MEMORY, and nothing is sent.
        try {
            printerData = BitmapManager.bitmap2printerData(bmp, printWidth, level, 0, true);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            mApplicationHandler.obtainMessage(Printer.MESSAGE_ERROR_OUT_OF_MEMORY, hashCode())
                    .sendToTarget();
            return;
        }

        int bmpHeight = BitmapManager.getBitmapHeight(bmp, printWidth);

        // This is the uncompressed path, split into sections of at most MAX_BITMAP_HEIGHT rows.
        printRasterBitImage(printerData, printWidth, bmpHeight, justification, getResponse);
    }

    /**
     * Sends the image as one or more raster commands of at most MAX_BITMAP_HEIGHT rows each. Data
     * must hold height rows of BitmapManager.bytesOfWidth(width) bytes, row after row.
     */
    private void printRasterBitImage(byte[] data, int width, int height, int justification,
            boolean getResponse) {
        int numberPrintingLoopFullBeforeSending;

        numberPrintingLoopFullBeforeSending = 1;

        if (height > MAX_BITMAP_HEIGHT) {
            // One extra section per further MAX_BITMAP_HEIGHT block. For a height of 4000 that is
            // 1 + 3999 / 1662 = 3 sections, of 1662, 1662 and 676 rows.
            numberPrintingLoopFullBeforeSending =
                    numberPrintingLoopFullBeforeSending + ((height - 1) / MAX_BITMAP_HEIGHT);
        }

        byte[] printDatas;
        int numberOfSection;
        int bytesOfBmpWidth;

        numberOfSection = numberPrintingLoopFullBeforeSending;

        bytesOfBmpWidth = BitmapManager.bytesOfWidth(width);

        for (int i = 0; i < numberOfSection; i++) {
            int numberRow;

            // A section is full while more rows remain past its end. Otherwise it takes the
            // remainder, which is 4000 - 2 * 1662 = 676 in the example above.
            if (height > ((i+1) * MAX_BITMAP_HEIGHT)) {
                numberRow = MAX_BITMAP_HEIGHT;
            } else {
                numberRow = (height - (i * MAX_BITMAP_HEIGHT));
            }

            // Each section starts i full sections into data. With 72 bytes per row, the second
            // section is copied from offset 1 * 1662 * 72 = 119664.
            printDatas = new byte[numberRow * bytesOfBmpWidth];

            // copy from data
            System.arraycopy(data, i * MAX_BITMAP_HEIGHT * bytesOfBmpWidth, printDatas,
                    0, printDatas.length);

            int capacity;
            // Sized with ALIGNMENT_LEFT's length, so ALIGNMENT_CENTER and ALIGNMENT_RIGHT must be
            // the same length or the put overflows the buffer. The 4 bytes are the width and the
            // row count, two bytes each.
            capacity = Command.ALIGNMENT_LEFT.length + Command.RASTER_BIT_IMAGE_NORMAL.length
                    + 4 + printDatas.length;

            ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

            // add justification
            switch (justification) {
            case ALIGNMENT_CENTER:
                byteBuffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                byteBuffer.put(Command.ALIGNMENT_RIGHT);
                break;
            case ALIGNMENT_LEFT:
            default:
                byteBuffer.put(Command.ALIGNMENT_LEFT);
                break;
            }

            byteBuffer.put(Command.RASTER_BIT_IMAGE_NORMAL);

            int widthOfByte = (bytesOfBmpWidth);
            // Width in bytes, low byte first. For example, 72 goes as 72, 0.
            byteBuffer.put((byte) (widthOfByte % 256));
            byteBuffer.put((byte) (widthOfByte / 256));

            // Row count, low byte first. For example, 1662 goes as 126, 6, since 6 * 256 + 126 =
            // 1662.
            byteBuffer.put((byte) (numberRow % 256));
            byteBuffer.put((byte) (numberRow / 256));

            // add image data.
            byteBuffer.put(printDatas);

            // only the last section waits for a response
            mServiceManager.executeCommand(byteBuffer.array(), (i < (numberOfSection - 1) ?
                false : getResponse));
        }
    }

    /**
     * Method for converting a bitmap file to mono pixels. The result is sent
     * to the application handler.
     *
     * @param pathName
     *            Path name of bitmap file
     * @param printWidth
     *            Bitmap width to print
     * @param level
     *            Threshold value
     */
    public void getMonoPixels(String pathName, int printWidth, int level) {
        if (D) {
            Log.i(TAG, "++ getMonoPixels(" + pathName + ", " + printWidth + ", " + level + ") ++");
        }

        // A null path returns without a message. An undecodable file gives a null bitmap, and the
        // overload returns quietly in the same way.
        if (pathName == null) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bmp = BitmapFactory.decodeFile(pathName, options);

        getMonoPixels(bmp, printWidth, level);
    }

    /**
     * Method for converting a bitmap to mono pixels. The result is sent to the
     * application handler.
     *
     * @param bmp
     *            Bitmap image
     * @param printWidth
     *            Bitmap width to print
     * @param level
     *            Threshold value
     */
    public void getMonoPixels(Bitmap bmp, int printWidth, int level) {
        if (D) {
            Log.i(TAG, "++ getMonoPixels(" + bmp + ", " + printWidth + ", " + level + ") ++");
        }

        if (bmp == null) {
            return;
        }

        final int MAX_WIDTH = mServiceManager.getMaxWidth();

        if (printWidth == BITMAP_WIDTH_FULL) {
            printWidth = MAX_WIDTH;
        } else if (printWidth == BITMAP_WIDTH_NONE || printWidth < 0) {
            printWidth = bmp.getWidth();
        }
        if (printWidth > MAX_WIDTH) {
            printWidth = MAX_WIDTH;
        }

        byte[] value;
        try {
            value = BitmapManager.bitmap2printerData(bmp, printWidth, level, 0, true);
        } catch (RuntimeException e) {
            e.printStackTrace();
            mApplicationHandler.obtainMessage(Printer.MESSAGE_ERROR_OUT_OF_MEMORY, hashCode())
                    .sendToTarget();
            return;
        }

        int height = BitmapManager.getBitmapHeight(bmp, printWidth);

        // arg1 is the width in dots, arg2 the height in rows, and obj this instance's hash code.
        // The pixel bytes travel in the bundle under KEY_STRING_MONO_PIXELS. These are the width
        // and height to pass back to printBitmap(byte[], ...).
        Message msg = mApplicationHandler.obtainMessage(Printer.MESSAGE_COMPLETE_PROCESS_BITMAP,
                printWidth, height, hashCode());
        Bundle bundle = new Bundle();
        bundle.putByteArray(Printer.KEY_STRING_MONO_PIXELS, value);
        msg.setData(bundle);
        mApplicationHandler.sendMessage(msg);
    }

    /**
     * Method for print a bitmap with mono pixels.
     *
     * @param monoPixels
     *            Mono pixel image
     * @param justification
     *            Alignment of bitmap
     * @param width
     *            Bitmap width
     * @param height
     *            Bitmap height
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printBitmap(byte[] monoPixels, int justification, int width, int height,
            boolean getResponse) {
        if (D) {
            Log.i(TAG,
                    "++ printBitmap(" + monoPixels + ", " + justification + ", " + width + ", "
                            + height + ", " + getResponse + ") ++");
        }

        if (monoPixels == null) {
            return;
        }

        // Mono pixel data over MAX_BITMAP_SIZE (196480 bytes) is refused and reported as
        // MESSAGE_ERROR_NV_MEMORY_CAPACITY. Unlike printRasterBitImage, this path sends the whole
        // image in one command without splitting by height.
        if (monoPixels.length > MAX_BITMAP_SIZE) {
            mApplicationHandler.obtainMessage(Printer.MESSAGE_ERROR_NV_MEMORY_CAPACITY, hashCode())
                    .sendToTarget();
            return;
        }

        int capacity;
        capacity = Command.ALIGNMENT_LEFT.length + Command.RASTER_BIT_IMAGE_NORMAL.length
                + 4 + monoPixels.length;

        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        // add justification
        switch (justification) {
        case ALIGNMENT_CENTER:
            byteBuffer.put(Command.ALIGNMENT_CENTER);
            break;
        case ALIGNMENT_RIGHT:
            byteBuffer.put(Command.ALIGNMENT_RIGHT);
            break;
        case ALIGNMENT_LEFT:
        default:
            byteBuffer.put(Command.ALIGNMENT_LEFT);
            break;
        }

        // add bitmap print command.
        byteBuffer.put(Command.RASTER_BIT_IMAGE_NORMAL);

        // width is in dots and is converted to bytes per row here. The height goes as given, low
        // byte first.
        int bytesOfBmpWidth = BitmapManager.bytesOfWidth(width);
        byteBuffer.put((byte) (bytesOfBmpWidth % 256));
        byteBuffer.put((byte) (bytesOfBmpWidth / 256));

        byteBuffer.put((byte) (height % 256));
        byteBuffer.put((byte) (height / 256));

        // add mono pixel data.
        byteBuffer.put(monoPixels);

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);
    }

    /**
     * Method for print a line at specified position.
     *
     * @param beginX
     *            X coordinate of the start position
     * @param beginY
     *            Y coordinate of the start position
     * @param endX
     *            X coordinate of the end position
     * @param endY
     *            Y coordinate of the end position
     * @param printLineThickness
     *            Line thickness
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printLine(int beginX, int beginY, int endX, int endY, int printLineThickness,
            boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printLine(" + beginX + ", " + beginY + ", " + endX + ", " + endY + ", "
                    + printLineThickness + ", " + getResponse + ") ++");
        }

        // The 9 extra bytes are four coordinates of two bytes each, plus one thickness byte.
        int capacity = Command.PRINT_LINE.length + 9;

        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        // add line command.
        byteBuffer.put(Command.PRINT_LINE);

        // add the start point, X coordinate.
        byteBuffer.put((byte) (beginX % 256));
        // Coordinates go low byte first, for example 300 as 44, 1.
        byteBuffer.put((byte) (beginX / 256));

        // add the start point, Y coordinate.
        byteBuffer.put((byte) (beginY % 256));
        byteBuffer.put((byte) (beginY / 256));

        // add the end point, X coordinate.
        byteBuffer.put((byte) (endX % 256));
        byteBuffer.put((byte) (endX / 256));

        // add the end point, Y coordinate.
        byteBuffer.put((byte) (endY % 256));
        byteBuffer.put((byte) (endY / 256));

        // add line thickness.
        byteBuffer.put((byte) (printLineThickness));

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);
    }

    /**
     * Method for print a box at specified position
     *
     * @param beginX
     *            X coordinate of the start position
     * @param beginY
     *            Y coordinate of the start position
     * @param endX
     *            X coordinate of the end position
     * @param endY
     *            Y coordinate of the end position
     * @param printLineThickness
     *            Line thickness
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printBox(int beginX, int beginY, int endX, int endY, int printLineThickness,
            boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printBox(" + beginX + ", " + beginY + ", " + endX + ", " + endY + ", "
                    + printLineThickness + ", " + getResponse + ") ++");
        }

        // Same layout as printLine: four two-byte coordinates and one thickness byte.
        int capacity = Command.PRINT_BOX.length + 9;

        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        // add box command.
        byteBuffer.put(Command.PRINT_BOX);

        // add the start point, X coordinate.
        byteBuffer.put((byte) (beginX % 256));
        byteBuffer.put((byte) (beginX / 256));

        // add the start point, Y coordinate.
        byteBuffer.put((byte) (beginY % 256));
        byteBuffer.put((byte) (beginY / 256));

        // add the end point, X coordinate.
        byteBuffer.put((byte) (endX % 256));
        byteBuffer.put((byte) (endX / 256));

        // add the end point, Y coordinate.
        byteBuffer.put((byte) (endY % 256));
        byteBuffer.put((byte) (endY / 256));

        // add line thickness.
        byteBuffer.put((byte) (printLineThickness));

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);
    }

    /**
     * Method for kick out a cash drawer
     *
     * @param pin
     *            PIN number of the drawer kick out connector
     */
    public void kickOutDrawer(int pin) {
        if (D) {
            Log.i(TAG, "++ kickOutDrawer(" + pin + ") ++");
        }

        // pin takes DRAWER_CONNECTOR_PIN2 (0) or DRAWER_CONNECTOR_PIN5 (1), and is passed on
        // without a check.
        mServiceManager.executeCommand(Printer.PROCESS_KICK_OUT_CASH_DRAWER, pin);
    }

    /**
     * Method for define a bitmap image at the NV memory
     *
     * @param pathName
     *            Bitmap file path name
     * @param width
     *            Bitmap file width
     * @param level
     *            Threshold value
     * @param keyCode
     *            Key code of the bitmap image to store in the NV memory
     */
    public void defineNvImage(String pathName, int width, int level, int keyCode) {
        if (D) {
            Log.i(TAG, "++ defineNvImage(" + pathName + ", " + width + ", " + level + ", " + keyCode
                    + ") ++");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
        defineNvImage(bitmap, width, level, keyCode);
    }

    /**
     * Method for define a bitmap image at the NV memory
     *
     * @param bmp
     *            Bitmap image
     * @param width
     *            Bitmap file width
     * @param level
     *            Threshold value
     * @param keyCode
     *            Key code of the bitmap image to store in the NV memory
     */
    public void defineNvImage(Bitmap bmp, int width, int level, int keyCode) {
        if (D) {
            Log.i(TAG, "++ defineNvImage(" + bmp + ", " + width + ", " + level + ", " + keyCode
                    + ") ++");
        }

        if (bmp == null) {
            return;
        }

        final int MAX_WIDTH = mServiceManager.getMaxWidth();

        if (width == BITMAP_WIDTH_FULL) {
            width = MAX_WIDTH;
        } else if (width == BITMAP_WIDTH_NONE || width < 0) {
            width = bmp.getWidth();
        }
        if (width > MAX_WIDTH) {
            width = MAX_WIDTH;
        }

        byte[] printerData = null;
        try {
            printerData = BitmapManager.bitmap2printerData(bmp, width, level, 0, true);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            mApplicationHandler.obtainMessage(Printer.MESSAGE_ERROR_OUT_OF_MEMORY, hashCode())
                    .sendToTarget();
            return;
        }

        // The image data may not exceed 65535 bytes, the largest value a two-byte length holds.
        // Larger images are refused and reported as MESSAGE_ERROR_NV_MEMORY_CAPACITY, and nothing
        // is sent.
        if (printerData.length > MAX_NV_GRAPHIC_SIZE) {
            mApplicationHandler.obtainMessage(Printer.MESSAGE_ERROR_NV_MEMORY_CAPACITY, hashCode())
                    .sendToTarget();
            return;
        }
        int height = BitmapManager.getBitmapHeight(bmp, width);

        if (D) {
            Log.d(TAG, "data.length: " + printerData.length + ", width: " + width + ", height: "
                    + height);
        }

        int capacity;
        // The sum counts these parts in order: the definition header, 2 length bytes, the function
        // bytes, a 2-digit key code, 1 colour byte, 4 bytes of width and height, 1 format byte,
        // and the image data.
        capacity = Command.NV_IMAGE_DEFINITION.length + 2 + Command.NV_IMAGE_DEFINITION_FUNCTION.length
                + 2 + 1 + 4 + 1 + printerData.length;

        if (D) {
            Log.d(TAG, "capacity: " + capacity);
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        byteBuffer.put(Command.NV_IMAGE_DEFINITION);
        // The length is written low byte first. capacity - 5 equals the byte count after these two
        // length bytes only while NV_IMAGE_DEFINITION is 3 bytes long.
        byteBuffer.put((byte) ((capacity - 5) % 256));
        byteBuffer.put((byte) ((capacity - 5) / 256));

        // add nv image definition command.
        byteBuffer.put(Command.NV_IMAGE_DEFINITION_FUNCTION);

        // add the key code.
        byteBuffer.put((byte) (48 + (keyCode / 10)));
        // Key codes are sent as two ASCII decimal digits, so only 0 to 99 map directly. For
        // example, 42 goes as '4', '2' and 7 goes as '0', '7'.
        byteBuffer.put((byte) (48 + (keyCode % 10)));

        // add the color (monotonic).
        byteBuffer.put((byte) 0x01);

        // add the width and height.
        byteBuffer.put((byte) (width % 256));
        // Width is sent in dots here, not in bytes as in the raster command. For example, 384 goes
        // as 128, 1.
        byteBuffer.put((byte) (width / 256));

        byteBuffer.put((byte) (height % 256));
        byteBuffer.put((byte) (height / 256));

        // add the format
        byteBuffer.put((byte) '1');

        // add printer data.
        byteBuffer.put(printerData);

        // The definition goes through PROCESS_DEFINE_NV_IMAGE and not as plain data. The image is
        // only stored here; printNvImage prints it.
        mServiceManager.executeCommand(Printer.PROCESS_DEFINE_NV_IMAGE, byteBuffer.array());
    }

    /**
     * Method for print a bitmap image stored in the NV memory
     *
     * @param keyCode
     *            Key code of the bitmap image which you want to print in the NV
     *            memory
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printNvImage(int keyCode, boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printNvImage(" + keyCode + ", " + getResponse + ") ++");
        }

        int capacity;
        capacity = Command.NV_IMAGE_PRINT.length + 2 + Command.NV_IMAGE_PRINT_FOOTER.length;

        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        // add nv image print command.
        byteBuffer.put(Command.NV_IMAGE_PRINT);

        // add the key code.
        byteBuffer.put((byte) (48 + (keyCode / 10)));
        // The key code uses the same two-digit ASCII form as defineNvImage, so the same key code
        // selects the same image.
        byteBuffer.put((byte) (48 + (keyCode % 10)));

        // add the image color.
        byteBuffer.put(Command.NV_IMAGE_PRINT_FOOTER);

        mServiceManager.executeCommand(byteBuffer.array(), getResponse);
    }

    /**
     * Method for remove images from the NV memory
     *
     * @param keyCode
     *            Key code of the image to remove from the NV memory
     */
    public void removeNvImage(int keyCode) {
        if (D) {
            Log.i(TAG, "++ removeNvImage(" + keyCode + ") ++");
        }

        int capacity;
        capacity = Command.NV_IMAGE_REMOVAL.length + 2;

        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        byteBuffer.put(Command.NV_IMAGE_REMOVAL);
        // The key code uses the same two-digit ASCII form as defineNvImage.
        byteBuffer.put((byte) (48 + (keyCode / 10)));
        byteBuffer.put((byte) (48 + (keyCode % 10)));

        mServiceManager.executeCommand(Printer.PROCESS_REMOVE_NV_IMAGE, byteBuffer.array());
    }

    /**
     * Method for remove all images from the NV memory
     */
    public void removeAllNvImage() {
        if (D) {
            Log.i(TAG, "++ removeAllNvImage() ++");
        }

        // All images are removed through the same process id as a single-image removal; only the
        // command bytes differ.
        mServiceManager.executeCommand(Printer.PROCESS_REMOVE_NV_IMAGE,
            Command.NV_IMAGE_ALL_REMOVAL);
    }

    /**
     * Method for get Key codes of defined images of the printer.
     */
    public void getDefinedNvImageKeyCodes() {
        if (D) {
            Log.i(TAG, "++ getDefinedNvImageKeyCodes() ++");
        }

        mServiceManager.executeCommand(Printer.PROCESS_GET_NV_IMAGE_KEY_CODES, 0);
    }

    /**
     * Method for set single byte font of the printer.
     *
     * @param codePageId
     *            Code page ID
     */
    public void setSingleByteFont(int codePageId) {
        if (D) {
            Log.i(TAG, "++ setSingleByteFont(" + codePageId + ") ++");
        }

        mServiceManager.executeCommand(Printer.PROCESS_SET_SINGLE_BYTE_FONT, codePageId);
    }

    /**
     * Method for get printer id of the printer
     *
     * @param id
     *            Printer ID
     */
    public void getPrinterId(int id) {
        if (D) {
            Log.i(TAG, "++ getPrinterId(" + id + ") ++");
        }

        mServiceManager.executeCommand(Printer.PROCESS_GET_PRINTER_ID, id);
    }

    /**
     * Method for enable or disable the status back of the printer.
     *
     * @param enable
     *            A auto status back mode of the printer. (enable / disable)
     */
    public void automateStatusBack(boolean enable) {
        if (D) {
            Log.i(TAG, "++ automateStatusBack(" + enable + ") ++");
        }

        // This is also called by disconnect with false, so auto status back is turned off on every
        // disconnect.
        if (enable) {
            mServiceManager.executeCommand(Command.ENABLE_ASB, false);
        } else {
            mServiceManager.executeCommand(Command.DISABLE_ASB, false);
        }
    }

    /**
     * Method for update a firmware of the printer.
     *
     * @param binaryFilePath
     *            File to download
     */
    public void updateFirmware(String binaryFilePath) {
        if (D) {
            Log.i(TAG, "++ updateFirmware(" + binaryFilePath + ") ++");
        }

        // Only the path is passed on, as bytes in the platform default charset; the file itself is
        // not read here.
        mServiceManager.executeCommand(Printer.PROCESS_UPDATE_FIRMWARE, binaryFilePath.getBytes());
    }

    /**
     * Method for print a self-test page of the printer.
     *
     * @param getResponse
     *            A response will be expected or not.
     */
    public void printSelfTest(boolean getResponse) {
        if (D) {
            Log.i(TAG, "++ printSelfTest ++");
        }

        mServiceManager.executeCommand(Command.SELF_TEST, getResponse);
    }

}
