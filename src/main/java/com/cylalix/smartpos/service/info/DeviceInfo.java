/*
 * Holds six text descriptions of a POS terminal and carries them between processes as a
 * Parcelable. writeToParcel writes the six strings in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two must change together.
 * Setters and getters only store and return each value without checks or defaults, so any field
 * may be null.
 */
package com.cylalix.smartpos.service.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 加载POS信息
 */
public class DeviceInfo implements Parcelable {

    private String vendor;
    private String deviceModel;
    private String androidSN;
    private String imei;
    private String pluginInformation;
    private String currentLocation;

    public DeviceInfo() {
    }

    /**
     * Rebuilds an instance from a parcel. The read order of vendor, deviceModel, androidSN, imei,
     * pluginInformation and currentLocation must match writeToParcel exactly, or each value lands
     * in the wrong field.
     */
    protected DeviceInfo(Parcel in) {
        vendor = in.readString();
        deviceModel = in.readString();
        androidSN = in.readString();
        imei = in.readString();
        pluginInformation = in.readString();
        currentLocation = in.readString();
    }

    /**
     * Lets the Android runtime build single instances and arrays when unparcelling; a Parcelable
     * class needs a public static field with exactly this name.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /**
     * 终端厂商;
     */
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * 终端型号;
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * 终端sn号
     */
    public String getAndroidSN() {
        return androidSN;
    }

    public void setAndroidSN(String androidSN) {
        this.androidSN = androidSN;
    }

    /**
     * 设备标识;
     */
    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * 插件信息;
     */
    public String getPluginInformation() {
        return pluginInformation;
    }

    public void setPluginInformation(String pluginInformation) {
        this.pluginInformation = pluginInformation;
    }

    /**
     * 当前地点
     */
    public String getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(String currentLocation) {
        this.currentLocation = currentLocation;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "vendor='" + vendor + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", androidSN='" + androidSN + '\'' +
                ", imei='" + imei + '\'' +
                ", pluginInformation='" + pluginInformation + '\'' +
                ", currentLocation='" + currentLocation + '\'' +
                '}';
    }

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them; null strings are handed to
     * writeString as they are.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vendor);
        dest.writeString(deviceModel);
        dest.writeString(androidSN);
        dest.writeString(imei);
        dest.writeString(pluginInformation);
        dest.writeString(currentLocation);
    }
}
