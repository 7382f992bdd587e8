/*
 * Thin facade over DeviceApi and TerminalApi for terminal-wide tasks: device identity, merchant
 * and batch counters, app install and enable, system settings, raw command transport and listener
 * registration. Most methods only delegate; the ones with their own logic check the top running
 * task, set the launcher through two system properties, read the build type from the inner
 * version, and guard file names under the system directory. A TYLogcat instance is created by
 * startLogcat and cleared by stopLogcat, so logging must be started before it can be stopped.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYHceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInformation;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.VersionInfoController;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.LogcatFilter;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.TYLogcat;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsOptions;
import com.cylalix.smartpos.tysmartposapi.modules.pos.settings.SettingsUtils;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.List;

/**
 * 类说明   公共实现类
 */
public class PosTerminalHelper {
    /**
     * Base directory that sysFilePath puts in front of every name given to the *SysFile methods.
     */
    public static final String SYS_FILE_PATH = "/data/system/";

    private static PosTerminalHelper mPosTerminalHelper;
    private final String TAG = getClass().getSimpleName();

    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;
    /**
     * Created by startLogcat and set back to null by every stopLogcat call.
     */
    private TYLogcat mTyLogcat;

    private PosTerminalHelper(DeviceApi deviceApi, TerminalApi terminalApi) {
        mDeviceApi = deviceApi;
        mTerminalApi = terminalApi;
    }

