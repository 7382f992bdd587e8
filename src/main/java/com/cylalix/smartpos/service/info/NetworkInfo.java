/*
 * Describes the terminal's network state: SIM and operator, the mobile, WLAN and wired
 * connections, MAC and IP addresses, SSID, and two integer signal strengths. It crosses process
 * boundaries as a Parcelable. writeToParcel writes eight strings and two ints in field order, and
 * the protected Parcel constructor, called through CREATOR, reads them back in the same order. The
 * accessors store and return values without checks, so string fields may be null and both
 * strengths stay 0 until set.
 */
package com.cylalix.smartpos.service.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 加载网络信息
 */
public class NetworkInfo implements Parcelable {

    /**
     * SIM卡序列号
     */
    private String simSn;
    /**
     * 运营商
     */
    private String operator;
    /**
     * 当前使用的移动网络
     */
    private String cellular;
    /**
     * 移动网络信号强度
     */
    private int cellularSignalStrength;
    /**
     * 当前使用的WLAN接入点
     */
    private String wlan;
    /**
     * 当前使用的有线网络
     */
    private String wiredNetwork;
    /**
     * MAC地址
     */
    private String macAddress;
    /**
     * 当前IP地址
     */
    private String currentIpAddress;
    /**
     * WIFI名称
     */
    private String ssid;
    /**
     * wifi信号强度
     */
    private int wifiSignalStrength;

    public NetworkInfo() {
    }

    public String getSimSn() {
        return simSn;
    }

    public void setSimSn(String simSn) {
        this.simSn = simSn;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getCellular() {
        return cellular;
    }

    public void setCellular(String cellular) {
        this.cellular = cellular;
    }

    public int getCellularSignalStrength() {
        return cellularSignalStrength;
    }

    public void setCellularSignalStrength(int cellularSignalStrength) {
        this.cellularSignalStrength = cellularSignalStrength;
    }

    public String getWlan() {
        return wlan;
    }

    public void setWlan(String wlan) {
        this.wlan = wlan;
    }

    public String getWiredNetwork() {
        return wiredNetwork;
    }

    public void setWiredNetwork(String wiredNetwork) {
        this.wiredNetwork = wiredNetwork;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getCurrentIpAddress() {
        return currentIpAddress;
    }

    public void setCurrentIpAddress(String currentIpAddress) {
        this.currentIpAddress = currentIpAddress;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getWifiSignalStrength() {
        return wifiSignalStrength;
    }

    public void setWifiSignalStrength(int wifiSignalStrength) {
        this.wifiSignalStrength = wifiSignalStrength;
    }

    /**
     * Builds a debug string with every field. Strings are quoted and a null one prints as null,
     * while the two strengths print unquoted.
     */
    @Override
    public String toString() {
        return "NetworkInfo{" +
                "simSn='" + simSn + '\'' +
                ", operator='" + operator + '\'' +
                ", cellular='" + cellular + '\'' +
                ", cellularSignalStrength=" + cellularSignalStrength +
                ", wlan='" + wlan + '\'' +
                ", wiredNetwork='" + wiredNetwork + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", currentIpAddress='" + currentIpAddress + '\'' +
                ", ssid='" + ssid + '\'' +
                ", wifiSignalStrength=" + wifiSignalStrength +
                '}';
    }

    /**
     * Mirrors writeToParcel field for field, with the two readInt calls at positions four and ten.
     * Inserting or moving a field here without the same change in writeToParcel shifts every later
     * value and mixes strings with ints.
     */
    protected NetworkInfo(Parcel in) {
        simSn = in.readString();
        operator = in.readString();
        cellular = in.readString();
        cellularSignalStrength = in.readInt();
        wlan = in.readString();
        wiredNetwork = in.readString();
        macAddress = in.readString();
        currentIpAddress = in.readString();
        ssid = in.readString();
        wifiSignalStrength = in.readInt();
    }

    /**
     * Required public factory that Android uses to unparcel NetworkInfo objects and arrays of
     * them.
     */
    public static final Creator<NetworkInfo> CREATOR = new Creator<NetworkInfo>() {
        @Override
        public NetworkInfo createFromParcel(Parcel in) {
            return new NetworkInfo(in);
        }

        @Override
        public NetworkInfo[] newArray(int size) {
            return new NetworkInfo[size];
        }
    };

    /**
     * Returns 0, meaning the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the layout shared with the Parcel constructor: simSn, operator,
     * cellular, cellularSignalStrength, wlan, wiredNetwork, macAddress, currentIpAddress, ssid,
     * wifiSignalStrength.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(simSn);
        dest.writeString(operator);
        dest.writeString(cellular);
        dest.writeInt(cellularSignalStrength);
        dest.writeString(wlan);
        dest.writeString(wiredNetwork);
        dest.writeString(macAddress);
        dest.writeString(currentIpAddress);
        dest.writeString(ssid);
        dest.writeInt(wifiSignalStrength);
    }
}
