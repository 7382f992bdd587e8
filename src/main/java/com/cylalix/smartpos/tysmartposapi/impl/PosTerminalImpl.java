/*
 * Exposes point-of-sale terminal operations through one process-wide instance, forwarding nearly
 * every call to a single PosTerminalHelper built from the device and terminal APIs that BasePos
 * provides. Operations cover device identifiers, merchant/terminal and batch/flow numbers, app
 * install and removal, clock, status bar, APN, two custom data slots, APDU exchange, properties,
 * logcat capture, system files, locking and settings. Commands that return CommandResponseData
 * share one result convention: status 0x9000 becomes 0, any other status word is passed through
 * unchanged, 1 means no response arrived, and 2 marks parameters rejected before the helper is
 * called. Install and uninstall instead receive text output, and success is read from its last
 * line.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.content.pm.PackageManager;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYHceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.helper.PosTerminalHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.pos.PosTerminal;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInformation;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.LogcatFilter;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsOptions;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class PosTerminalImpl extends BasePos implements PosTerminal {
    
    /**
     * Tag passed to every TYLog call in this class.
     */
    private final String TAG = "PosTerminalImpl";
    
    /**
     * Lazily created shared instance; only getInstance assigns it.
     */
    private static PosTerminalImpl posTerminal;

    /**
     * Created once in the constructor; every terminal operation except setLogLevel is routed
     * through this helper.
     */
    private final PosTerminalHelper mPosTerminalHelper;

    /**
     * Private so instances come only from getInstance; super() runs first so that getDeviceApi and
     * getTerminalApi are ready when the helper is built.
     */
    private PosTerminalImpl() {
        super();
        mPosTerminalHelper = PosTerminalHelper.getInstance(getDeviceApi(), getTerminalApi());
    }

    /**
     * The outer null check skips locking once the instance exists; the inner check under the class
     * lock stops two threads that both saw null from each constructing one.
     */
    public static PosTerminalImpl getInstance() {
        if (posTerminal == null) {
            synchronized (PosTerminalImpl.class) {
                if (posTerminal == null) {
                    posTerminal = new PosTerminalImpl();
                }
            }
        }
        return posTerminal;
    }

    /**
     * Changes the global TYLog level directly, without involving the helper.
     */
    @Override
    public void setLogLevel(int level) {
        TYLog.setLogLevel(level);
    }

    public String getDeviceSN() {
        return mPosTerminalHelper.getDeviceSN();
    }

    public String getDevicePN() {
        return mPosTerminalHelper.getDevicePN();
    }

    public String getDeviceKSN() {
        return mPosTerminalHelper.getDeviceKSN();
    }

    public DeviceInformation getDeviceInformation() {
        return mPosTerminalHelper.getDeviceInformation();
    }

    public boolean settingsConfiguration(SettingsOptions options) {
        return mPosTerminalHelper.settingsConfiguration(options);
    }

    /**
     * Returns null when there is no helper, no response, or a status other than 0x9000; otherwise
     * returns a two-element array of merchant number then terminal number.
     */
    public String[] getMerchantAndTerminalNo() {
        String[] merchantAndTerminalNo = null;
        String merchantNo = "";
        String terminalNo = "";
        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.getMerchantAndTerminalNo();
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            // The response payload is cast to String, so the helper must return text data for this
            // command.
            String data = (String) commandResponseData.getData();
            // The payload is fixed-width: characters 0 to 14 hold the merchant number and 15 to 22
            // the terminal number. For example, a 23-character payload "123456789012345ABCDEFGH"
            // gives "123456789012345" and "ABCDEFGH"; a 20-character payload gives the merchant
            // number and an empty terminal number.
            if (statusCode == 0x9000) {
                // 9000成功返回
                if (data.length() >= 15) {
                    merchantNo = data.substring(0, 15);
                }
                if (data.length() >= 23) {
                    terminalNo = data.substring(15, 23);
                }
                TYLog.d(TAG, "merchantNo: " + merchantNo + ", terminalNo: " + terminalNo);

                merchantAndTerminalNo = new String[] { merchantNo, terminalNo };
            }
        }
        return merchantAndTerminalNo;
    }

    /**
     * Returns 0 on 0x9000, the raw status word on any other status (0x6A80 comes back as 27264),
     * and 1 when the helper gives no response.
     */
    public int updateMerchantAndTerminalNo(String merchantNo, String terminalNo) {
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.updateMerchantAndTerminalNo(merchantNo, terminalNo);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            // 9000成功返回
            res = statusCode == 0x9000 ? 0 : statusCode;
        }
        return res;
    }

    @Override
    public String[] getBatchAndFlowNo() {
        CommandResponseData commandResponseData = null;
        String[] batchAndFlowNo = null;
        String batchNo = "";
        String flowNo = "";
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.getBatchAndFlowNo();
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            String data = (String) commandResponseData.getData();
            // 9000成功返回
            if (statusCode == 0x9000) {
                // Example: "000001000123" yields batch "000001" and flow "000123", while an
                // 8-character payload yields only the batch number and an empty flow number.
                if (data.length() >= 6) {
                    batchNo = data.substring(0, 6);
                }
                if (data.length() >= 12) {
                    flowNo = data.substring(6, 12);
                }
                TYLog.d(TAG, "batchNo: " + batchNo + ", flowNo: " + flowNo);

                batchAndFlowNo = new String[] { batchNo, flowNo };
            }
        }
        return batchAndFlowNo;
    }

    @Override
    public int updateBatchAndFlowNo(String batchNo, String flowNo) {
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.updateBatchAndFlowNo(batchNo, flowNo);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            // 9000成功返回
            res = statusCode == 0x9000 ? 0 : statusCode;
        }
        return res;
    }

    @Override
    public boolean installApp(String filePath) {
        if (filePath == null || filePath.trim().length() == 0) {
            TYLog.e(TAG, "file path null");
            return false;
        }
        // 判断文件是否存在
        File file = new File(filePath);
        if (!file.exists()) {
            TYLog.e(TAG, "target file not exists");
            return false;
        }

        boolean result = false;
        String resultStr = null;
        if (mPosTerminalHelper != null) {
            resultStr = mPosTerminalHelper.appInstall(filePath);
        }
        // The helper returns command output text, and only its final line decides the outcome.
        // String.split drops trailing empty strings, so "line1\nSuccess\n" still yields "Success"
        // as the last element.
        if (resultStr != null && resultStr.trim().length() > 0) {
            String[] infos = resultStr.split("\n");
            if (infos.length > 0) {
                String targetStr = infos[infos.length - 1];
                TYLog.e(TAG, "targetStr:" + targetStr);
                // Upper-casing makes the SUCCESS prefix test case-insensitive, so "Success" and
                // "success" both count.
                if (targetStr != null && targetStr.toUpperCase(Locale.getDefault()).startsWith("SUCCESS")) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean uninstallApp(String packageName) {
        if (packageName == null || packageName.trim().length() == 0) {
            TYLog.e(TAG, "packageName null");
            return false;
        }
        // 判断应用是否已安装
        if (!checkPackage(packageName)) {
            TYLog.e(TAG, "application not exists");
            return false;
        }

        boolean result = false;
        String resultStr = null;
        if (mPosTerminalHelper != null) {
            resultStr = mPosTerminalHelper.appUninstall(packageName);
            TYLog.d(TAG, "resultStr:" + resultStr);
        }
        // Same last-line SUCCESS test as installApp; a null or blank output means failure.
        if (resultStr != null && resultStr.trim().length() > 0) {
            String[] infos = resultStr.split("\n");
            if (infos.length > 0) {
                String targetStr = infos[infos.length - 1];
                if (targetStr != null && targetStr.toUpperCase(Locale.getDefault()).startsWith("SUCCESS")) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean setSystemClock(String time) {
        if (time == null || "".equals(time) || time.length() != 14) {
            TYLog.e(TAG, "call method setSystemClock, datetime format error .");
            return false;
        }
        return mPosTerminalHelper.setSystemClock(time);
    }

    @Override
    public boolean disableStatusBar(int[] what) {
        if (what == null || what.length == 0) {
            TYLog.e(TAG, "call method disableStatusBar, param is null .");
            return false;
        }
        mPosTerminalHelper.disableStatusBar(what);
        return true;
    }

    /**
     * Does nothing when the helper is absent.
     */
    public void reboot() {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.reboot();
        }
    }

    /**
     * Does nothing when the helper is absent.
     */
    public void recovery() {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.recovery();
        }
    }

    @Override
    public boolean setAPN(String name, String apn, String userName, String password) {
        return mPosTerminalHelper.setAPN(getContext(), name, apn, userName, password);
    }

    @Override
    public int writeCustomData(int index, String data) {
        if ((index != 0 && index != 1) || data == null) {
            TYLog.e(TAG, "params error !");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.writeCustomData(index, data);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            res = statusCode == 0x9000 ? 0 : statusCode;
        }
        return res;
    }

    @Override
    public OperationResult readCustomData(int index) {
        OperationResult operationResult = new OperationResult();

        if (index != 0 && index != 1) {
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.readCustomData(index);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            switch (statusCode) {
            case 0x9000:
                //成功返回
                String data = (String) commandResponseData.getData();
                operationResult.setStatusCode(0);
                operationResult.setData(data);
                break;
            default:
                operationResult.setStatusCode(statusCode);
            }
        }

        return operationResult;
    }

    @Override
    public OperationResult transceive(String apdu) {
        byte[] apduByte = GPMethods.str2bytes(apdu);
        return transmit(apduByte);
    }
    
    @Override
    public byte[] transceive(byte[] apdu) {
        return mPosTerminalHelper.transceive(apdu);
    }

    @Override
    public boolean setProperties(String key, String value) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.setProperties(key, value);
        }
        return retValue;
    }

    @Override
    public String getProperties(String key, String defaultValue) {
        String retValue = null;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.getProperties(key, defaultValue);
        }
        return retValue;
    }

    @Override
    public void cancel() {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.cancel();
        }
    }
    
    @Override
    public void setCcidListener(TYCcidListener ccidListener) {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.setCcidListener(ccidListener);
        }
    }


    @Override
    public boolean isForeground(String packageName) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.isForeground(getContext(), packageName);
        }
        return retValue;
    }

    @Override
    public boolean switchAppEnable(String packageName, boolean enabled) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.switchAppEnable(packageName, enabled);
        }
        return retValue;
    }


    @Override
    public boolean setLauncherApp(String packageName, String activityName) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.setLauncherApp(packageName, activityName);
        }
        return retValue;
    }

    @Override
    public boolean switchGPS(boolean enabled) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.switchGPS(enabled);
        }
        return retValue;
    }

    @Override
    public boolean startLogcat(LogcatFilter logcatFilter) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.startLogcat(getContext(), logcatFilter);
        }
        return retValue;
    }

    @Override
    public String stopLogcat(boolean isUpload) {
        String retValue = null;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.stopLogcat(getContext(), isUpload);
        }
        return retValue;
    }
    
    @Override
    public boolean isDebugMode() {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.isDebugMode();
        }
        return retValue;
    }

    @Override
    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
        if (mPosTerminalHelper != null) {
            mPosTerminalHelper.setSecurityChipStartedListener(listener);
        }
    }
    
    @Override
    public boolean saveSysFile(String fileName, String content, boolean isSubAppend) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.saveSysFile(fileName, content, isSubAppend);
        }
        return retValue;
    }
    

    @Override
    public String loadSysFile(String fileName) {
        String retValue = null;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.loadSysFile(fileName);
        }
        return retValue;
    }

    @Override
    public boolean deleteSysFile(String fileName) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.deleteSysFile(fileName);
        }
        return retValue;
    }
    
    @Override
    public boolean isFileExist(String fileName) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.isFileExist(fileName);
        }
        return retValue;
    }

    @Override
    public void setHceListener(TYHceListener listener) {
        if(mPosTerminalHelper != null) {
            mPosTerminalHelper.setHceListener(listener);
        }
    }

    @Override
    public int switchCommMode(int commMode) {
        int retValue = 1;
        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.switchCommMode(commMode);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            // 9000成功返回
            retValue = statusCode == 0x9000 ? 0 : statusCode;
        }
        return retValue;
    }

    @Override
    public boolean lockDevice(String message) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.lockDevice(message);
        }
        return retValue;
    }

    @Override
    public boolean unlockDevice() {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.unlockDevice();
        }
        return retValue;
    }
    
    @Override
    public boolean clearAppCache(String[] packageNameArray) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.clearAppCache(packageNameArray);
        }
        return retValue;
    }

    @Override
    public boolean setLanguage(String language, boolean isCloseUpdate) {
        boolean retValue = false;
        if (mPosTerminalHelper != null) {
            retValue = mPosTerminalHelper.setLanguage(language, isCloseUpdate);
        }
        return retValue;
    }

    @Override
    public boolean setPermissions(String packageName, List<String> permissions) {
        boolean res = false;
        if (mPosTerminalHelper != null) {
            res = mPosTerminalHelper.setPermissions(packageName, permissions);
        }
        return res;
    }
    
    /**
     * Returns false for a null or empty name, for a missing Context, or when the package manager
     * throws NameNotFoundException; true only when the lookup succeeds. GET_UNINSTALLED_PACKAGES
     * widens the lookup to packages the package manager still keeps records for.
     */
    private boolean checkPackage(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            if (getContext() != null) {
                getContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 透传模式
     */
    private OperationResult transmit(byte[] apdu) {
        // Empty or null input gives status 2. A 0x9000 reply becomes status 0 and stores the
        // response string only when it is non-empty, so an empty response leaves data unset. Any
        // other status word is copied; with no response, no status is set.
        OperationResult operationResult = new OperationResult();
        if (apdu == null || apdu.length == 0) {
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData commandResponseData = null;
        if (mPosTerminalHelper != null) {
            commandResponseData = mPosTerminalHelper.transmit(apdu);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            String data = (String) commandResponseData.getData();
            // 9000成功返回
            switch (statusCode) {
            case 0x9000:
                operationResult.setStatusCode(0);
                if (data != null && data.length() > 0) {
                    // data/responseApdu不为空
                    operationResult.setData(data);
                }
                break;
            default:
                operationResult.setStatusCode(statusCode);
            }
        }

        return operationResult;
    }
}
