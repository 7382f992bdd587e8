/*
 * Exposes every smart POS function declared by ITYSmartPosApi through one object. Each call is
 * forwarded to a module object (terminal, card reader, EMV, LED, PIN pad, printer, beeper,
 * scanner, upgrade, tag), and a single BasePos builds all of these modules from the Android
 * Context. Every method follows the same path: log an entry marker, log the arguments, make
 * exactly one delegate call, log the result, log an exit marker, and return the delegate's value
 * unchanged. The only state shared between methods is the set of final module references captured
 * in the constructor, so every call on one instance reaches the same module objects. Sensitive
 * arguments such as PINs, PANs, passwords and some keys are written to the log as *** instead of
 * their value. No call order is enforced here; any sequence a module needs is up to that module
 * and the caller.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;

import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYHceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.model.Balance;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVCardLog;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTermConfig;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.smartpos.tysmartposapi.modules.beeper.BeeperDevice;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderDevice;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderListener;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVDevice;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.modules.led.LedDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.PosTerminal;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInformation;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.LogcatFilter;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsOptions;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterDevice;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScanResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScannerDevice;
import com.cylalix.smartpos.tysmartposapi.modules.tag.TagDevice;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeListener;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.UpgradeDevice;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.tysecuritypin.customkeyboard.model.KeyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Holds no logic of its own beyond logging. If a delegate throws, the exception passes straight
 * through and the result and exit log lines for that call are never written, which marks the
 * failing call in the log.
 */
public class TYSmartPosApi extends ITYSmartPosApi{

    /**
     * Evaluated per instance from the runtime class, so it reads TYSmartPosApi here, but it would
     * carry a subclass's simple name if the class were extended; every log line of this object
     * uses it.
     */
    private final String TAG = getClass().getSimpleName();
    /****************** base pos terminal *******************/
    private final BasePos mBasePos;

    /**
     * Module references are copied out of mBasePos once and never reassigned, so all calls on this
     * instance reach the same module objects that BasePos handed out at construction.
     */
    private final PosTerminal mPosTerminal;
    private final CardReaderDevice mCardReaderDevice;
    private final EMVDevice mEmvDevice;
    private final LedDevice mLedDevice;
    private final PinPadDevice mPinPadDevice;
    private final PrinterDevice mPrinterDevice;
    private final BeeperDevice mBeeperDevice;
    private final ScannerDevice mScannerDevice;
    private final UpgradeDevice mUpgradeDevice;
    private final TagDevice mTagDevice;


    /**
     * Builds the BasePos first because every field below is read from it. The Context goes only to
     * BasePos and is not kept in a field here.
     */
    public TYSmartPosApi(Context context) {
        mBasePos = new BasePos(context);
        mPosTerminal = mBasePos.getPosTerminal();
        mCardReaderDevice = mBasePos.getCardReaderDevice();
        mEmvDevice = mBasePos.getEMVDevice();
        mLedDevice = mBasePos.getLedDevice();
        mPinPadDevice = mBasePos.getPinPadDevice();
        mPrinterDevice = mBasePos.getPrinterDevice();
        mBeeperDevice = mBasePos.getBeeperDevice();
        mScannerDevice = mBasePos.getScannerDevice();
        mUpgradeDevice = mBasePos.getUpgradeDevice();
        mTagDevice = mBasePos.getTagDevice();

    }

    ////////设备相关///////
    /**************************************************device****************************************************/


    @Override
    public void setLogLevel(int level) {
        // The level is only handed to the terminal module; no field in this class stores or reads
        // it, and the TYLog.d calls in this class are made whatever value is passed.
        TYLog.d(TAG, "--->>> setLogLevel in");
        TYLog.d(TAG, "level : " + level);
        mPosTerminal.setLogLevel(level);
        TYLog.d(TAG, "--->>> setLogLevel out");
    }

    /**
     * Returns the LED module's boolean untouched; unlike most methods here, the result itself is
     * not logged, only the markers and the two arguments.
     */
    @Override
    public boolean setLed(int light, boolean isOn) {
        TYLog.d(TAG, "--->>> setLed in");
        TYLog.d(TAG, "light : " + light);
        TYLog.d(TAG, "isOn : " + isOn);
        boolean res = mLedDevice.setLed(light, isOn);
        TYLog.d(TAG, "--->>> setLed out");
        return res;
    }

    /**
     * Device identifiers are read through the terminal module on every call; nothing is cached in
     * this class.
     */
    @Override
    public String getDeviceSN() {
        TYLog.d(TAG, "--->>> getDeviceSN in");
        String sn = mPosTerminal.getDeviceSN();
        TYLog.d(TAG, "sn : " + sn);
        TYLog.d(TAG, "--->>> getDeviceSN out");
        return sn;
    }

    /**
     * Same read path as getDeviceSN; a null from the terminal module is logged as pn : null,
     * because string concatenation turns null into the text null, and it is returned as null.
     */
    @Override
    public String getDevicePN() {
        TYLog.d(TAG, "--->>> getDevicePN in");
        String pn = mPosTerminal.getDevicePN();
        TYLog.d(TAG, "pn : " + pn);
        TYLog.d(TAG, "--->>> getDevicePN out");
        return pn;
    }

    /**
     * The KSN string is logged exactly as the terminal module returns it and is handed back
     * unchanged.
     */
    @Override
    public String getDeviceKSN() {
        TYLog.d(TAG, "--->>> getDeviceKSN in");
        String ksn = mPosTerminal.getDeviceKSN();
        TYLog.d(TAG, "ksn : " + ksn);
        TYLog.d(TAG, "--->>> getDeviceKSN out");
        return ksn;
    }

    /**
     * Calls toString on the returned object for the log line, so a null DeviceInformation would
     * raise NullPointerException here instead of reaching the caller.
     */
    @Override
    public DeviceInformation getDeviceInformation() {
        TYLog.d(TAG, "--->>> getDeviceInformation in");
        DeviceInformation information = mPosTerminal.getDeviceInformation();
        TYLog.d(TAG, "Device Information : " + information.toString());
        TYLog.d(TAG, "--->>> getDeviceInformation out");
        return information;
    }

    /**
     * The options object is passed through unlogged; only the boolean outcome is recorded.
     */
    @Override
    public boolean settingsConfiguration(SettingsOptions options) {
        TYLog.d(TAG, "--->>> settingsConfiguration in");
        boolean res = mPosTerminal.settingsConfiguration(options);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> settingsConfiguration out");
        return res;
    }

    /**
     * The array is read as merchant number at index 0 and terminal number at index 1. Logging is
     * skipped when it is null or shorter than two; a one-element array, for example, is returned
     * as is with no values logged, so the caller must still check the length before indexing.
     */
    @Override
    public String[] getMerchantAndTerminalNo() {
        TYLog.d(TAG, "--->>> getMerchantAndTerminalNo in");
        String[] data = mPosTerminal.getMerchantAndTerminalNo();
        if (data != null && data.length >= 2) {
            TYLog.d(TAG, "merchantNo : " + data[0]);
            TYLog.d(TAG, "terminalNo : " + data[1]);
        }
        TYLog.d(TAG, "--->>> getMerchantAndTerminalNo out");
        return data;
    }

    /**
     * Passes both numbers through; the int status from the terminal module is logged and returned
     * without interpretation.
     */
    @Override
    public int updateMerchantAndTerminalNo(String merchantNo, String terminalNo) {
        TYLog.d(TAG, "--->>> updateMerchantAndTerminalNo in");
        TYLog.d(TAG, "merchantNo : " + merchantNo);
        TYLog.d(TAG, "terminalNo : " + terminalNo);
        int res = mPosTerminal.updateMerchantAndTerminalNo(merchantNo, terminalNo);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateMerchantAndTerminalNo out");
        return res;
    }

    /**
     * Mirrors getMerchantAndTerminalNo: batch number at index 0 and flow number at index 1, logged
     * only when at least two entries exist, and the array goes back unchanged even when null.
     */
    @Override
    public String[] getBatchAndFlowNo() {
        TYLog.d(TAG, "--->>> getBatchAndFlowNo in");
        String[] data = mPosTerminal.getBatchAndFlowNo();
        if (data != null && data.length >= 2) {
            TYLog.d(TAG, "batchNo : " + data[0]);
            TYLog.d(TAG, "flowNo : " + data[1]);
        }
        TYLog.d(TAG, "--->>> getBatchAndFlowNo out");
        return data;
    }


    /**
     * Takes batch before flow, the same order in which getBatchAndFlowNo returns them.
     */
    @Override
    public int updateBatchAndFlowNo(String batchNo, String flowNo) {
        TYLog.d(TAG, "--->>> updateBatchAndFlowNo in");
        TYLog.d(TAG, "batchNo : " + batchNo);
        TYLog.d(TAG, "flowNo : " + flowNo);
        int res = mPosTerminal.updateBatchAndFlowNo(batchNo, flowNo);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateBatchAndFlowNo out");
        return res;
    }

    /**
     * Only the path string is forwarded; the file is not opened or checked here, so any validation
     * happens in the terminal module.
     */
    @Override
    public boolean installApp(String filePath) {
        TYLog.d(TAG, "--->>> installApp in");
        TYLog.d(TAG, "filePath : " + filePath);
        boolean res = mPosTerminal.installApp(filePath);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> installApp out");
        return res;
    }

    /**
     * Takes a package name rather than a file path, the counterpart of installApp; the boolean
     * comes straight from the terminal module.
     */
    @Override
    public boolean uninstallApp(String packageName) {
        TYLog.d(TAG, "--->>> uninstallApp in");
        TYLog.d(TAG, "packageName : " + packageName);
        boolean res = mPosTerminal.uninstallApp(packageName);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> uninstallApp out");
        return res;
    }

    /**
     * The only upgrade call that takes a listener. The boolean is logged right after the call
     * returns, so anything reported later through the listener is not traced by this class.
     */
    @Override
    public boolean upgradeFirmware(String mainFilePath, String childFilePath, FirmwareUpgradeListener listener) {
        TYLog.d(TAG, "--->>> upgradeFirmware in");
        TYLog.d(TAG, "mainFilePath : " + mainFilePath);
        TYLog.d(TAG, "childFilePath : " + childFilePath);
        TYLog.d(TAG, "listener : " + listener);
        boolean res = mUpgradeDevice.upgradeFirmware(mainFilePath, childFilePath, listener);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> upgradeFirmware out");
        return res;
    }

    /**
     * Routed to the upgrade module like upgradeFirmware, not to the terminal module; only the path
     * and the boolean outcome are logged.
     */
    @Override
    public boolean upgradeAndroidOS(String filePath) {
        TYLog.d(TAG, "--->>> upgradeAndroidOS in");
        TYLog.d(TAG, "filePath : " + filePath);
        boolean res = mUpgradeDevice.upgradeAndroidOS(filePath);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> upgradeAndroidOS out");
        return res;
    }

    /**
     * The time string is passed through unparsed, so its required format is set by the terminal
     * module alone.
     */
    @Override
    public boolean setSystemClock(String time) {
        TYLog.d(TAG, "--->>> setSystemClock in");
        TYLog.d(TAG, "time : " + time);
        boolean res = mPosTerminal.setSystemClock(time);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setSystemClock out");
        return res;
    }

