/*
 * Collects device settings switches as a map from a fixed integer id to an enabled flag, filled by
 * chaining setters on an instance from create(). Each public setter passes its own constant id,
 * from 0 to 25, to addSettingsOption, which rejects a second entry for the same id. SettingsUtils
 * in the same package reads the filled map through getOptions and pushes each entry to the
 * terminal.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.settings;

import java.util.HashMap;
import java.util.Map;

public class SettingsOptions {

    // Settings option id -> enabled flag, applied by SettingsUtils
    private final Map<Integer, Boolean> options;

    /**
     * Private, so instances come only from create(); the map starts empty, and an empty instance
     * makes SettingsUtils apply nothing.
     */
    private SettingsOptions() {
        this.options = new HashMap<>();
    }

    public static SettingsOptions create() {
        return new SettingsOptions();
    }

    /**
     * Each setter returns this for chaining, so
     * create().setEnableWifi(true).setEnableBluetooth(false) yields entries 22=true and 23=false;
     * a setter left uncalled adds no entry at all.
     */
    public SettingsOptions setUsbDebugging(boolean enabled) {
        return addSettingsOption(0, enabled);
    }

    public SettingsOptions setAllowMockLocations(boolean enabled) {
        return addSettingsOption(1, enabled);
    }

    public SettingsOptions setStayAwake(boolean enabled) {
        return addSettingsOption(2, enabled);
    }

    public SettingsOptions setShowTouchOperation(boolean enabled) {
        return addSettingsOption(3, enabled);
    }

    public SettingsOptions setPointerLocation(boolean enabled) {
        return addSettingsOption(4, enabled);
    }

    public SettingsOptions setForceGpuRendering(boolean enabled) {
        return addSettingsOption(5, enabled);
    }

    public SettingsOptions setEnableStrictMode(boolean enabled) {
        return addSettingsOption(6, enabled);
    }

    public SettingsOptions setShowCpuUsage(boolean enabled) {
        return addSettingsOption(7, enabled);
    }

    public SettingsOptions setShowAllNonResponsiveApps(boolean enabled) {
        return addSettingsOption(8, enabled);
    }

    public SettingsOptions setLockSimCard(boolean enabled) {
        return addSettingsOption(9, enabled);
    }

    public SettingsOptions setShowPassword(boolean enabled) {
        return addSettingsOption(10, enabled);
    }

    public SettingsOptions setUnknownSources(boolean enabled) {
        return addSettingsOption(11, enabled);
    }

    public SettingsOptions setEnablePhone(boolean enabled) {
        return addSettingsOption(12, enabled);
    }

    public SettingsOptions setEnableMessage(boolean enabled) {
        return addSettingsOption(13, enabled);
    }

    public SettingsOptions setEnableContacts(boolean enabled) {
        return addSettingsOption(14, enabled);
    }

    public SettingsOptions setEnableGooglePlay(boolean enabled) {
        return addSettingsOption(15, enabled);
    }

    public SettingsOptions setEnableGoogleVoice(boolean enabled) {
        return addSettingsOption(16, enabled);
    }

    public SettingsOptions setEnableGmail(boolean enabled) {
        return addSettingsOption(17, enabled);
    }

    public SettingsOptions setEnableGoogleMaps(boolean enabled) {
        return addSettingsOption(18, enabled);
    }

    public SettingsOptions setEnableGoogleSettings(boolean enabled) {
        return addSettingsOption(19, enabled);
    }

    public SettingsOptions setTimezoneAutomatically(boolean enabled) {
        return addSettingsOption(20, enabled);
    }

    public SettingsOptions setEnableLocationInformation(boolean enabled) {
        return addSettingsOption(21, enabled);
    }

    public SettingsOptions setEnableWifi(boolean enabled) {
        return addSettingsOption(22, enabled);
    }

    public SettingsOptions setEnableBluetooth(boolean enabled) {
        return addSettingsOption(23, enabled);
    }

    public SettingsOptions setMobileDataNetwork(boolean enabled) {
        return addSettingsOption(24, enabled);
    }

    public SettingsOptions setMobileDataNetworkRoaming(boolean enabled) {
        return addSettingsOption(25, enabled);
    }

    /**
     * Throws instead of overwriting, so setStayAwake(true) then setStayAwake(false) fails on the
     * second call for id 2 and the map keeps true.
     */
    private SettingsOptions addSettingsOption(int key, boolean enabled) {
        if (isOptionExists(key)) {
            throw new IllegalArgumentException("Duplicate parameters !!!");
        }
        this.options.put(key, enabled);
        return this;
    }

    /**
     * A null lookup works as a presence test because every stored value is a boxed boolean that is
     * never null.
     */
    protected boolean isOptionExists(int key) {
        return this.options.get(key) != null;
    }

    /**
     * Returns the backing map itself, so package code that reads or changes it sees this
     * instance's state.
     */
    protected Map<Integer, Boolean> getOptions() {
        return this.options;
    }
}
