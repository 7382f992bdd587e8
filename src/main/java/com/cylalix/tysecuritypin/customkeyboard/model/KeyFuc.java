/*
 * Annotation type used only to hold two-character key function codes: 01 to 04 for confirm,
 * cancel, clear and delete, and 30 to 39 for the digit keys, which are the hex ASCII codes of 0 to
 * 9.
 */
package com.cylalix.tysecuritypin.customkeyboard.model;

public @interface KeyFuc {

    public static final String FUC_CONFIRM = "01";//确认
    public static final String FUC_CANCEL = "02";//取消
    public static final String FUC_CLEAR = "03";//清空
    public static final String FUC_DELETE = "04";//删除
    public static final String FUC_NUM0 = "30";
    public static final String FUC_NUM1 = "31";
    public static final String FUC_NUM2 = "32";
    public static final String FUC_NUM3 = "33";
    public static final String FUC_NUM4 = "34";
    public static final String FUC_NUM5 = "35";
    public static final String FUC_NUM6 = "36";
    public static final String FUC_NUM7 = "37";
    public static final String FUC_NUM8 = "38";
    public static final String FUC_NUM9 = "39";
}
