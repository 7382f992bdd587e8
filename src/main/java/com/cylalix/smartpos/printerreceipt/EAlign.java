/*
 * Three alignments; LineObject parcels them by ordinal, so their order must not change.
 */
package com.cylalix.smartpos.printerreceipt;

/**
 * Horizontal alignment of a text line on the paper.
 */
public enum EAlign {
    LEFT,
    CENTER,
    RIGHT
}
