/*
 * Exposes terminal management features by forwarding each call unchanged to the single
 * PosServiceSupport given at construction. These features are system files, app install and
 * uninstall, clock, status bar, reboot and factory reset, system properties, LEDs, EMV AID and
 * CAPK parameter lists, service listeners, device information, user restrictions and device
 * locking. No method adds checks, conversion or caching. Return values and any exceptions come
 * straight from PosServiceSupport, and the class holds no state besides that one reference.
 */
package com.cylalix.smartpos.tysmartposapi.inner.api;

import android.content.Context;

import com.cylalix.smartpos.service.info.AppInfo;
import com.cylalix.smartpos.service.info.BatteryInfo;
import com.cylalix.smartpos.service.info.CpuInfo;
import com.cylalix.smartpos.service.info.DeviceInfo;
import com.cylalix.smartpos.service.info.MemoryInfo;
import com.cylalix.smartpos.service.info.NetworkInfo;
import com.cylalix.smartpos.service.info.StorageInfo;
import com.cylalix.smartpos.service.info.TrafficInfo;
import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYHceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;

import java.util.List;

public class TerminalApi {

    /**
     * The only dependency, fixed for the object's lifetime; every public method dereferences it,
     * so a null here surfaces as a NullPointerException on the first call rather than at
     * construction.
     */
    private final PosServiceSupport mPosServiceSupport;

    /**
     * Takes the support object as is, with no null check.
     */
    public TerminalApi(PosServiceSupport mPosServiceSupport) {
        this.mPosServiceSupport = mPosServiceSupport;
    }

    /**
     * 保存文件
     *
     * @param filePath    文件路径
     * @param fileContent 文件内容
     * @param append      是否追加
     * @return 保存文件结果
     */
    public boolean saveSystemFile(String filePath, String fileContent, boolean append) {
        return mPosServiceSupport.saveSystemFile(filePath, fileContent, append);
    }

    /**
     * 加载文件
     *
     * @param fileName 文件名
     * @return 文件内容
     */
    public String loadSystemFile(String fileName) {
        return mPosServiceSupport.loadSystemFile(fileName);
    }

    /**
     * 文件是否存在
     *
     * @param fileName
     * @return
     */
    public boolean isFileExist(String fileName) {
        return mPosServiceSupport.isFileExist(fileName);
    }

    /**
     * 删除文件
     *
     * @param fileName 文件名
     * @return 是否删除
     */
    public boolean deleteSystemFile(String fileName) {
        return mPosServiceSupport.deleteSystemFile(fileName);
    }

    /**
     * 查询指定目录下所有文件名
     *
     * @param filePath 目录路径
     * @return 文件名列表
     */
    public String[] querySystemFile(String filePath) {
        // Forwards to the plural querySystemFiles on the support object; only the name differs,
        // the argument and result pass through untouched.
        return mPosServiceSupport.querySystemFiles(filePath);
    }

    /**
     * 安装app
     *
     * @param apkPath
     * @return
     */
    public String installApp(String apkPath) {
        return mPosServiceSupport.installApp(apkPath);
    }

    /**
     * 卸载app
     *
     * @param pkgName
     * @return
     */
    public String appUninstall(String pkgName) {
        return mPosServiceSupport.appUninstall(pkgName);
    }

    /**
     * 设置系统时间
     *
     * @param time
     * @return
     */
    public boolean setSystemClock(String time) {
        // The time string is handed over unparsed, so its expected format is whatever
        // PosServiceSupport accepts; the boolean reports that side's outcome.
        return mPosServiceSupport.setSystemClock(time);
    }

    /**
     * 禁用状态栏选项
     *
     * @param what
     */
    public void disableStatusBar(int[] what) {
        mPosServiceSupport.disableStatusBar(what);
    }

    /**
     * 重启
     */
    public void reboot() {
        mPosServiceSupport.reboot();
    }

    /**
     * 恢复出厂设置，并重启
     */
    public void recovery() {
        mPosServiceSupport.recovery();
    }

    /**
     * 获取属性值，字符串
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String getProperties(String key, String defaultValue) {
        // Both the key lookup and the fallback value are resolved by PosServiceSupport; this
        // method does not substitute defaultValue itself.
        return mPosServiceSupport.getProperties(key, defaultValue);
    }

    /**
     * 设置属性值
     *
     * @param key
     * @param value
     * @return
     */
    public boolean setProperties(String key, String value) {
        return mPosServiceSupport.setProperties(key, value);
    }

    /**
     * 设置指示灯
     *
     * @param light   指示灯
     * @param isLight 点亮
     */
    public void setLed(int light, boolean isLight) {
        mPosServiceSupport.setLed(light, isLight);
    }

    /**
     * 获取pos service版本号
     *
     * @return
     */
    public String getPosServiceVersion() {
        // Reports the support object's getVersionName result under a service-version name.
        return mPosServiceSupport.getVersionName();
    }

    /**
     * AIDs go in as strings but getAids returns a list of byte arrays, so the string-to-bytes
     * conversion happens on the PosServiceSupport side.
     */
    public void addAid(String aid) {
        mPosServiceSupport.addAid(aid);
    }

    public List<byte[]> getAids() {
        return mPosServiceSupport.getAids();
    }

    /**
     * IC-specific AID entry point, with its own getter and clear method, kept distinct at this
     * level from the general AID calls.
     */
    public void addIcAid(String aid) {
        mPosServiceSupport.addIcAid(aid);
    }

