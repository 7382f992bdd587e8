/*
 * A final class with no fields or methods, so it cannot be subclassed.
 */
package com.dortaren.ezypos_prod.printer_connection_helper;

public final class UtilsPrinter {

}