    /**
     * Arrays.toString logs the flags as a bracketed list, so {1, 2} appears as [1, 2] and a null
     * array as null; the same array reference is handed to the terminal module.
     */
    @Override
    public boolean disableStatusBar(int[] what) {
        TYLog.d(TAG, "--->>> disableStatusBar in");
        TYLog.d(TAG, "what : " + Arrays.toString(what));
        boolean res = mPosTerminal.disableStatusBar(what);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> disableStatusBar out");
        return res;
    }

    /**
     * No result is returned; if the delegate never returns, the exit log line is never written.
     */
    @Override
    public void reboot() {
        TYLog.d(TAG, "--->>> reboot in");
        mPosTerminal.reboot();
        TYLog.d(TAG, "--->>> reboot out");
    }

    /**
     * Same shape as reboot: no arguments, no result, only entry and exit markers around the
     * terminal module call.
     */
    @Override
    public void recovery() {
        TYLog.d(TAG, "--->>> recovery in");
        mPosTerminal.recovery();
        TYLog.d(TAG, "--->>> recovery out");
    }

    /**
     * Key and value are both logged before being set; no key filtering is done in this class.
     */
    @Override
    public boolean setProperties(String key, String value) {
        TYLog.d(TAG, "--->>> setProperties in");
        TYLog.d(TAG, "key : " + key);
        TYLog.d(TAG, "value : " + value);
        boolean res = mPosTerminal.setProperties(key, value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setProperties out");
        return res;
    }

    /**
     * The default value is passed down, not applied here; whatever the terminal module returns,
     * default or not, is logged and returned.
     */
    @Override
    public String getProperties(String key, String defaultValue) {
        TYLog.d(TAG, "--->>> getProperties in");
        TYLog.d(TAG, "key : " + key);
        TYLog.d(TAG, "defaultValue : " + defaultValue);
        String value = mPosTerminal.getProperties(key, defaultValue);
        TYLog.d(TAG, "value : " + value);
        TYLog.d(TAG, "--->>> getProperties out");
        return value;
    }

    /**
     * Cancels through the terminal module only; card reading, EMV and the PIN pad have their own
     * cancel calls (cancelReadCard, emvCancel, cancelPinPad), which this method does not invoke.
     */
    @Override
    public void cancel(){
        TYLog.d(TAG, "--->>> cancel in");
        mPosTerminal.cancel();
        TYLog.d(TAG, "--->>> cancel out");
    }

    /**
     * Listener registration is forwarded without a null check, and the listener is not logged,
     * unlike upgradeFirmware and the printer calls.
     */
    @Override
    public void setCcidListener(TYCcidListener ccidListener){
        TYLog.d(TAG, "--->>> setCcidListener in");
        mPosTerminal.setCcidListener(ccidListener);
        TYLog.d(TAG, "--->>> setCcidListener out");
    }

    /**
     * Same as setCcidListener: this class keeps no reference to the listener after forwarding it.
     */
    @Override
    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener){
        TYLog.d(TAG, "--->>> setSecurityChipStartedListener in");
        mPosTerminal.setSecurityChipStartedListener(listener);
        TYLog.d(TAG, "--->>> setSecurityChipStartedListener out");
    }

    /**
     * The whole file content is written to the debug log before saving, so large content produces
     * an equally large log line; append is forwarded unchanged.
     */
    @Override
    public boolean saveSysFile(String fileName, String fileContent, boolean append){
        TYLog.d(TAG, "--->>> saveSysFile in");
        TYLog.d(TAG, "fileName : " + fileName);
        TYLog.d(TAG, "fileContent : " + fileContent);
        TYLog.d(TAG, "append : " + append);
        boolean res = mPosTerminal.saveSysFile(fileName, fileContent, append);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> saveSysFile out");
        return res;

    }

    /**
     * Loaded content is logged in full after the read; a null result is logged as content : null
     * and returned.
     */
    @Override
    public String loadSysFile(String fileName){
        TYLog.d(TAG, "--->>> loadSysFile in");
        TYLog.d(TAG, "fileName : " + fileName);
        String content = mPosTerminal.loadSysFile(fileName);
        TYLog.d(TAG, "content : " + content);
        TYLog.d(TAG, "--->>> loadSysFile out");
        return content;
    }

    /**
     * All four system file calls take the bare fileName and leave any path handling to the
     * terminal module.
     */
    @Override
    public boolean deleteSysFile(String fileName){
        TYLog.d(TAG, "--->>> deleteSysFile in");
        TYLog.d(TAG, "fileName : " + fileName);
        boolean res = mPosTerminal.deleteSysFile(fileName);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> deleteSysFile out");
        return res;
    }

    /**
     * Returns the module's answer directly; no existence state is cached in this class, so every
     * check goes to the terminal module.
     */
    @Override
    public boolean isFileExist(String fileName){
        TYLog.d(TAG, "--->>> isFileExist in");
        TYLog.d(TAG, "fileName : " + fileName);
        boolean res = mPosTerminal.isFileExist(fileName);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> isFileExist out");
        return res;
    }

    /**
     * Forwarded like the other listener setters, with no logging of the listener itself.
     */
    @Override
    public void setHceListener(TYHceListener listener){
        TYLog.d(TAG, "--->>> setHceListener in");
        mPosTerminal.setHceListener(listener);
        TYLog.d(TAG, "--->>> setHceListener out");
    }

    /**
     * The type code and the int result are passed and returned as plain numbers; their meaning is
     * defined by the terminal module.
     */
    @Override
    public int switchCommMode(int type){
        TYLog.d(TAG, "--->>> switchCommMode in");
        TYLog.d(TAG, "type : " + type);
        int res = mPosTerminal.switchCommMode(type);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> switchCommMode out");
        return res;
    }

    /**
     * The message is logged and forwarded; unlockDevice takes no argument, so the caller keeps
     * nothing from this call to unlock later.
     */
    @Override
    public boolean lockDevice(String message){
        TYLog.d(TAG, "--->>> lockDevice in");
        TYLog.d(TAG, "message : " + message);
        boolean res = mPosTerminal.lockDevice(message);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> lockDevice out");
        return res;
    }

    /**
     * Counterpart of lockDevice; only the boolean outcome is logged.
     */
    @Override
    public boolean unlockDevice(){
        TYLog.d(TAG, "--->>> unlockDevice in");
        boolean res = mPosTerminal.unlockDevice();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> unlockDevice out");
        return res;
    }

    /**
     * Package names are logged as a bracketed list and the same array is forwarded; an empty array
     * logs as [] and still reaches the terminal module.
     */
    @Override
    public boolean clearAppCache(String[] appPkgNames){
        TYLog.d(TAG, "--->>> clearAppCache in");
        TYLog.d(TAG, "appPkgNames : " + Arrays.toString(appPkgNames));
        boolean res = mPosTerminal.clearAppCache(appPkgNames);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearAppCache out");
        return res;
    }

    /**
     * Both the language string and the preferred flag are passed through untouched; no locale
     * parsing happens in this class.
     */
    @Override
    public boolean setLanguage(String language, boolean preferred){
        TYLog.d(TAG, "--->>> setLanguage in");
        TYLog.d(TAG, "language : " + language);
        TYLog.d(TAG, "preferred : " + preferred);
        boolean res = mPosTerminal.setLanguage(language, preferred);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setLanguage out");
        return res;
    }

    /**
     * The list is logged through its own toString, and the same list reference, not a copy, is
     * handed to the terminal module.
     */
    @Override
    public boolean setPermissions(String pkgName, List<String> permissions) {
        TYLog.d(TAG, "--->>> setPermissions in");
        TYLog.d(TAG, "pkgName : " + pkgName);
        TYLog.d(TAG, "permissions : " + permissions);
        boolean res = mPosTerminal.setPermissions(pkgName, permissions);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setPermissions out");
        return res;
    }

    /**
     * The password is replaced by *** in the log while name, APN and user name are written out;
     * all four values reach the terminal module unchanged.
     */
    @Override
    public boolean setAPN(String name, String apn, String userName, String password) {
        TYLog.d(TAG, "--->>> setAPN in");
        TYLog.d(TAG, "name : " + name);
        TYLog.d(TAG, "apn : " + apn);
        TYLog.d(TAG, "userName : " + userName);
        TYLog.d(TAG, "password : ***");
        boolean res = mPosTerminal.setAPN(name, apn, userName, password);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setAPN out");
        return res;
    }

    /**
     * Position and data are logged, and the int status is returned as is; readCustomData reads by
     * the same position number.
     */
    @Override
    public int writeCustomData(int position, String data) {
        TYLog.d(TAG, "--->>> writeCustomData in");
        TYLog.d(TAG, "position : " + position);
        TYLog.d(TAG, "data : " + data);
        int res = mPosTerminal.writeCustomData(position, data);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeCustomData out");
        return res;
    }

    /**
     * The result must not be null: its status code and data are read for logging before it is
     * returned, so a null would throw NullPointerException in this method.
     */
    @Override
    public OperationResult readCustomData(int position) {
        TYLog.d(TAG, "--->>> readCustomData in");
        TYLog.d(TAG, "position : " + position);
        OperationResult  or = mPosTerminal.readCustomData(position);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> readCustomData out");
        return or;
    }

    /**
     * The String form returns an OperationResult, while the byte[] overload below returns raw
     * bytes; the caller picks the form by argument type, and both go to the terminal module.
     */
    @Override
    public OperationResult transceive(String cmd) {

        TYLog.d(TAG, "--->>> transceive in");
        TYLog.d(TAG, "cmd : " + cmd);
        OperationResult  or = mPosTerminal.transceive(cmd);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> transceive out");
        return or;
    }

