/*
 * Writes error lines to the Android log under one fixed tag, prefixing each with the class, line
 * and method of the code that called logError.
 */
package com.cylalix.smartpos.printerreceipt;

import android.util.Log;

final class ReceiptLogger {
    private static String callerTag() {
        // Frame 0 is callerTag and frame 1 is logError, so frame 2 is the caller being reported,
        // giving a prefix like "Class(line:N)[method]".
        StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
        if (stackTraceElements.length < 2) {
            return "";
        } else {
            return stackTraceElements[2].getClassName() + "(line:" + stackTraceElements[2].getLineNumber() + ")[" + stackTraceElements[2].getMethodName() + "]\n";
        }
    }

    static void logError(String message) {
        Log.e("[ReceiptBuilder]", callerTag() + message);
    }

    static void logError(String message, Throwable cause) {
        Log.e("[ReceiptBuilder]", callerTag() + message, cause);
    }
}