    /**
     * Same double-checked singleton as the other helpers: arguments after the first call are
     * ignored.
     */
    public static PosTerminalHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi) {
        if (mPosTerminalHelper == null) {
            synchronized (PosTerminalHelper.class) {
                if (mPosTerminalHelper == null) {
                    mPosTerminalHelper = new PosTerminalHelper(deviceApi, terminalApi);
                }
            }
        }
        return mPosTerminalHelper;
    }

    public String getDeviceSN() {
        return mDeviceApi.getDeviceSN();
    }

    public String getDevicePN() {
        return mDeviceApi.getDevicePN();
    }

    /**
     * 获取银联定义的终端序列号
     */
    public String getDeviceKSN() {
        return mDeviceApi.getUnionDefinedTerminalSN();
    }


    public DeviceInformation getDeviceInformation() {
        // The lookup is delegated to DeviceInformation.getInstance with this helper's two APIs.
        return DeviceInformation.getInstance(mDeviceApi, mTerminalApi);
    }

    /**
     * 系统设置
     *
     * @param options 具体的系统设置项
     */
    public boolean settingsConfiguration(SettingsOptions options) {
        // A new SettingsUtils is built on each call.
        SettingsUtils su = new SettingsUtils(mTerminalApi);
        return su.settingsConfiguration(options);
    }

    /**
     * 获取商户号和终端号
     */
    public CommandResponseData getMerchantAndTerminalNo() {
        return mDeviceApi.getMerchantAndTerminalNo();
    }

    /**
     * 更新商户号和终端号
     *
     * @param merchantNo 商户号
     * @param terminalNo 终端号
     */
    public CommandResponseData updateMerchantAndTerminalNo(String merchantNo, String terminalNo) {
        return mDeviceApi.updateMerchantAndTerminalNo(merchantNo, terminalNo);
    }

    public CommandResponseData getBatchAndFlowNo() {
        return mDeviceApi.getBatchAndFlowNum();
    }

    /**
     * 更新批次号和流水号
     *
     * @param batchNo 批次号
     * @param flowNo  流水号
     */
    public CommandResponseData updateBatchAndFlowNo(String batchNo, String flowNo) {
        return mDeviceApi.updateBatchAndFlowNo(batchNo, flowNo);
    }

    /**
     * 安装apk
     */
    public String appInstall(String apkPath) {
        return mTerminalApi.installApp(apkPath);
    }

    /**
     * 卸载apk
     */
    public String appUninstall(String packageName) {
        return mTerminalApi.appUninstall(packageName);
    }

    /**
     * 设置系统时间
     */
    public boolean setSystemClock(String time) {
        return mTerminalApi.setSystemClock(time);
    }

    /**
     * 开关状态栏
     */
    public void disableStatusBar(int[] array) {
        mTerminalApi.disableStatusBar(array);
    }

    /**
     * 重启设备
     */
    public void reboot() {
        mTerminalApi.reboot();
    }

    /**
     * 恢复出厂设置
     */
    public void recovery() {
        mTerminalApi.recovery();
    }


    public boolean setAPN(Context context, String name, String apn, String username, String password) {
        return mTerminalApi.setAPN(context, name, apn, username, password);
    }


    public CommandResponseData writeCustomData(int offset, String WCData) {
        return mDeviceApi.writeCustomData(offset, WCData);
    }

    public CommandResponseData readCustomData(int offset) {
        return mDeviceApi.readCustomData(offset);
    }


    public CommandResponseData transmit(byte[] buf) {
        return mDeviceApi.transmit(buf);
    }

    public byte[] transceive(byte[] buf) {
        // Unlike transmit, this returns the raw reply bytes instead of a CommandResponseData.
        return mDeviceApi.transceive(buf);
    }

    public boolean setProperties(String key, String value) {
        return mTerminalApi.setProperties(key, value);
    }

    public String getProperties(String key, String defValue) {
        return mTerminalApi.getProperties(key, defValue);
    }


    public void cancel() {
        mDeviceApi.cancel();
    }

    public void setCcidListener(TYCcidListener loader) {
        mTerminalApi.setCcidListener(loader);
    }

    public void setSecurityChipStartedListener(TYSecurityChipStartedListener loader) {
        mTerminalApi.setSecurityChipStartedListener(loader);
    }

    public boolean isForeground(Context context, String packageName) {
        if (context != null && packageName != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Only the top task is checked. Returns false if context or packageName is null or no
            // task is returned.
            List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
            if (rti != null && !rti.isEmpty()) {
                ActivityManager.RunningTaskInfo cinfo = rti.get(0);
                ComponentName cn = cinfo.topActivity;
                return packageName.equals(cn.getPackageName());
            }
        }
        return false;
    }

    /**
     * 开关应用
     *
     * @param pkgName 完整的包名
     * @param enable  true/false:开启/关闭
     */
    public boolean switchAppEnable(String pkgName, boolean enable) {
        return mTerminalApi.switchAppEnable(pkgName, enable);
    }


    /**
     * 设置默认的Launcher app
     *
     * @param PackageName 包名
     * @param ClassName   入口类名，含路径
     */
    public boolean setLauncherApp(String PackageName, String ClassName) {
        // Returns true whether or not either property write succeeded.
        setProperties("persist.sys.default.home", PackageName);
        setProperties("persist.sys.default.homeClass", ClassName);
        return true;
    }

    public boolean switchGPS(boolean gpsEnable) {
        return mTerminalApi.switchGPS(gpsEnable);
    }

    /**
     * 开始记录日志
     */
    public boolean startLogcat(Context context, LogcatFilter logcatFilter) {

        // Calling start again before stop reuses the existing TYLogcat.
        if (mTyLogcat == null) {
            mTyLogcat = new TYLogcat();

        }
        return mTyLogcat.startLogcat(context, logcatFilter);
    }


    /**
     * 停止记录日志
     *
     * @param isUpLoad 是否上传日志
     */
    public String stopLogcat(Context context, boolean isUpLoad) {
        try {
            // Stopping without a prior start logs an error and returns null.
            if (mTyLogcat == null) {
                TYLog.e(TAG, "need start logcat first!");
                return null;
            }
            return mTyLogcat.stopLogcat(context, mTerminalApi, isUpLoad);
        } finally {
            // The field is cleared even on the early return or an exception, so the next
            // startLogcat always makes a new TYLogcat.
            mTyLogcat = null;
        }
    }

    public boolean isDebugMode() {
        VersionInfoController controller = new VersionInfoController(mDeviceApi, mTerminalApi);
        // The build counts as debug when the inner version string contains "userdebug".
        return controller.getInner_Ver().contains("userdebug");
    }

    /**
     * @param fileSysName "/data/system/"下文件名
     * @param data        字符串
     * @param appendOrNot 追加或覆盖
     */
    public boolean saveSysFile(String fileSysName, String data, boolean appendOrNot) {
        // A name rejected by sysFilePath gives false here, null from loadSysFile, and false from
        // deleteSysFile and isFileExist.
        String filePath = sysFilePath(fileSysName);
        if (filePath == null) {
            return false;
        }
        return mTerminalApi.saveSystemFile(filePath, data, appendOrNot);
    }

    public String loadSysFile(String fileSysName) {
        String filePath = sysFilePath(fileSysName);
        if (filePath == null) {
            return null;
        }
        return mTerminalApi.loadSystemFile(filePath);
    }

    public boolean deleteSysFile(String fileSysName) {
        String filePath = sysFilePath(fileSysName);
        if (filePath == null) {
            return false;
        }
        return mTerminalApi.deleteSystemFile(filePath);
    }

    public boolean isFileExist(String fileSysName) {
        String filePath = sysFilePath(fileSysName);
        if (filePath == null) {
            return false;
        }
        return mTerminalApi.isFileExist(filePath);
    }

    /**
     * 拼接"/data/system/"下的文件路径，含上级目录引用时返回null
     */
    private static String sysFilePath(String fileSysName) {
        if (fileSysName != null) {
            // Splits on both slash and backslash and rejects any segment that is exactly "..";
            // "a/../b" is refused, but "a..b" is allowed because its only segment is "a..b".
            for (String part : fileSysName.split("[/\\\\]")) {
                if ("..".equals(part)) {
                    return null;
                }
            }
        }
        // A null name skips the check and string concatenation gives "/data/system/null".
        return SYS_FILE_PATH + fileSysName;
    }

    public void setHceListener(TYHceListener listener) {
        mTerminalApi.setHceListener(listener);
    }

    public CommandResponseData switchCommMode(int commMode) {
        return mDeviceApi.switchCommMode(commMode);
    }

    /**
     * 锁住终端
     */
    public boolean lockDevice(String message) {
        return mTerminalApi.lockDevice(message);
    }

    /**
     * 解锁
     */
    public boolean unlockDevice() {
        return mTerminalApi.unlockDevice();
    }


    public boolean clearAppCache(String[] appPkgNames) {
        return mTerminalApi.clearAppCache(appPkgNames);
    }

    /**
     * @param language 语言
     */
    public boolean setLanguage(String language, boolean preferred) {
        return mTerminalApi.setLanguage(language, preferred);
    }

    public boolean setPermissions(String pkg, List<String> permissions) {
        return mTerminalApi.setPermissions(pkg, permissions);
    }

}
