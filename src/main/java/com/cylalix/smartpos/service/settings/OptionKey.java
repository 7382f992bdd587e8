/*
 * Lists integer codes from 0 through 25 that name device settings and features, such as USB
 * debugging, SIM lock, radios and several Google apps. The class is Parcelable, but an instance
 * carries no state: writeToParcel writes nothing and the Parcel constructor reads nothing, so the
 * codes serve as plain static constants.
 */
package com.cylalix.smartpos.service.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class OptionKey implements Parcelable{

    /**
     * The codes run consecutively from 0 with no gaps. Reusing a number for a new key would make
     * two settings indistinguishable, so the next free code is 26.
     */
    public static final int USB_DEBUGGING = 0;
    public static final int ALLOW_MOCK_LOCATIONS = 1;
    public static final int STAY_AWAKE = 2;
    public static final int SHOW_TOUCH_OPERATION = 3;
    public static final int POINTER_LOCATION = 4;
    public static final int FORCE_GPU_RENDERING = 5;
    public static final int ENABLE_STRICT_MODE = 6;
    public static final int SHOW_CPU_USAGE = 7;
    public static final int SHOW_ALL_NON_RESPONSIVE_APPS = 8;
    public static final int LOCK_SIM_CARD = 9;
    public static final int SHOW_PASSWORD = 10;
    public static final int UNKNOWN_SOURCES = 11;
    public static final int ENABLE_PHONE = 12;
    public static final int ENABLE_MESSAGE = 13;
    public static final int ENABLE_CONTACTS = 14;
    public static final int GOOGLE_PLAY = 15;
    public static final int GOOGLE_VOICE = 16;
    public static final int GMAIL = 17;
    public static final int GOOGLE_MAPS = 18;
    public static final int GOOGLE_SETTINGS = 19;
    public static final int SET_TIMEZONE_AUTOMATICALLY = 20;
    public static final int LOCATION_INFORMATION = 21;
    public static final int WIFI = 22;
    public static final int BLUETOOTH = 23;
    public static final int MOBILE_DATA_NETWORK = 24;
    public static final int MOBILE_DATA_NETWORK_ROAMING = 25;


    /**
     * Returns 0 since nothing written contains a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public OptionKey(Parcel in) {
    }

    public static final Creator<OptionKey> CREATOR = new Creator<OptionKey>() {
        @Override
        public OptionKey createFromParcel(Parcel in) {
            return new OptionKey(in);
        }

        @Override
        public OptionKey[] newArray(int size) {
            return new OptionKey[size];
        }
    };


}
