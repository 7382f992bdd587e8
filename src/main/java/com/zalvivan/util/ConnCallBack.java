/*
 * Callback with two hooks: doSucessed receives a success flag, doFailed a timeout flag.
 */
package com.zalvivan.util;

public interface ConnCallBack {

    public void doSucessed(boolean isSucess);

    public void doFailed(boolean isTimeOut);
}
