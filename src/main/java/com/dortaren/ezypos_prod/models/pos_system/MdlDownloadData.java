/*
 * Holds the progress record for one download task: which EDownloaderModule it belongs to, a name,
 * a done flag and a counter. The constructor starts the flag at false, and every later change
 * comes only through the setters.
 */
package com.dortaren.ezypos_prod.models.pos_system;

import com.dortaren.ezypos_prod.helper.EDownloaderModule;

public class MdlDownloadData {

    private EDownloaderModule enum_name;
    private String name_data;
    private boolean isDone;
    /**
     * The constructor does not set this, so it starts at Java's default 0 until setCountDone is
     * called.
     */
    private int countDone;

    public MdlDownloadData(EDownloaderModule enum_name, String name_data) {
        this.enum_name = enum_name;
        this.name_data = name_data;
        this.isDone = false;
    }

    public EDownloaderModule getEnum_name() {
        return enum_name;
    }

    public void setEnum_name(EDownloaderModule enum_name) {
        this.enum_name = enum_name;
    }

    public String getName_data() {
        return name_data;
    }

    public void setName_data(String name_data) {
        this.name_data = name_data;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public int getCountDone() {
        return countDone;
    }

    public void setCountDone(int countDone) {
        this.countDone = countDone;
    }
}
