/*
 * Record of one logged terminal action: its id, the action text, who approved it, when it was
 * created, and an upload flag. Every field is set through a setter after the no-argument
 * constructor, so any field not set stays null, or false for upload.
 */
package com.dortaren.ezypos_prod.models;

/**
 * One supervisor-approved action logged on the terminal, and whether it has been uploaded.
 */
public class MdlTerminalLog {

    private String logID;
    private String action;
    private String approvedBy;
    /**
     * The creation time is kept as text as given, and nothing here parses it.
     */
    private String createdDT;
    /**
     * False for a new record; only setUpload changes it.
     */
    private boolean upload;

    public MdlTerminalLog() {
    }

    public String getLogID() {
        return logID;
    }

    public void setLogID(String logID) {
        this.logID = logID;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public String getCreatedDT() {
        return createdDT;
    }

    public void setCreatedDT(String createdDT) {
        this.createdDT = createdDT;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    @Override
    public String toString() {
        return "MdlTerminalLog{" +
                "logID='" + logID + '\'' +
                ", action='" + action + '\'' +
                ", approvedBy='" + approvedBy + '\'' +
                ", createdDT='" + createdDT + '\'' +
                ", upload=" + upload +
                '}';
    }
}
