/*
 * Three darkness levels, parcelled by ordinal in LineObject, so their order is fixed.
 */
package com.cylalix.smartpos.printerreceipt;

/**
 * Print darkness of a line.
 */
public enum EGrayscale {
    LIGHT,
    NORMAL,
    DARK
}
