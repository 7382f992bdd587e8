/*
 * Holds the model name strings that DeviceSupport compares against the device's reported model.
 */
package com.cylalix.smartpos.support;

public class Config {

    public static class Model {
        public static final String P10 = "P10";
        public static final String P20L = "P20L";
        public static final String P20LS = "P20LS";
        public static final String P30 = "P30";
        public static final String S30 = "S30";
    }

}
