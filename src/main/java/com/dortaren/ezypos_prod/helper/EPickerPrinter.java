/*
 * Printer choices; each stored string equals the constant's name, so renaming a constant does not
 * change the value kept in preferences.
 */
package com.dortaren.ezypos_prod.helper;

/**
 * The printer the terminal prints to; getValue() is what preference "e_picker_printer" stores.
 */
public enum EPickerPrinter {
    WIFI("WIFI"),
    BLUETOOTH("BLUETOOTH"),
    BUILT_IN("BUILT_IN"),
    NONE("NONE");

    private final String value;

    EPickerPrinter(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
