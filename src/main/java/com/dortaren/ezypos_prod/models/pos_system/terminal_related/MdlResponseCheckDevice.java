/*
 * Holds three independent boolean flags named for a config change, a new update and a forced
 * update. Each starts false by Java default and is set on its own; nothing here links them.
 */
package com.dortaren.ezypos_prod.models.pos_system.terminal_related;

public class MdlResponseCheckDevice {

    private boolean isConfigChange;
    private boolean isNewUpdate;
    private boolean isForceUpdate;

    public boolean isConfigChange() {
        return isConfigChange;
    }

    public void setConfigChange(boolean configChange) {
        isConfigChange = configChange;
    }

    public boolean isNewUpdate() {
        return isNewUpdate;
    }

    public void setNewUpdate(boolean newUpdate) {
        isNewUpdate = newUpdate;
    }

    public boolean isForceUpdate() {
        return isForceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        isForceUpdate = forceUpdate;
    }
}
