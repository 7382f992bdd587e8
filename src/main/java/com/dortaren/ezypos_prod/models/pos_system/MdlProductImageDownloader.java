/*
 * Record of one product image to fetch. The item code and image path are fixed at construction;
 * the downloaded flag and the created and modified times are set afterwards through setters.
 */
package com.dortaren.ezypos_prod.models.pos_system;

/**
 * A product image to download: the item it belongs to, its URL and whether it is already saved.
 */
public class MdlProductImageDownloader {

    private String itemCode;
    private String imagePath;
    /**
     * False for a new record; only setDownloaded changes it.
     */
    private boolean downloaded;
    /**
     * Both timestamps are kept as text, exactly as given.
     */
    private String createdDT;
    private String modifiedDT;

    public MdlProductImageDownloader(String itemCode, String imagePath) {
        this.itemCode = itemCode;
        this.imagePath = imagePath;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getCreatedDT() {
        return createdDT;
    }

    public void setCreatedDT(String createdDT) {
        this.createdDT = createdDT;
    }

    public String getModifiedDT() {
        return modifiedDT;
    }

    public void setModifiedDT(String modifiedDT) {
        this.modifiedDT = modifiedDT;
    }

    @Override
    public String toString() {
        // Leaves out the created and modified timestamps.
        return "MdlProductImageDownloader{" +
                "itemCode='" + itemCode + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", downloaded=" + downloaded +
                '}';
    }
}