    /**
     * Both the command and the response are logged as hex through GPMethods.bytesToHexString, so a
     * two-byte command {0x01, 0x02} appears as its hex text before the call.
     */
    @Override
    public byte[] transceive(byte[] cmd) {
        TYLog.d(TAG, "--->>> transceive in");
        TYLog.d(TAG, "cmd : " + GPMethods.bytesToHexString(cmd));
        byte[] data = mPosTerminal.transceive(cmd);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "--->>> transceive out");
        return data;
    }

    /**
     * Package name in, boolean out, both logged, with nothing kept between calls.
     */
    @Override
    public boolean isForeground(String pkgName) {
        TYLog.d(TAG, "--->>> isForeground in");
        TYLog.d(TAG, "pkgName : " + pkgName);
        boolean res = mPosTerminal.isForeground(pkgName);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> isForeground out");
        return res;
    }

    /**
     * A single call covers both directions: enable true and false reach the same terminal module
     * method.
     */
    @Override
    public boolean switchAppEnable(String pkgName, boolean enable) {
        TYLog.d(TAG, "--->>> switchAppEnable in");
        TYLog.d(TAG, "pkgName : " + pkgName);
        TYLog.d(TAG, "enable : " + enable);
        boolean res = mPosTerminal.switchAppEnable(pkgName, enable);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> switchAppEnable out");
        return res;
    }

    /**
     * Package and class name are forwarded as separate strings; no component name is built here.
     */
    @Override
    public boolean setLauncherApp(String pkgName, String className) {
        TYLog.d(TAG, "--->>> setLauncherApp in");
        TYLog.d(TAG, "pkgName : " + pkgName);
        TYLog.d(TAG, "className : " + className);
        boolean res = mPosTerminal.setLauncherApp(pkgName, className);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setLauncherApp out");
        return res;
    }

    /**
     * Like switchAppEnable, one boolean covers both on and off.
     */
    @Override
    public boolean switchGPS(boolean enable) {
        TYLog.d(TAG, "--->>> switchGPS in");
        TYLog.d(TAG, "enable : " + enable);
        boolean res = mPosTerminal.switchGPS(enable);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> switchGPS out");
        return res;
    }

    /**
     * Calls toString on the filter for logging, so a null filter throws NullPointerException
     * before the terminal module is reached. The label on that line uses a full-width colon, which
     * matters when searching the log.
     */
    @Override
    public boolean startLogcat(LogcatFilter logcatFilter) {
        TYLog.d(TAG, "--->>> startLogcat in");
        TYLog.d(TAG, "--->>> logcatFilter ： " + logcatFilter.toString());
        boolean res = mPosTerminal.startLogcat(logcatFilter);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> startLogcat out");
        return res;
    }

    /**
     * Pairs with startLogcat and returns whatever path the terminal module reports; needUpload is
     * logged with the same full-width colon label.
     */
    @Override
    public String stopLogcat(boolean needUpload) {
        TYLog.d(TAG, "--->>> stopLogcat in");
        TYLog.d(TAG, "--->>> needUpload ： " + needUpload);
        String path = mPosTerminal.stopLogcat(needUpload);
        TYLog.d(TAG, "path : " + path);
        TYLog.d(TAG, "--->>> stopLogcat out");
        return path;
    }

    /**
     * The boolean is returned without being logged, unlike most boolean results in this class.
     */
    @Override
    public boolean isDebugMode() {
        TYLog.d(TAG, "--->>> isDebugMode in");
        boolean res = mPosTerminal.isDebugMode();
        TYLog.d(TAG, "--->>> isDebugMode out");
        return res;
    }

    /**
     * Three beep overloads go to the beeper module: no arguments, loop with rate and voice, and
     * the same three plus a sourceId; this one logs only the markers.
     */
    @Override
    public void beep() {
        TYLog.d(TAG, "--->>> beep in");
        mBeeperDevice.beep();
        TYLog.d(TAG, "--->>> beep out");
    }

    /**
     * Loop, rate and voice are logged and forwarded without range checks, so a float such as 1.5f
     * reaches the beeper module exactly as given.
     */
    @Override
    public void beep(int loop, float rate, float voice) {
        TYLog.d(TAG, "--->>> beep in");
        TYLog.d(TAG, "loop : " + loop);
        TYLog.d(TAG, "rate : " + rate);
        TYLog.d(TAG, "voice : " + voice);
        mBeeperDevice.beep(loop, rate, voice);
        TYLog.d(TAG, "--->>> beep out");
    }

    /**
     * Adds a sourceId ahead of the three playback values; all four reach the beeper module in the
     * same order.
     */
    @Override
    public void beep(int sourceId, int loop, float rate, float voice) {
        TYLog.d(TAG, "--->>> beep in");
        TYLog.d(TAG, "sourceId : " + sourceId);
        TYLog.d(TAG, "loop : " + loop);
        TYLog.d(TAG, "rate : " + rate);
        TYLog.d(TAG, "voice : " + voice);
        mBeeperDevice.beep(sourceId, loop, rate, voice);
        TYLog.d(TAG, "--->>> beep out");
    }

    /**
     * Nothing in this class tracks the released state, so a later beep call is still forwarded to
     * the same mBeeperDevice.
     */
    @Override
    public void releaseBeeper() {
        TYLog.d(TAG, "--->>> releaseBeeper in");
        mBeeperDevice.releaseBeeper();
        TYLog.d(TAG, "--->>> releaseBeeper out");
    }

    //////////////////// 刷卡相关  /////////////////////////
