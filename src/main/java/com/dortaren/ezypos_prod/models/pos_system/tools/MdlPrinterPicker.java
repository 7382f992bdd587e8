/*
 * Backs one row of a printer choice list. The EPickerPrinter value and the label are fixed at
 * construction, and the check flag is the only field that setCheck can change.
 */
package com.dortaren.ezypos_prod.models.pos_system.tools;

import com.dortaren.ezypos_prod.helper.EPickerPrinter;

/**
 * One row of the printer picker: the printer type, its label and whether it is the chosen one.
 */
public class MdlPrinterPicker {

    private EPickerPrinter id;
    private String name;
    private boolean check;

    public MdlPrinterPicker(EPickerPrinter id, String name, boolean check) {
        this.id = id;
        this.name = name;
        this.check = check;
    }

    public EPickerPrinter getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
