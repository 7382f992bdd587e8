/*
 * Progress entry for one kind of restored data. name and qty are fixed at construction, while max
 * and progress start at 0 and are updated through setters as the restore runs.
 */
package com.dortaren.ezypos_prod.models;

/**
 * One kind of data being restored, with its count and the progress of the restore.
 */
public class MdlRestoreInfo {

    private String name;
    private int qty;
    /**
     * Zero until setMax is called, so any ratio of progress to max has no meaning before then.
     */
    private int max;
    private int progress;

    public MdlRestoreInfo(String name, int qty) {
        this.name = name;
        this.qty = qty;
    }

    public String getName() {
        return name;
    }

    public int getQty() {
        return qty;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "MdlRestoreInfo{" +
                "name='" + name + '\'' +
                ", qty=" + qty +
                ", max=" + max +
                ", progress=" + progress +
                '}';
    }
}