/**************************************************read card****************************************************/
    @Override
    public void setReadCardConfig(boolean msr, boolean ic, boolean rf) {
        // The three flags are forwarded as given, with no check that at least one is true, so msr,
        // ic and rf all false still reach the card reader module.
        TYLog.d(TAG, "--->>> setReadCardConfig in");
        TYLog.d(TAG, "msr : " + msr);
        TYLog.d(TAG, "ic : " + ic);
        TYLog.d(TAG, "rf : " + rf);
        mCardReaderDevice.setReadCardConfig(msr, ic, rf);
        TYLog.d(TAG, "--->>> setReadCardConfig out");
    }

    /**
     * Bytes are logged as signed numbers, so a tradeType of (byte) 0x80 appears as -128 and a
     * swipeTimeout of (byte) 200 as -56. otherParams is logged with Arrays.toString, which prints
     * nested arrays by identity rather than content. The CardInfo comes back from the call itself
     * even though a listener is also passed, and its toString is called, so a null CardInfo would
     * throw here.
     */
    @Override
    public CardInfo readCard(String amount, String tradeTime, byte tradeType, byte swipeTimeout, CardReaderListener listener, Object... otherParams) {
        TYLog.d(TAG, "--->>> readCard in");
        TYLog.d(TAG, "amount : " + amount);
        TYLog.d(TAG, "tradeTime : " + tradeTime);
        TYLog.d(TAG, "tradeType : " + tradeType);
        TYLog.d(TAG, "swipeTimeout : " + swipeTimeout);
        TYLog.d(TAG, "otherParams : " + Arrays.toString(otherParams));
        CardInfo cardInfo = mCardReaderDevice.readCard(amount, tradeTime, tradeType, swipeTimeout, listener, otherParams);
        TYLog.d(TAG, "cardInfo : " + cardInfo.toString());
        TYLog.d(TAG, "--->>> readCard out");
        return cardInfo;
    }

    /**
     * Cancels only a card read; it does not touch EMV or the PIN pad, which have their own cancel
     * calls.
     */
    @Override
    public boolean cancelReadCard() {
        TYLog.d(TAG, "--->>> cancelReadCard in");
        boolean res = mCardReaderDevice.cancelReadCard();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> cancelReadCard out");
        return res;
    }

    /**
     * Takes the same three reader flags as setReadCardConfig plus a timeout, and returns the card
     * reader module's int code unchanged.
     */
    @Override
    public int startSearchCard(boolean msr, boolean ic, boolean rf, int timeout) {
        TYLog.d(TAG, "--->>> startSearchCard in");
        TYLog.d(TAG, "msr : " + msr);
        TYLog.d(TAG, "ic : " + ic);
        TYLog.d(TAG, "rf : " + rf);
        TYLog.d(TAG, "timeout : " + timeout);
        int res = mCardReaderDevice.startSearchCard(msr, ic, rf, timeout);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> startSearchCard out");
        return res;
    }

    /**
     * A null ATR from the card reader module is logged as atr : null and returned.
     */
    @Override
    public String getAtr() {
        TYLog.d(TAG, "--->>> getAtr in");
        String atr = mCardReaderDevice.getAtr();
        TYLog.d(TAG, "atr : " + atr);
        TYLog.d(TAG, "--->>> getAtr out");
        return atr;
    }

    /**
     * Unlike startSearchCard, the returned code is not logged, only the markers.
     */
    @Override
    public int stopSearchCard() {
        TYLog.d(TAG, "--->>> stopSearchCard in");
        int res = mCardReaderDevice.stopSearchCard();
        TYLog.d(TAG, "--->>> stopSearchCard out");
        return res;
    }

    /**
     * In both getMagCardData overloads the CardInfo has toString called for the log, so it must
     * not be null; this one passes no key index.
     */
    @Override
    public CardInfo getMagCardData() {
        TYLog.d(TAG, "--->>> getMagCardData in");
        CardInfo cardInfo = mCardReaderDevice.getMagCardData();
        TYLog.d(TAG, "cardInfo : " + cardInfo.toString());
        TYLog.d(TAG, "--->>> getMagCardData out");
        return cardInfo;
    }

    /**
     * keyIndex is logged and forwarded without a range check.
     */
    @Override
    public CardInfo getMagCardData(int keyIndex) {
        TYLog.d(TAG, "--->>> getMagCardData in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        CardInfo cardInfo = mCardReaderDevice.getMagCardData(keyIndex);
        TYLog.d(TAG, "cardInfo : " + cardInfo.toString());
        TYLog.d(TAG, "--->>> getMagCardData out");
        return cardInfo;
    }

    /**
     * Status code and data are read for logging, so a null OperationResult would throw
     * NullPointerException here; powerOff returns a plain int instead.
     */
    @Override
    public OperationResult powerOn() {
        TYLog.d(TAG, "--->>> powerOn in");
        OperationResult  or = mCardReaderDevice.powerOn();
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> powerOn out");
        return or;
    }

    /**
     * Returns a plain int status with no data part.
     */
    @Override
    public int powerOff() {
        TYLog.d(TAG, "--->>> powerOff in");
        int res = mCardReaderDevice.powerOff();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> powerOff out");
        return res;
    }

    /**
     * halt and active take no arguments; the card reader module's int codes are logged and
     * returned unchanged.
     */
    @Override
    public int halt() {
        TYLog.d(TAG, "--->>> halt in");
        int res = mCardReaderDevice.halt();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> halt out");
        return res;
    }

    @Override
    public int active() {
        TYLog.d(TAG, "--->>> active in");
        int res = mCardReaderDevice.active();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> active out");
        return res;
    }

    /**
     * isCardExists and isRfCardExists return int codes rather than booleans, so the caller
     * compares against the module's codes instead of testing true or false.
     */
    @Override
    public int isCardExists() {
        TYLog.d(TAG, "--->>> isCardExists in");
        int res = mCardReaderDevice.isCardExists();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> isCardExists out");
        return res;
    }

    @Override
    public int isRfCardExists() {
        TYLog.d(TAG, "--->>> isRfCardExists in");
        int res = mCardReaderDevice.isRfCardExists();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> isRfCardExists out");
        return res;
    }

    /**
     * The input is logged as hex and the response through getData, and both use the label data, so
     * the order of lines tells them apart.
     */
    @Override
    public OperationResult transmitIC(byte[] data) {
        TYLog.d(TAG, "--->>> transmitIC in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        OperationResult  or = mCardReaderDevice.transmitIC(data);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> transmitIC out");
        return or;
    }

    /**
     * Same shape as transmitIC, sent to the RF side of the card reader module with the same
     * labels.
     */
    @Override
    public OperationResult transmitRF(byte[] data) {
        TYLog.d(TAG, "--->>> transmitRF in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        OperationResult  or = mCardReaderDevice.transmitRF(data);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> transmitRF out");
        return or;
    }

    /**
     * The PSAM slot id is passed to open, transmit and close alike; this class does not track
     * which slots are open, so any open-before-transmit rule is the card reader module's.
     */
    @Override
    public int openPSAMCard(int id) {
        TYLog.d(TAG, "--->>> openPSAMCard in");
        TYLog.d(TAG, "id : " + id);
        int res = mCardReaderDevice.openPSAMCard(id);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> openPSAMCard out");
        return res;
    }

    /**
     * Takes the same id that was given to openPSAMCard.
     */
    @Override
    public int closePSAMCard(int id) {
        TYLog.d(TAG, "--->>> closePSAMCard in");
        TYLog.d(TAG, "id : " + id);
        int res = mCardReaderDevice.closePSAMCard(id);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> closePSAMCard out");
        return res;
    }

    /**
     * Takes the slot id and the command bytes; both fields of the result are logged, so the
     * OperationResult must not be null.
     */
    @Override
    public OperationResult transmitPSAM(int id, byte[] data) {
        TYLog.d(TAG, "--->>> transmitPSAM in");
        TYLog.d(TAG, "id : " + id);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        OperationResult  or = mCardReaderDevice.transmitPSAM(id, data);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> transmitPSAM out");
        return or;
    }

    /**
     * The key bytes are replaced by *** in the log; only the sector index and the int result are
     * written.
     */
    @Override
    public int verifyKeyA(int sectorIndex, byte[] key) {
        TYLog.d(TAG, "--->>> verifyKeyA in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "key : ***");
        int res = mCardReaderDevice.verifyKeyA(sectorIndex, key);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> verifyKeyA out");
        return res;
    }

    /**
     * Same as verifyKeyA for the B key, again with the key masked in the log.
     */
    @Override
    public int verifyKeyB(int sectorIndex, byte[] key) {
        TYLog.d(TAG, "--->>> verifyKeyB in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "key : ***");
        int res = mCardReaderDevice.verifyKeyB(sectorIndex, key);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> verifyKeyB out");
        return res;
    }

    /**
     * sectorIndex and blockOfSector together address one block; the OperationResult carries the
     * read data and must not be null because both its fields are logged.
     */
    @Override
    public OperationResult readBlock(int sectorIndex, int blockOfSector) {
        TYLog.d(TAG, "--->>> readBlock in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        OperationResult  or = mCardReaderDevice.readBlock(sectorIndex, blockOfSector);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> readBlock out");
        return or;
    }

    /**
     * Unlike the key verifications, the written buffer is logged as hex before the call.
     */
    @Override
    public int writeBlock(int sectorIndex, int blockOfSector, byte[] buffer) {
        TYLog.d(TAG, "--->>> writeBlock in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        TYLog.d(TAG, "buffer : " + GPMethods.bytesToHexString(buffer));

        int res = mCardReaderDevice.writeBlock(sectorIndex, blockOfSector, buffer);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeBlock out");
        return res;
    }

    /**
     * The money bytes are logged as hex and forwarded as given; no amount encoding happens here,
     * so the caller builds the byte form the module expects.
     */
    @Override
    public int writeValue(int sectorIndex, int blockOfSector, byte[] money) {
        TYLog.d(TAG, "--->>> writeValue in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        TYLog.d(TAG, "money : " + GPMethods.bytesToHexString(money));
        int res = mCardReaderDevice.writeValue(sectorIndex, blockOfSector, money);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeValue out");
        return res;
    }

    /**
     * Reads from the same sector and block address form used by writeValue; the result is returned
     * unchanged.
     */
    @Override
    public OperationResult readValue(int sectorIndex, int blockOfSector) {
        TYLog.d(TAG, "--->>> readValue in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        OperationResult  or = mCardReaderDevice.readValue(sectorIndex, blockOfSector);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> readValue out");
        return or;
    }

    /**
     * The int value is forwarded as is, with no sign or size check here, so increaseValue with -5
     * reaches the card reader module as -5.
     */
    @Override
    public int increaseValue(int sectorIndex, int blockOfSector, int value) {
        TYLog.d(TAG, "--->>> increaseValue in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        TYLog.d(TAG, "value : " + value);
        int res = mCardReaderDevice.increaseValue(sectorIndex, blockOfSector, value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> increaseValue out");
        return res;
    }

    /**
     * Mirror of increaseValue with the same arguments; the sign and size of value are left to the
     * card reader module.
     */
    @Override
    public int decreaseValue(int sectorIndex, int blockOfSector, int value) {
        TYLog.d(TAG, "--->>> decreaseValue in");
        TYLog.d(TAG, "sectorIndex : " + sectorIndex);
        TYLog.d(TAG, "blockOfSector : " + blockOfSector);
        TYLog.d(TAG, "value : " + value);
        int res = mCardReaderDevice.decreaseValue(sectorIndex, blockOfSector, value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> decreaseValue out");
        return res;
    }

    /**
     * Uses a single block index, unlike the sector and block pair of readBlock and writeBlock.
     */
    @Override
    public OperationResult readMifareUltralightCard(int blockIndex) {
        TYLog.d(TAG, "--->>> readMifareUltralightCard in");
        TYLog.d(TAG, "blockIndex : " + blockIndex);
        OperationResult  or = mCardReaderDevice.readMifareUltralightCard(blockIndex);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> readMifareUltralightCard out");
        return or;
    }

    /**
     * The data bytes are hex-logged before the write, and only the int status comes back.
     */
    @Override
    public int writeMifareUltralightCard(int blockIndex, byte[] data) {
        TYLog.d(TAG, "--->>> writeMifareUltralightCard in");
        TYLog.d(TAG, "blockIndex : " + blockIndex);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        int res = mCardReaderDevice.writeMifareUltralightCard(blockIndex, data);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeMifareUltralightCard out");
        return res;
    }

////////////// emv相关 ///////////////////////////

/**************************************************emv****************************************************/

    @Override
    public void setEmvLogSwitch(boolean isOn) {
        // Switches the EMV module's own logging; it is a separate call from setLogLevel, which
        // goes to the terminal module.
        TYLog.d(TAG, "--->>> setEmvLogSwitch in");
        TYLog.d(TAG, "isOn : " + isOn);
        mEmvDevice.setEmvLogSwitch(isOn);
        TYLog.d(TAG, "--->>> setEmvLogSwitch out");
    }

    /**
     * config.toString runs before the EMV module is called, so a null config throws
     * NullPointerException here and never reaches the device.
     */
    @Override
    public boolean setTermConfig(EMVTermConfig config) {
        TYLog.d(TAG, "--->>> setTermConfig in");
        TYLog.d(TAG, "config : " + config.toString());
        boolean res = mEmvDevice.setTermConfig(config);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setTermConfig out");
        return res;
    }

    /**
     * The returned config has toString called for logging, so the EMV module must not return null.
     */
    @Override
    public EMVTermConfig getTermConfig() {
        TYLog.d(TAG, "--->>> getTermConfig in");
        EMVTermConfig emvTermConfig = mEmvDevice.getTermConfig();
        TYLog.d(TAG, "emvTermConfig : " + emvTermConfig.toString());
        TYLog.d(TAG, "--->>> getTermConfig out");
        return emvTermConfig;
    }

    /**
     * clearAID, clearIcAID and clearRfAID are three separate calls on the EMV module; this class
     * never calls one from another.
     */
    @Override
    public boolean clearAID() {
        TYLog.d(TAG, "--->>> clearAID in");
        boolean res = mEmvDevice.clearAID();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearAID out");
        return res;
    }

    @Override
    public boolean clearIcAID() {
        TYLog.d(TAG, "--->>> clearIcAID in");
        boolean res = mEmvDevice.clearIcAID();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearIcAID out");
        return res;
    }

    @Override
    public boolean clearRfAID() {
        TYLog.d(TAG, "--->>> clearRfAID in");
        boolean res = mEmvDevice.clearRfAID();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearRfAID out");
        return res;
    }

    /**
     * CAPK lists are cleared and updated through their own calls, apart from the AID calls.
     */
    @Override
    public boolean clearCAPK() {
        TYLog.d(TAG, "--->>> clearCAPK in");
        boolean res = mEmvDevice.clearCAPK();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> clearCAPK out");
        return res;
    }

    /**
     * The AID arrives as a raw byte array and is logged as hex before being passed on; no parsing
     * or length check happens here.
     */
    @Override
    public boolean updateAID(byte[] AID) {
        TYLog.d(TAG, "--->>> updateAID in");
        TYLog.d(TAG, "AID : " + GPMethods.bytesToHexString(AID));
        boolean res = mEmvDevice.updateAID(AID);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateAID out");
        return res;
    }

    /**
     * Same as updateAID for the IC set, matching clearIcAID and getIcAID.
     */
    @Override
    public boolean updateIcAID(byte[] AID) {
        TYLog.d(TAG, "--->>> updateIcAID in");
        TYLog.d(TAG, "AID : " + GPMethods.bytesToHexString(AID));
        boolean res = mEmvDevice.updateIcAID(AID);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateIcAID out");
        return res;
    }

    /**
     * RF counterpart of updateIcAID, matching clearRfAID and getRfAID.
     */
    @Override
    public boolean updateRfAID(byte[] AID) {
        TYLog.d(TAG, "--->>> updateRfAID in");
        TYLog.d(TAG, "AID : " + GPMethods.bytesToHexString(AID));
        boolean res = mEmvDevice.updateRfAID(AID);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateRfAID out");
        return res;
    }

    /**
     * The CAPK bytes are hex-logged in full and forwarded unchanged.
     */
    @Override
    public boolean updateCAPK(byte[] CAPK) {
        TYLog.d(TAG, "--->>> updateCAPK in");
        TYLog.d(TAG, "CAPK : " + GPMethods.bytesToHexString(CAPK));
        boolean res = mEmvDevice.updateCAPK(CAPK);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateCAPK out");
        return res;
    }

    /**
     * Each entry is logged as hex. Because the list is iterated, a null list from the EMV module
     * throws NullPointerException here, while an empty list logs only the markers.
     */
    @Override
    public List<byte[]> getAID() {
        TYLog.d(TAG, "--->>> getAID in");
        List<byte[]> list = mEmvDevice.getAID();
        for (byte[] aid : list) {
            TYLog.d(TAG, "aid : " + GPMethods.bytesToHexString(aid));
        }
        TYLog.d(TAG, "--->>> getAID out");
        return list;
    }

    /**
     * Same logging loop as getAID, over the IC list.
     */
    @Override
    public List<byte[]> getIcAID() {
        TYLog.d(TAG, "--->>> getIcAID in");
        List<byte[]> list = mEmvDevice.getIcAID();
        for (byte[] aid : list) {
            TYLog.d(TAG, "aid : " + GPMethods.bytesToHexString(aid));
        }
        TYLog.d(TAG, "--->>> getIcAID out");
        return list;
    }

    @Override
    public List<byte[]> getRfAID() {
        TYLog.d(TAG, "--->>> getRfAID in");
        List<byte[]> list = mEmvDevice.getRfAID();
        for (byte[] aid : list) {
            TYLog.d(TAG, "aid : " + GPMethods.bytesToHexString(aid));
        }
        TYLog.d(TAG, "--->>> getRfAID out");
        return list;
    }

    /**
     * Logs each CAPK entry as hex, with the same null and empty list behavior as getAID.
     */
    @Override
    public List<byte[]> getCAPK() {
        TYLog.d(TAG, "--->>> getCAPK in");
        List<byte[]> list = mEmvDevice.getCAPK();
        for (byte[] capk : list) {
            TYLog.d(TAG, "aid : " + GPMethods.bytesToHexString(capk));
        }
        TYLog.d(TAG, "--->>> getCAPK out");
        return list;
    }

    /**
     * Runs the whole flow in one call with a listener; transData.toString is called first, so a
     * null transData throws before the EMV module is reached. The step methods from
     * emvApplicationSelection down are separate calls that this class does not link to emvProcess.
     */
    @Override
    public void emvProcess(EMVTransData transData, EMVTransListener listener) {
        TYLog.d(TAG, "--->>> emvProcess in");
        TYLog.d(TAG, "transData : " + transData.toString());
        mEmvDevice.emvProcess(transData, listener);
        TYLog.d(TAG, "--->>> emvProcess out");
    }



    /**
     * field39 and field55 are forwarded exactly as received, the same pair taken by
     * emvIssuerAuthentication; nothing is decoded here.
     */
    @Override
    public int tradeResponse(String field39, String field55) {
        TYLog.d(TAG, "--->>> tradeResponse in");
        TYLog.d(TAG, "field39 : " + field39);
        TYLog.d(TAG, "field55 : " + field55);
        int res = mEmvDevice.tradeResponse(field39, field55);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> tradeResponse out");
        return res;
    }

    /**
     * Cancels through the EMV module only; an active card read or PIN pad needs cancelReadCard or
     * cancelPinPad as well.
     */
    @Override
    public void emvCancel() {
        TYLog.d(TAG, "--->>> emvCancel in");
        mEmvDevice.emvCancel();
        TYLog.d(TAG, "--->>> emvCancel out");
    }

    /**
     * The int comes straight from the EMV module and is logged in decimal.
     */
    @Override
    public int getEmvHashCode() {
        TYLog.d(TAG, "--->>> getEmvHashCode in");
        int emvHashCode = mEmvDevice.getEmvHashCode();
        TYLog.d(TAG, "emvHashCode : " + emvHashCode);
        TYLog.d(TAG, "--->>> getEmvHashCode out");
        return emvHashCode;
    }

    /**
     * The tag is logged in decimal, so 0x5A appears as 90 and 0x9F26 as 40742; getTlvList logs
     * tags in hex instead, which matters when matching log lines.
     */
    @Override
    public byte[] getTlv(int tag) {
        TYLog.d(TAG, "--->>> getTlv in");
        TYLog.d(TAG, "tag : " + tag);
        byte[] tlv = mEmvDevice.getTlv(tag);
        TYLog.d(TAG, "tlv : " + GPMethods.bytesToHexString(tlv));
        TYLog.d(TAG, "--->>> getTlv out");
        return tlv;
    }

    /**
     * Same decimal tag logging as getTlv; the returned bytes are hex-logged and handed back
     * unchanged.
     */
    @Override
    public byte[] getTlvValue(int tag) {
        TYLog.d(TAG, "--->>> getTlvValue in");
        TYLog.d(TAG, "tag : " + tag);
        byte[] value = mEmvDevice.getTlvValue(tag);
        TYLog.d(TAG, "tlv : " + GPMethods.bytesToHexString(value));
        TYLog.d(TAG, "--->>> getTlvValue out");
        return value;
    }

    /**
     * Tags are logged one per line with Integer.toHexString, so {0x9F26, 0x5A} logs 9f26 and 5a; a
     * null tags array throws NullPointerException in the loop before the EMV module is called.
     */
    @Override
    public byte[] getTlvList(int[] tags) {
        TYLog.d(TAG, "--->>> getTlvList in");
        for (int tag : tags) {
            TYLog.d(TAG, "tag : " + Integer.toHexString(tag));
        }
        byte[] tlvs = mEmvDevice.getTlvList(tags);
        TYLog.d(TAG, "tlvs : " + GPMethods.bytesToHexString(tlvs));
        TYLog.d(TAG, "--->>> getTlvList out");
        return tlvs;
    }

    /**
     * The tag is logged in decimal and the value in hex; the int status of the write is returned
     * as is.
     */
    @Override
    public int setTlv(int tag, byte[] value) {
        TYLog.d(TAG, "--->>> setTlv in");
        TYLog.d(TAG, "tag : " + tag);
        TYLog.d(TAG, "value :" + GPMethods.bytesToHexString(value));
        int res = mEmvDevice.setTlv(tag, value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setTlv out");
        return res;
    }

    /**
     * channelType is forwarded unchecked; the Balance has toString called for logging, so it must
     * not be null.
     */
    @Override
    public Balance queryECBalance(int channelType) {
        TYLog.d(TAG, "--->>> queryECBalance in");
        TYLog.d(TAG, "channelType : " + channelType);
        Balance balance = mEmvDevice.queryECBalance(channelType);
        TYLog.d(TAG, "balance : " + balance.toString());
        TYLog.d(TAG, "--->>> queryECBalance out");
        return balance;
    }

    /**
     * Takes a listener and also returns the list; each entry is logged through toString, so both
     * the list and every element must be non-null.
     */
    @Override
    public List<EMVCardLog> getEmvCardLog(int channelType, EMVTransListener emvTransListener) {
        TYLog.d(TAG, "--->>> getEmvCardLog in");
        TYLog.d(TAG, "channelType : " + channelType);
        List<EMVCardLog> logs = mEmvDevice.getEmvCardLog(channelType, emvTransListener);
        for (EMVCardLog log : logs) {
            TYLog.d(TAG, "log : " + log.toString());
        }
        TYLog.d(TAG, "--->>> getEmvCardLog out");
        return logs;
    }

    /**
     * calMode is forwarded but not logged. vector is logged with Arrays.deepToString, so a single
     * vector {1, 2} shows as [[1, 2]] and no vector at all as [].
     */
    @Override
    public String getTlvEncrypted(int tag, int keyId, int calMode, byte[]... vector) {
        TYLog.d(TAG, "--->>> getTlvEncrypted in");
        TYLog.d(TAG, "tag : " + tag);
        TYLog.d(TAG, "keyId : " + keyId);
        TYLog.d(TAG, "vector : " + Arrays.deepToString(vector));
        String data = mEmvDevice.getTlvEncrypted(tag, keyId, calMode, vector);
        TYLog.d(TAG, "data : " + data);
        TYLog.d(TAG, "--->>> getTlvEncrypted out");
        return data;
    }

    /**
     * Same arguments and logging as getTlvEncrypted; only the EMV module method called differs.
     */
    @Override
    public String getTlvValueEncrypted(int tag, int keyId, int calMode, byte[]... vector) {
        TYLog.d(TAG, "--->>> getTlvValueEncrypted in");
        TYLog.d(TAG, "tag : " + tag);
        TYLog.d(TAG, "keyId : " + keyId);
        TYLog.d(TAG, "vector : " + Arrays.deepToString(vector));
        String data = mEmvDevice.getTlvValueEncrypted(tag, keyId, calMode, vector);
        TYLog.d(TAG, "data : " + data);
        TYLog.d(TAG, "--->>> getTlvValueEncrypted out");
        return data;
    }

    /**
     * Combines the hex tag logging of getTlvList with the key and vector arguments of
     * getTlvEncrypted; a null tags array throws in the loop before the EMV module is called.
     */
    @Override
    public String getTlvListEncrypted(int[] tags, int keyId, int calMode, byte[]... vector) {
        TYLog.d(TAG, "--->>> getTlvListEncrypted in");
        for (int tag : tags) {
            TYLog.d(TAG, "tag : " + Integer.toHexString(tag));
        }
        TYLog.d(TAG, "keyId : " + keyId);
        TYLog.d(TAG, "vector : " + Arrays.deepToString(vector));
        String data = mEmvDevice.getTlvListEncrypted(tags, keyId, calMode, vector);
        TYLog.d(TAG, "data : " + data);
        TYLog.d(TAG, "--->>> getTlvListEncrypted out");
        return data;
    }

    /**
     * The first of the step calls and the only one that takes transData and a listener;
     * transData.toString runs first, so a null transData throws before the EMV module is called.
     */
    @Override
    public int emvApplicationSelection(EMVTransData transData, EMVTransListener listener) {
        TYLog.d(TAG, "--->>> emvApplicationSelection in");
        TYLog.d(TAG, "transData : " + transData.toString());
        int res = mEmvDevice.emvApplicationSelection(transData, listener);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvApplicationSelection out");
        return res;
    }

    /**
     * The remaining step calls take no transaction data and return the EMV module's int code, so
     * whatever they work on is held outside this class; this facade enforces no call order between
     * them.
     */
    @Override
    public int emvApplicationInit() {
        TYLog.d(TAG, "--->>> emvApplicationInit in");
        int res = mEmvDevice.emvApplicationInit();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvApplicationInit out");
        return res;
    }

    /**
     * Declared in the order selection, init, read data, offline authentication, restrictions,
     * cardholder verification, risk management, action analysis, issuer authentication, script 1,
     * completion, script 2; nothing here checks that callers follow it.
     */
    @Override
    public int emvReadApplicationData() {
        TYLog.d(TAG, "--->>> emvReadApplicationData in");
        int res = mEmvDevice.emvReadApplicationData();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvReadApplicationData out");
        return res;
    }

    @Override
    public int emvOfflineDataAuthentication() {
        TYLog.d(TAG, "--->>> emvOfflineDataAuthentication in");
        int res = mEmvDevice.emvOfflineDataAuthentication();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvOfflineDataAuthentication out");
        return res;
    }

    @Override
    public int emvProcessingRestrictions() {
        TYLog.d(TAG, "--->>> emvProcessingRestrictions in");
        int res = mEmvDevice.emvProcessingRestrictions();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvProcessingRestrictions out");
        return res;
    }

    /**
     * Takes no PIN or listener here; any cardholder interaction during this step is driven by the
     * EMV module.
     */
    @Override
    public int emvCardholderVerification() {
        TYLog.d(TAG, "--->>> emvCardholderVerification in");
        int res = mEmvDevice.emvCardholderVerification();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvCardholderVerification out");
        return res;
    }

    @Override
    public int emvTerminalRiskManagement() {
        TYLog.d(TAG, "--->>> emvTerminalRiskManagement in");
        int res = mEmvDevice.emvTerminalRiskManagement();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvTerminalRiskManagement out");
        return res;
    }

    @Override
    public int emvTerminalActionAnalysis() {
        TYLog.d(TAG, "--->>> emvTerminalActionAnalysis in");
        int res = mEmvDevice.emvTerminalActionAnalysis();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvTerminalActionAnalysis out");
        return res;
    }

    /**
     * Takes the same field39 and field55 strings as tradeResponse and forwards them undecoded.
     */
    @Override
    public int emvIssuerAuthentication(String field39, String field55) {
        TYLog.d(TAG, "--->>> emvIssuerAuthentication in");
        TYLog.d(TAG, "field39 : " + field39);
        TYLog.d(TAG, "field55 : " + field55);
        int res = mEmvDevice.emvIssuerAuthentication(field39, field55);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvIssuerAuthentication out");
        return res;
    }

    /**
     * emvScriptProcessing1 and emvScriptProcessing2 sit on either side of emvCompletion in
     * declaration order, and neither takes script data as an argument.
     */
    @Override
    public int emvScriptProcessing1() {
        TYLog.d(TAG, "--->>> emvScriptProcessing1 in");
        int res = mEmvDevice.emvScriptProcessing1();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvScriptProcessing1 out");
        return res;
    }

    @Override
    public int emvCompletion() {
        TYLog.d(TAG, "--->>> emvCompletion in");
        int res = mEmvDevice.emvCompletion();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvCompletion out");
        return res;
    }

    @Override
    public int emvScriptProcessing2() {
        TYLog.d(TAG, "--->>> emvScriptProcessing2 in");
        int res = mEmvDevice.emvScriptProcessing2();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> emvScriptProcessing2 out");
        return res;
    }

    //////////////////////////  pinpad ///////////////////////

/**************************************************pinpad****************************************************/
    @Override
    public int selectKeyGroup(int index) {
        // The index is forwarded and not stored here, so the current group cannot be read back
        // from this class.
        TYLog.d(TAG, "--->>> selectKeyGroup in");
        TYLog.d(TAG, "index : " + index);
        int res = mPinPadDevice.selectKeyGroup(index);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> selectKeyGroup out");
        return res;
    }

    /**
     * Three updateMainKey overloads exist: this one with key and check value, one with transfer
     * and main key indices, and one with a main key index only; Java picks among them by argument
     * types.
     */
    @Override
    public int updateMainKey(String mainKey, String checkValue) {
        TYLog.d(TAG, "--->>> updateMainKey in");
        TYLog.d(TAG, "mainKey : " + mainKey);
        TYLog.d(TAG, "checkValue : " + checkValue);
        int res = mPinPadDevice.updateMainKey(mainKey, checkValue);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateMainKey out");
        return res;
    }

    /**
     * The plain key is masked as *** in the log; the int status comes straight from the PIN pad
     * module.
     */
    @Override
    public int updatePlainMainKey(String mainKey) {
        TYLog.d(TAG, "--->>> updatePlainMainKey in");
        TYLog.d(TAG, "mainKey : ***");
        int res = mPinPadDevice.updatePlainMainKey(mainKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updatePlainMainKey out");
        return res;
    }

    /**
     * type, key and checkValue are forwarded in that order; the four-argument overload with two
     * indices is a separate PIN pad method.
     */
    @Override
    public int updateWorkKey(int type, String key, String checkValue) {
        TYLog.d(TAG, "--->>> updateWorkKey in");
        TYLog.d(TAG, "type : " + type);
        TYLog.d(TAG, "key : " + key);
        TYLog.d(TAG, "checkValue : " + checkValue);
        int res = mPinPadDevice.updateWorkKey(type, key, checkValue);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateWorkKey out");
        return res;
    }

    /**
     * The transfer key is masked in the log; an overload taking a transferKeyIndex appears further
     * down.
     */
    @Override
    public int updateTransKey(String transKey) {
        TYLog.d(TAG, "--->>> updateTransKey in");
        TYLog.d(TAG, "transKey : ***");
        int res = mPinPadDevice.updateTransKey(transKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateTransKey out");
        return res;
    }

    /**
     * The log markers for this method read setAlgorithm, not setEnAlgorithm, so search the log for
     * that name.
     */
    @Override
    public int setEnAlgorithm(int algorithm) {
        TYLog.d(TAG, "--->>> setAlgorithm in");
        TYLog.d(TAG, "algorithm : " + algorithm);
        int res = mPinPadDevice.setEnAlgorithm(algorithm);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setAlgorithm out");
        return res;
    }

    /**
     * Varargs form: calMode comes before otherParams, which is logged with Arrays.toString. A call
     * such as calculateMac(new byte[8], 1) uses this overload, while calculateMac(0, data, 1)
     * matches the keyIndex overload below because its first argument is an int.
     */
    @Override
    public OperationResult calculateMac(byte[] data, int calMode, Object... otherParams) {
        TYLog.d(TAG, "--->>> calculateMac in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "calMode : " + calMode);
        TYLog.d(TAG, "otherParams : " + Arrays.toString(otherParams));
        OperationResult  or = mPinPadDevice.calculateMac(data, calMode, otherParams);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> calculateMac out");
        return or;
    }

    /**
     * No input; the random data comes back inside the OperationResult, which must not be null
     * because both its fields are logged.
     */
    @Override
    public OperationResult getRandom() {
        TYLog.d(TAG, "--->>> getRandom in");
        OperationResult  or = mPinPadDevice.getRandom();
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> getRandom out");
        return or;
    }

    /**
     * keyId is forwarded but not logged, and with no vector the varargs array is empty and logs as
     * []. Argument order decides the overload: encryptData(1, data, 2) resolves here, while
     * encryptData(1, 2, data) resolves to the keyIndex overload below.
     */
    @Override
    public OperationResult encryptData(int keyId, byte[] data, int calMode, byte[]... vector) {
        TYLog.d(TAG, "--->>> encryptData in");
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "calMode : " + calMode);
        TYLog.d(TAG, "vector : " + Arrays.deepToString(vector));
        OperationResult  or = mPinPadDevice.encryptData(keyId, data, calMode, vector);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> encryptData out");
        return or;
    }

    /**
     * KSN and scatterFactor are logged as given and forwarded; the result returns inside an
     * OperationResult that must not be null.
     */
    @Override
    public OperationResult encryptKSN(String KSN, String scatterFactor) {

        TYLog.d(TAG, "--->>> encryptKSN in");
        TYLog.d(TAG, "KSN : " + KSN);
        TYLog.d(TAG, "scatterFactor : " + scatterFactor);
        OperationResult  or = mPinPadDevice.encryptKSN(KSN, scatterFactor);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> encryptKSN out");
        return or;
    }

    /**
     * Returns nothing: the PIN entry outcome reaches the caller only through the listener, and the
     * exit marker is written as soon as the PIN pad module returns, whatever the listener later
     * receives.
     */
    @Override
    public void startPinPad(Bundle bundle, PinPadResultListener listener) {
        TYLog.d(TAG, "--->>> startPinPad in");
        TYLog.d(TAG, "bundle : " + bundle);
        TYLog.d(TAG, "listener : " + listener);
        mPinPadDevice.startPinPad(bundle, listener);
        TYLog.d(TAG, "--->>> startPinPad out");
    }

    /**
     * Adds a list of KeyInfo entries, logged through the list's own toString and passed on as the
     * same reference.
     */
    @Override
    public void startPinPad(Bundle bundle, ArrayList<KeyInfo> keyInfos, PinPadResultListener listener) {
        TYLog.d(TAG, "--->>> startPinPad in");
        TYLog.d(TAG, "bundle : " + bundle);
        TYLog.d(TAG, "keyInfos : " + keyInfos);
        TYLog.d(TAG, "listener : " + listener);
        mPinPadDevice.startPinPad(bundle, keyInfos, listener);
        TYLog.d(TAG, "--->>> startPinPad out");
    }



    /**
     * Cancels only PIN pad entry; card reading and EMV have their own cancel calls.
     */
    @Override
    public void cancelPinPad() {
        TYLog.d(TAG, "--->>> cancelPinPad in");
        mPinPadDevice.cancelPinPad();
        TYLog.d(TAG, "--->>> cancelPinPad out");
    }

    /**
     * data is a String varargs array logged with Arrays.toString, so two strings A and B log as
     * [A, B]; the label data is then reused for the OperationResult's data.
     */
    @Override
    public OperationResult dukptUpdateKSN(int mode, String... data) {
        TYLog.d(TAG, "--->>> dukptUpdateKSN in");
        TYLog.d(TAG, "mode : " + mode);
        TYLog.d(TAG, "data : " + Arrays.toString(data));
        OperationResult  or = mPinPadDevice.dukptUpdateKSN(mode, data);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> dukptUpdateKSN out");
        return or;
    }

    /**
     * The BDK data is masked in the log, and mode is neither logged nor checked here.
     */
    @Override
    public int dukptUpdateBDK(int mode, String data) {
        TYLog.d(TAG, "--->>> dukptUpdateBDK in");
        TYLog.d(TAG, "data : ***");
        int res = mPinPadDevice.dukptUpdateBDK(mode, data);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> dukptUpdateBDK out");
        return res;
    }

    /**
     * Same masking as dukptUpdateBDK for the IPEK data, with mode again unlogged.
     */
    @Override
    public int dukptUpdateIPEK(int mode, String data) {
        TYLog.d(TAG, "--->>> dukptUpdateIPEK in");
        TYLog.d(TAG, "data : ***");
        int res = mPinPadDevice.dukptUpdateIPEK(mode, data);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> dukptUpdateIPEK out");
        return res;
    }

    /**
     * Returns nothing, so success can only be judged through later calls that use the same
     * aliasPrivateKey, such as generateCSR or deleteKeyPair.
     */
    @Override
    public void generateKeyPair(String aliasPrivateKey, int algorithm, int keySize) {
        TYLog.d(TAG, "--->>> generateKeyPair in");
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        TYLog.d(TAG, "algorithm : " + algorithm);
        TYLog.d(TAG, "keySize : " + keySize);
        mPinPadDevice.generateKeyPair(aliasPrivateKey, algorithm, keySize);
        TYLog.d(TAG, "--->>> generateKeyPair out");
    }

    /**
     * Both aliases and the certificate bytes are logged, the bytes as hex; dataFormat is an int
     * code forwarded unchanged.
     */
    @Override
    public boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int dataFormat) {
        TYLog.d(TAG, "--->>> injectPublicKeyCertificate in");
        TYLog.d(TAG, "alias : " + alias);
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        TYLog.d(TAG, "bufCert : " + GPMethods.bytesToHexString(bufCert));
        TYLog.d(TAG, "dataFormat : " + dataFormat);
        boolean res = mPinPadDevice.injectPublicKeyCertificate(alias, aliasPrivateKey, bufCert, dataFormat);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> injectPublicKeyCertificate out");
        return res;
    }

    /**
     * The private key bytes are masked; only dataFormat and the boolean outcome are logged.
     */
    @Override
    public boolean injectPrivateKey(byte[] keyBuffer, int dataFormat) {
        TYLog.d(TAG, "--->>> injectPrivateKey in");
        TYLog.d(TAG, "keyBuffer : ***");
        TYLog.d(TAG, "dataFormat : " + dataFormat);
        boolean res = mPinPadDevice.injectPrivateKey(keyBuffer, dataFormat);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> injectPrivateKey out");
        return res;
    }

    /**
     * certType and alias form the same pair that getCertificate and deleteCertificate take later.
     */
    @Override
    public boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat) {
        TYLog.d(TAG, "--->>> injectRootCertificate in");
        TYLog.d(TAG, "certType : " + certType);
        TYLog.d(TAG, "alias : " + alias);
        TYLog.d(TAG, "bufCert : " + GPMethods.bytesToHexString(bufCert));
        TYLog.d(TAG, "dataFormat : " + dataFormat);
        boolean res = mPinPadDevice.injectRootCertificate(certType, alias, bufCert, dataFormat);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> injectRootCertificate out");
        return res;
    }

    /**
     * The certificate bytes are logged as hex under the label res.
     */
    @Override
    public byte[] getCertificate(int certType, String alias, int dataFormat) {
        TYLog.d(TAG, "--->>> getCertificate in");
        TYLog.d(TAG, "certType : " + certType);
        TYLog.d(TAG, "alias : " + alias);
        TYLog.d(TAG, "dataFormat : " + dataFormat);
        byte[] data = mPinPadDevice.getCertificate(certType, alias, dataFormat);
        TYLog.d(TAG, "res : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "--->>> getCertificate out");
        return data;
    }

    /**
     * Takes no dataFormat, unlike injection and retrieval; the boolean outcome is logged.
     */
    @Override
    public boolean deleteCertificate(int certType, String alias) {
        TYLog.d(TAG, "--->>> deleteCertificate in");
        TYLog.d(TAG, "certType : " + certType);
        TYLog.d(TAG, "alias : " + alias);
        boolean res = mPinPadDevice.deleteCertificate(certType, alias);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> deleteCertificate out");
        return res;
    }

    /**
     * The returned names are logged with Arrays.toString, so a null array logs as null and an
     * empty one as [].
     */
    @Override
    public String[] queryCertificates(int certType) {
        TYLog.d(TAG, "--->>> queryCertificates in");
        TYLog.d(TAG, "certType : " + certType);
        String[] certificates = mPinPadDevice.queryCertificates(certType);
        TYLog.d(TAG, "certificates : " + Arrays.toString(certificates));
        TYLog.d(TAG, "--->>> queryCertificates out");
        return certificates;
    }

    /**
     * Uses the same aliasPrivateKey that generateKeyPair, generateCSR, encrypt and decrypt take.
     */
    @Override
    public boolean deleteKeyPair(String aliasPrivateKey) {
        TYLog.d(TAG, "--->>> deleteKeyPair in");
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        boolean res = mPinPadDevice.deleteKeyPair(aliasPrivateKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> deleteKeyPair out");
        return res;
    }

    /**
     * The subject is forwarded but not logged; the returned bytes are logged as hex.
     */
    @Override
    public byte[] generateCSR(String aliasPrivateKey, X500Principal subject) {
        TYLog.d(TAG, "--->>> generateCSR in");
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        byte[] data = mPinPadDevice.generateCSR(aliasPrivateKey, subject);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "--->>> generateCSR out");
        return data;
    }

    /**
     * Both the plain input and the returned bytes are hex-logged.
     */
    @Override
    public byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain) {
        TYLog.d(TAG, "--->>> encrypt in");
        TYLog.d(TAG, "algorithm : " + algorithm);
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        TYLog.d(TAG, "bufPlain : " + GPMethods.bytesToHexString(bufPlain));
        byte[] data = mPinPadDevice.encrypt(algorithm, aliasPrivateKey, bufPlain);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "--->>> encrypt out");
        return data;
    }

    /**
     * The cipher input is hex-logged, but the returned plain bytes are masked as ***.
     */
    @Override
    public byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher) {
        TYLog.d(TAG, "--->>> decrypt in");
        TYLog.d(TAG, "algorithm : " + algorithm);
        TYLog.d(TAG, "aliasPrivateKey : " + aliasPrivateKey);
        TYLog.d(TAG, "bufCipher : " + GPMethods.bytesToHexString(bufCipher));
        byte[] data = mPinPadDevice.decrypt(algorithm, aliasPrivateKey, bufCipher);
        TYLog.d(TAG, "data : ***");
        TYLog.d(TAG, "--->>> decrypt out");
        return data;
    }

    /**
     * position is a String array logged through Arrays.toString; timeout, minLen and maxLen are
     * forwarded without any check that minLen is at most maxLen.
     */
    @Override
    public boolean switchScreenControlToK21(String[] position, int timeout, int minLen, int maxLen) {
        TYLog.d(TAG, "--->>> switchScreenControlToK21 in");
        TYLog.d(TAG, "position : " + Arrays.toString(position));
        TYLog.d(TAG, "timeout : " + timeout);
        TYLog.d(TAG, "minLen : " + minLen);
        TYLog.d(TAG, "maxLen : " + maxLen);
        boolean res = mPinPadDevice.switchScreenControlToK21(position, timeout, minLen, maxLen);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> switchScreenControlToK21 out");
        return res;
    }

    /**
     * The entity is logged through string concatenation, so a null result logs as entity : null
     * without throwing, unlike the OperationResult methods.
     */
    @Override
    public GetSignResponseEntity getSignNum() {
        TYLog.d(TAG, "--->>> getSignNum in");
        GetSignResponseEntity entity = mPinPadDevice.getSignNum();
        TYLog.d(TAG, "entity : " + entity);
        TYLog.d(TAG, "--->>> getSignNum out");
        return entity;
    }

    /**
     * Counterpart of switchScreenControlToK21; only the boolean outcome is logged.
     */
    @Override
    public boolean releaseK21ScreenControl() {
        TYLog.d(TAG, "--->>> releaseK21ScreenControl in");
        boolean res = mPinPadDevice.releaseK21ScreenControl();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> releaseK21ScreenControl out");
        return res;
    }

    /**
     * pin and pan are masked, while mode, pinFormat and random are logged; the exit marker reads
     * getEncPinblock with a lower-case b.
     */
    @Override
    public  OperationResult getEncPinBlock(String pin, int mode, int pinFormat, String random, String pan){
        TYLog.d(TAG, "--->>> getEncPinBlock in");
        TYLog.d(TAG, "pin : ***");
        TYLog.d(TAG, "mode : " + mode);
        TYLog.d(TAG, "pinFormat : " + pinFormat);
        TYLog.d(TAG, "random : " + random);
        TYLog.d(TAG, "pan : ***");
        OperationResult  or = mPinPadDevice.getEncPinBlock(pin, mode, pinFormat, random, pan);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> getEncPinblock out");
        return or;
    }

    /**
     * Index-based overload of updateTransKey; the clear key is masked and the index logged.
     */
    @Override
    public int updateTransKey(int transferKeyIndex, String clearTransferKey) {
        TYLog.d(TAG, "--->>> updateTransKey in");
        TYLog.d(TAG, "transferKeyIndex : " + transferKeyIndex);
        TYLog.d(TAG, "clearTransferKey : ***");
        int res = mPinPadDevice.updateTransKey(transferKeyIndex, clearTransferKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateTransKey out");
        return res;
    }

    /**
     * Four-argument form naming both the transfer key slot and the target main key slot before the
     * key and its check value.
     */
    @Override
    public int updateMainKey(int transferKeyIndex, int mainKeyIndex, String mainKey, String checkValue) {
        TYLog.d(TAG, "--->>> updateMainKey in");
        TYLog.d(TAG, "transferKeyIndex : " + transferKeyIndex);
        TYLog.d(TAG, "mainKeyIndex : " + mainKeyIndex);
        TYLog.d(TAG, "mainKey : " + mainKey);
        TYLog.d(TAG, "checkValue : " + checkValue);
        int res = mPinPadDevice.updateMainKey(transferKeyIndex, mainKeyIndex, mainKey, checkValue);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateMainKey out");
        return res;
    }

    /**
     * Two-argument form with no transfer key index or check value.
     */
    @Override
    public int updateMainKey(int mainKeyIndex, String mainKey) {
        TYLog.d(TAG, "--->>> updateMainKey in");
        TYLog.d(TAG, "mainKeyIndex : " + mainKeyIndex);
        TYLog.d(TAG, "mainKey : " + mainKey);
        int res = mPinPadDevice.updateMainKey(mainKeyIndex, mainKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateMainKey out");
        return res;
    }

    /**
     * Index-based work key update with check value, parallel to the four-argument updateMainKey.
     */
    @Override
    public int updateWorkKey(int mainKeyIndex, int workKeyIndex, String workKey, String checkValue) {
        TYLog.d(TAG, "--->>> updateWorkKey in");
        TYLog.d(TAG, "mainKeyIndex : " + mainKeyIndex);
        TYLog.d(TAG, "workKeyIndex : " + workKeyIndex);
        TYLog.d(TAG, "workKey : " + workKey);
        TYLog.d(TAG, "checkValue : " + checkValue);
        int res = mPinPadDevice.updateWorkKey(mainKeyIndex, workKeyIndex, workKey, checkValue);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateWorkKey out");
        return res;
    }

    /**
     * Shortest work key form: slot and key only.
     */
    @Override
    public int updateWorkKey(int workKeyIndex, String workKey) {
        TYLog.d(TAG, "--->>> updateWorkKey in");
        TYLog.d(TAG, "workKeyIndex : " + workKeyIndex);
        TYLog.d(TAG, "workKey : " + workKey);
        int res = mPinPadDevice.updateWorkKey(workKeyIndex, workKey);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> updateWorkKey out");
        return res;
    }

    /**
     * Arguments arrive as keyIndex, calMode, data, but data is logged before calMode.
     */
    @Override
    public OperationResult encryptData(int keyIndex, int calMode, byte[] data) {
        TYLog.d(TAG, "--->>> encryptData in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "calMode : " + calMode);
        OperationResult  or = mPinPadDevice.encryptData(keyIndex, calMode, data);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> encryptData out");
        return or;
    }

    /**
     * Key index comes first and pinFormat last, unlike the string-first getEncPinBlock overload;
     * pin and pan are masked in both.
     */
    @Override
    public OperationResult getEncPinBlock(int keyIndex, String pin, String pan, int pinFormat) {
        TYLog.d(TAG, "--->>> getEncPinBlock in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "pin : ***");
        TYLog.d(TAG, "pan : ***");
        TYLog.d(TAG, "pinFormat : " + pinFormat);
        OperationResult  or = mPinPadDevice.getEncPinBlock(keyIndex, pin, pan, pinFormat);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> getEncPinblock out");
        return or;
    }

    /**
     * The third argument here is named algorithm and no varargs follow, which keeps it apart from
     * the calMode overload.
     */
    @Override
    public OperationResult calculateMac(int keyIndex, byte[] data, int algorithm) {
        TYLog.d(TAG, "--->>> calculateMac in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        TYLog.d(TAG, "algorithm : " + algorithm);
        OperationResult  or = mPinPadDevice.calculateMac(keyIndex, data, algorithm);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> calculateMac out");
        return or;
    }

    /**
     * Five arguments are forwarded in order: transfer key slot, target slot, key type, key data
     * and KSN.
     */
    @Override
    public int dukptUpdateKey(int transferKeyIndex, int keyIndex, int keyType, String keyData, String ksn) {
        TYLog.d(TAG, "--->>> dukptUpdateKey in");
        TYLog.d(TAG, "transferKeyIndex : " + transferKeyIndex);
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "keyType : " + keyType);
        TYLog.d(TAG, "keyData : " + keyData);
        TYLog.d(TAG, "ksn : " + ksn);
        int res = mPinPadDevice.dukptUpdateKey(transferKeyIndex, keyIndex, keyType, keyData, ksn);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> dukptUpdateKey out");
        return res;
    }

    /**
     * Only the int status comes back; dukptGetKsn reads the KSN for an index separately.
     */
    @Override
    public int dukptKsnIncrease(int keyIdx) {
        TYLog.d(TAG, "--->>> dukptKsnIncrease in");
        TYLog.d(TAG, "keyIdx : " + keyIdx);
        int res = mPinPadDevice.dukptKsnIncrease(keyIdx);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> dukptKsnIncrease out");
        return res;
    }

    /**
     * The KSN comes back in the OperationResult's data, which must not be null because both fields
     * are logged.
     */
    @Override
    public OperationResult dukptGetKsn(int keyIndex) {
        TYLog.d(TAG, "--->>> dukptGetKsn in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        OperationResult  or = mPinPadDevice.dukptGetKsn(keyIndex);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> dukptGetKsn out");
        return or;
    }

    /**
     * Argument order matches the index-based encryptData: keyIndex, calMode, data.
     */
    @Override
    public OperationResult dukptEncrypt(int keyIndex, int calMode, byte[] data)  {
        TYLog.d(TAG, "--->>> dukptEncrypt in");
        TYLog.d(TAG, "keyIndex : " + keyIndex);
        TYLog.d(TAG, "calMode : " + calMode);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        OperationResult  or = mPinPadDevice.dukptEncrypt(keyIndex, calMode, data);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> dukptEncrypt out");
        return or;
    }

    /**
     * setCipherMode and setInitVector store nothing here; any effect on later encryption calls
     * stays with the PIN pad module.
     */
    @Override
    public int setCipherMode(int cipherMode) {
        TYLog.d(TAG, "--->>> setCipherMode in");
        TYLog.d(TAG, "cipherMode : " + cipherMode);
        int res = mPinPadDevice.setCipherMode(cipherMode);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setCipherMode out");
        return res;
    }

    /**
     * The IV is logged as hex and passed on as the same array reference.
     */
    @Override
    public int setInitVector(byte[] iv) {
        TYLog.d(TAG, "--->>> setInitVector in");
        TYLog.d(TAG, "iv : " + GPMethods.bytesToHexString(iv));
        int res = mPinPadDevice.setInitVector(iv);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setInitVector out");
        return res;
    }


/**************************************************scanner**************************************************/

    //////////////////////////////// scanner //////////////////////////////

    @Override
    public void startScan(Bundle bundle, ScanResultListener listener) {
        // Returns once the scanner module returns; scan results reach the caller through the
        // listener, and stopScan is the matching stop call.
        TYLog.d(TAG, "--->>> startScan in");
        TYLog.d(TAG, "bundle : " + bundle);
        TYLog.d(TAG, "listener : " + listener);
        mScannerDevice.startScan(bundle, listener);
        TYLog.d(TAG, "--->>> startScan out");
    }

    @Override
    public void stopScan() {
        TYLog.d(TAG, "--->>> stopScan in");
        mScannerDevice.stopScan();
        TYLog.d(TAG, "--->>> stopScan out");
    }

/**************************************************printer**************************************************/
////////////////////////////// printer ////////////////////////////////////////

    @Override
    public boolean initPrinter(PrinterInitListener listener) {
        // Takes a listener and also returns a boolean, both from the printer module; the listener
        // is logged through its toString.
        TYLog.d(TAG, "--->>> initPrinter in");
        TYLog.d(TAG, "listener : " + listener);
        boolean res = mPrinterDevice.initPrinter(listener);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> initPrinter out");
        return res;
    }

    /**
     * Counterpart of initPrinter; nothing in this class records that the printer was released.
     */
    @Override
    public void releasePrinter() {
        TYLog.d(TAG, "--->>> releasePrinter in");
        mPrinterDevice.releasePrinter();
        TYLog.d(TAG, "--->>> releasePrinter out");
    }

    /**
     * Deprecated like most printer calls below; its log markers read setPrintParameters.
     */
    @Override
    @Deprecated
    public boolean setPrinterParameters(Bundle bundle) {
        TYLog.d(TAG, "--->>> setPrintParameters in");
        TYLog.d(TAG, "bundle : " + bundle);
        boolean res = mPrinterDevice.setPrinterParameters(bundle);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> setPrintParameters out");
        return res;
    }

    /**
     * The text is logged in full and the printer module's int status is returned.
     */
    @Override
    @Deprecated
    public int printText(String text) {
        TYLog.d(TAG, "--->>> printText in");
        TYLog.d(TAG, "text : " + text);
        int res = mPrinterDevice.printText(text);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> printText out");
        return res;
    }

    /**
     * The feed value is forwarded without range checks.
     */
    @Override
    @Deprecated
    public int feedPaper(int value) {
        TYLog.d(TAG, "--->>> feedPaper in");
        TYLog.d(TAG, "value : " + value);
        int res = mPrinterDevice.feedPaper(value);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> feedPaper out");
        return res;
    }

    /**
     * The bitmap is logged through string concatenation, so only its toString text appears, not
     * pixel data.
     */
    @Override
    @Deprecated
    public int printBitmap(Bitmap bitmap) {
        TYLog.d(TAG, "--->>> printBitmap in");
        TYLog.d(TAG, "bitmap : " + bitmap);
        int res = mPrinterDevice.printBitmap(bitmap);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> printBitmap out");
        return res;
    }

    /**
     * barcodeType is an int code forwarded together with the barcode text.
     */
    @Override
    @Deprecated
    public int printBarcode(int barcodeType, String barcode) {
        TYLog.d(TAG, "--->>> printBarcode in");
        TYLog.d(TAG, "barcodeType : " + barcodeType);
        TYLog.d(TAG, "barcode : " + barcode);
        int res = mPrinterDevice.printBarcode(barcodeType, barcode);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> printBarcode out");
        return res;
    }

    /**
     * Takes a raw Map, so entries are passed unchecked; the map, template name, delay and both
     * feed values are logged, and the outcome arrives only through the listener.
     */
    @Override
    @Deprecated
    public void printTemplate(Map map, String templateName, int delay, int startFeedPaper, int endFeedPaper, PrinterListener listener) {
        TYLog.d(TAG, "--->>> printTemplate in");
        TYLog.d(TAG, "map : " + map);
        TYLog.d(TAG, "templateName : " + templateName);
        TYLog.d(TAG, "delay : " + delay);
        TYLog.d(TAG, "startFeedPaper : " + startFeedPaper);
        TYLog.d(TAG, "endFeedPaper : " + endFeedPaper);
        TYLog.d(TAG, "listener : " + listener);
        mPrinterDevice.printTemplate(map, templateName, delay, startFeedPaper, endFeedPaper, listener);
        TYLog.d(TAG, "--->>> printTemplate out");
    }

    /**
     * Same pattern as printTemplate, with a format string in place of the feed values.
     */
    @Override
    @Deprecated
    public void printCustomTemplate(Map map, String templateName, String format, int delay, PrinterListener listener) {
        TYLog.d(TAG, "--->>> printCustomTemplate in");
        TYLog.d(TAG, "map : " + map);
        TYLog.d(TAG, "templateName : " + templateName);
        TYLog.d(TAG, "format : " + format);
        TYLog.d(TAG, "delay : " + delay);
        TYLog.d(TAG, "listener : " + listener);
        mPrinterDevice.printCustomTemplate(map, templateName, format, delay, listener);
        TYLog.d(TAG, "--->>> printCustomTemplate out");
    }

    /**
     * The log markers read getStatus rather than getPrinterStatus.
     */
    @Override
    @Deprecated
    public int getPrinterStatus() {
        TYLog.d(TAG, "--->>> getStatus in");
        int res = mPrinterDevice.getPrinterStatus();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> getStatus out");
        return res;
    }

    /**
     * The append calls return nothing and keep nothing in this class; any buffering of appended
     * content belongs to the printer module.
     */
    @Override
    @Deprecated
    public void appendText(String text) {
        TYLog.d(TAG, "--->>> appendText in");
        TYLog.d(TAG, "text : " + text);
        mPrinterDevice.appendText(text);
        TYLog.d(TAG, "--->>> appendText out");
    }

    /**
     * Logs the bitmap only by its toString text before forwarding it.
     */
    @Override
    @Deprecated
    public void appendBitmap(Bitmap bitmap) {
        TYLog.d(TAG, "--->>> appendBitmap in");
        TYLog.d(TAG, "bitmap : " + bitmap);
        mPrinterDevice.appendBitmap(bitmap);
        TYLog.d(TAG, "--->>> appendBitmap out");
    }

    /**
     * Same argument pair as printBarcode, but returns nothing.
     */
    @Override
    @Deprecated
    public void appendBarcode(int barcodeType, String barcode) {
        TYLog.d(TAG, "--->>> appendBarcode in");
        TYLog.d(TAG, "barcodeType : " + barcodeType);
        TYLog.d(TAG, "barcode : " + barcode);
        mPrinterDevice.appendBarcode(barcodeType, barcode);
        TYLog.d(TAG, "--->>> appendBarcode out");
    }

    /**
     * The script text is logged in full and forwarded unchanged.
     */
    @Override
    @Deprecated
    public void appendScript(String text) {
        TYLog.d(TAG, "--->>> appendScript in");
        TYLog.d(TAG, "text : " + text);
        mPrinterDevice.appendScript(text);
        TYLog.d(TAG, "--->>> appendScript out");
    }

    /**
     * Typeface and line spacing are not deprecated; both go to the printer module and no value is
     * kept here.
     */
    @Override
    public void setTypeface(Typeface tf) {
        TYLog.d(TAG, "--->>> setTypeface in");
        TYLog.d(TAG, "tf : " + tf);
        mPrinterDevice.setTypeface(tf);
        TYLog.d(TAG, "--->>> setTypeface out");
    }

    /**
     * yPixel is forwarded unchecked.
     */
    @Override
    public void setLineSpace(int yPixel) {
        TYLog.d(TAG, "--->>> setLineSpace in");
        TYLog.d(TAG, "yPixel : " + yPixel);
        mPrinterDevice.setLineSpace(yPixel);
        TYLog.d(TAG, "--->>> setLineSpace out");
    }

    /**
     * appendPrintElement and startPrintElement are the non-deprecated pair; any collection of
     * elements between them lives in the printer module, not in this class.
     */
    @Override
    public void appendPrintElement(PrintElement printElement) {
        TYLog.d(TAG, "--->>> appendPrintElement in");
        TYLog.d(TAG, "printElement : " + printElement);
        mPrinterDevice.appendPrintElement(printElement);
        TYLog.d(TAG, "--->>> appendPrintElement out");
    }

    /**
     * Takes no listener, unlike startPrint, and reports only through its int result.
     */
    @Override
    public int startPrintElement() {
        TYLog.d(TAG, "--->>> startPrintElement in");
        int res = mPrinterDevice.startPrintElement();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> startPrintElement out");
        return res;
    }

    /**
     * Deprecated start call that reports through the listener instead of a return value.
     */
    @Override
    @Deprecated
    public void startPrint(PrinterListener listener) {
        TYLog.d(TAG, "--->>> startPrint in");
        TYLog.d(TAG, "listener : " + listener);
        mPrinterDevice.startPrint(listener);
        TYLog.d(TAG, "--->>> startPrint out");
    }

    /**
     * Tag calls go to mTagDevice; the data is hex-logged before writing, and the address is
     * forwarded unchecked.
     */
    @Override
    public boolean writeTagData(int address, byte[] data){
        TYLog.d(TAG,"--->>> writeTagData in");
        TYLog.d(TAG, "address : " + address);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(data));
        boolean res = mTagDevice.writeTagData(address, data);
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> writeTagData out");
        return res;
    }

    /**
     * address and len are forwarded unchecked; the read bytes return in the OperationResult, which
     * must not be null because both its fields are logged.
     */
    @Override
    public OperationResult readTagData(int address, int len) {
        TYLog.d(TAG, "--->>> readTagData in");
        TYLog.d(TAG, "address : " + address);
        TYLog.d(TAG, "len : " + len);
        OperationResult  or = mTagDevice.readTagData(address, len);
        TYLog.d(TAG, "statusCode : " + or.getStatusCode());
        TYLog.d(TAG, "data : " + or.getData());
        TYLog.d(TAG, "--->>> readTagData out");
        return or;
    }

    /**
     * No arguments; the boolean answer from the tag module is logged and returned.
     */
    @Override
    public boolean verifyTag(){
        TYLog.d(TAG,"--->>> verifyTag in");
        boolean res = mTagDevice.verifyTag();
        TYLog.d(TAG, "res : " + res);
        TYLog.d(TAG, "--->>> verifyTag out");
        return res;
    }
}
