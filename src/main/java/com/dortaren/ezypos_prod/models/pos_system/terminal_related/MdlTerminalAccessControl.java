/*
 * Pairs an action name with an allowed flag. Both are set once by the constructor and only read
 * after that, so each object is a fixed answer for one action.
 */
package com.dortaren.ezypos_prod.models.pos_system.terminal_related;

/**
 * Whether the terminal allows one action (access function) without a supervisor.
 */
public class MdlTerminalAccessControl {

    private String action;
    private boolean allowed;

    public MdlTerminalAccessControl(String action, boolean allowed) {
        this.action = action;
        this.allowed = allowed;
    }

    public String getAction() {
        return action;
    }

    public boolean isAllowed() {
        return allowed;
    }

    @Override
    public String toString() {
        return "MdlTerminalAccessControl{" +
                "action='" + action + '\'' +
                ", allowed=" + allowed +
                '}';
    }
}