    public List<byte[]> getIcAids() {
        return mPosServiceSupport.getIcAids();
    }

    /**
     * Contactless (RF) counterpart of addIcAid, paired with getRfAids and clearRfAIDParam.
     */
    public void addRfAid(String aid) {
        mPosServiceSupport.addRfAid(aid);
    }

    public List<byte[]> getRfAids() {
        return mPosServiceSupport.getRfAids();
    }

    /**
     * CAPKs follow the same pattern as AIDs: a string in, a list of byte arrays out from getCapks.
     */
    public void addCapk(String capk) {
        mPosServiceSupport.addCapk(capk);
    }

    public List<byte[]> getCapks() {
        return mPosServiceSupport.getCapks();
    }

    /**
     * Each clear method targets one parameter set (CAPK, AID, IC AID, RF AID); clearing one does
     * not call any of the others here.
     */
    public void clearCAPKParam() {
        mPosServiceSupport.clearCAPKParam();
    }


    public void clearAIDParam() {
        mPosServiceSupport.clearAIDParam();
    }


    public void clearIcAIDParam() {
        mPosServiceSupport.clearIcAIDParam();
    }

    public void clearRfAIDParam() {
        mPosServiceSupport.clearRfAIDParam();
    }
    /**
     * 设置posservice监听
     *
     * @param listener
     */
    public void setPosServiceListener(DeviceApi listener) {
        // The listener type is DeviceApi itself, so the device-level API object is what gets
        // registered for service callbacks.
        mPosServiceSupport.setPosServiceListener(listener);
    }

    /**
     * CardReaderHelper.setCardSearchedListener reaches the service through this method.
     */
    public void setCardSearchedListener(TYCardSearchedListener tyCardSearchedListener) {
        mPosServiceSupport.setCardSearchedListener(tyCardSearchedListener);
    }


    public void setCcidListener(TYCcidListener tyCcidListener) {
        mPosServiceSupport.setCcidListener(tyCcidListener);
    }

    public void setSecurityChipStartedListener(TYSecurityChipStartedListener tySecurityChipStartedListener) {
        mPosServiceSupport.setSecurityChipStartedListener(tySecurityChipStartedListener);
    }

    public boolean switchAppEnable(String packageName, boolean enable) {
        return mPosServiceSupport.switchAppEnable(packageName, enable);
    }

    public boolean switchGPS(boolean enable) {
        return mPosServiceSupport.switchGPS(enable);
    }

    /**
     * The only method here that needs an Android Context, which is passed straight through
     * together with the APN name, APN and credentials.
     */
    public boolean setAPN(Context context, String name, String APN, String userName, String password) {
        return mPosServiceSupport.setAPN(context, name, APN, userName, password);
    }

    public void setHceListener(TYHceListener tyHceListener) {
        mPosServiceSupport.setHceListener(tyHceListener);
    }

    public List<AppInfo> getAppInfo() {
        return mPosServiceSupport.getAppInfo();
    }

    public BatteryInfo getBatteryInfo() {
        return mPosServiceSupport.getBatteryInfo();
    }

    public CpuInfo getCpuInfo() {
        return mPosServiceSupport.getCpuInfo();
    }

    public DeviceInfo getDeviceInfo() {
        return mPosServiceSupport.getDeviceInfo();
    }

    public MemoryInfo getMemoryInfo() {
        return mPosServiceSupport.getMemoryInfo();
    }

    public NetworkInfo getNetworkInfo() {
        return mPosServiceSupport.getNetworkInfo();
    }

    public StorageInfo getStorageInfo() {
        return mPosServiceSupport.getStorageInfo();
    }

    /**
     * The time range is forwarded as raw longs; their unit and the meaning of the bounds are
     * defined by PosServiceSupport.
     */
    public TrafficInfo getTrafficInfo(long startTime, long endTime) {
        return mPosServiceSupport.getTrafficInfo(startTime, endTime);
    }

    /**
     * 限制用户配置
     *
     * @param userRestriction
     * @param enable
     */
    public boolean switchSettingsConfig(int userRestriction, boolean enable) {
        // userRestriction is an int code forwarded unchanged; enable selects whether that
        // restriction is switched on or off.
        return mPosServiceSupport.switchSettingsConfig(userRestriction, enable);
    }

    /**
     * 冻结设备
     *
     * @param message
     */
    public boolean lockDevice(String message) {
        // Paired with unlockDevice; the message is passed along for the locked state.
        return mPosServiceSupport.lockDevice(message);
    }

    /**
     * 解锁
     *
     * @return
     */
    public boolean unlockDevice() {
        return mPosServiceSupport.unlockDevice();
    }

    /**
     * 清除app的缓存
     *
     * @param packageNames
     */
    public boolean clearAppCache(String[] packageNames) {
        return mPosServiceSupport.clearAppCache(packageNames);
    }

    /**
     * resetDefaultLang is forwarded as is; how it interacts with the language string is decided by
     * PosServiceSupport.
     */
    public boolean setLanguage(String language, boolean resetDefaultLang) {
        return mPosServiceSupport.setLanguage(language, resetDefaultLang);
    }

    public boolean setPermissions(String packageName, List<String> permissions) {
        return mPosServiceSupport.setPermissions(packageName, permissions);
    }
}
