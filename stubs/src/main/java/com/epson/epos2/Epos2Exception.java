/*
 * Stand-in for the Epson ePOS2 SDK's Epos2Exception (not served by any registry): carries the
 * error status the app's request classes switch on.
 */
package com.epson.epos2;

public class Epos2Exception extends Exception {

    public static final int ERR_PARAM = 1;
    public static final int ERR_CONNECT = 2;
    public static final int ERR_TIMEOUT = 3;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_FAILURE = 255;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2Exception status " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public Epos2Exception(int errorStatus, Throwable cause) {
        super("Epos2Exception status " + errorStatus + ": " + cause, cause);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
