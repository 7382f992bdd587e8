/*
 * Applies each entry of a SettingsOptions to the terminal through TerminalApi, one
 * switchSettingsConfig call per id.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.settings;

import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;

import java.util.Set;

public class SettingsUtils {

    private final TerminalApi mTerminalApi;

    public SettingsUtils(TerminalApi terminalApi) {
        this.mTerminalApi = terminalApi;
    }

    /**
     * HashMap order sets call order; an exception stops the loop, keeps earlier ids applied and
     * returns false, while empty options return true.
     */
    public boolean settingsConfiguration(SettingsOptions options) {
        try {
            Set<Integer> keySet = options.getOptions().keySet();
            for (Integer key : keySet) {
                boolean enabled = options.getOptions().get(key);
                mTerminalApi.switchSettingsConfig(key, enabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
