/*
 * Stand-in for the Epson ePOS2 SDK's PrinterStatusInfo (not served by any registry): reports
 * whether the stand-in Printer holds an open connection.
 */
package com.epson.epos2.printer;

public class PrinterStatusInfo {

    /**
     * Only this state is carried here; the SDK's status also reports paper and cover state.
     */
    private final int connection;

    PrinterStatusInfo(int connection) {
        this.connection = connection;
    }

    /** Printer.TRUE while connected, Printer.FALSE otherwise. */
    public int getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "PrinterStatusInfo{connection=" + connection + "}";
    }
}
