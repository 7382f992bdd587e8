/*
 * Reads Android system properties by reflection, because android.os.SystemProperties is a hidden
 * platform class; any failure is logged through TYLog and the caller's default is returned.
 */
package com.cylalix.smartpos.tysmartposapi.utils;

import java.lang.reflect.Method;

/**
 * General helpers of the SDK.
 */
public class GPMethods {

    /**
     * Reads a system property through the hidden android.os.SystemProperties; returns def when the
     * property is unset or cannot be read.
     */
    public static String getProperty(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The receiver is null because get is a static method.
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            TYLog.e("GPMethods", "getProperty " + key + " : " + e);
            return def;
        }
    }
}
