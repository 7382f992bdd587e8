/*
 * Records one float entry for a terminal: the cashier and shop it belongs to, an action string, an
 * amount, a remark, a creation time string, a closing number and whether it has been uploaded. The
 * constructor sets the four identifiers and marks the record not uploaded, and setters fill the
 * rest. writeToParcel stores the fields in a fixed order, and CREATOR's Parcel constructor reads
 * them back in that order, with the upload flag carried as a single byte.
 */
package com.dortaren.ezypos_prod.models.pos_system.terminal_related;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlFloatMaintenance implements Parcelable {

    private String floatID;
    private String cashierID;
    private String terminal;
    private String shopID;
    private String floatAction;
    /**
     * A 32-bit float cannot hold most decimal amounts exactly; 0.1f is stored as about
     * 0.100000001, so summing many values can drift.
     */
    private float floatVal; //Float amount
    private String remark; // Float remark
    /**
     * Kept as a plain String; no date format is parsed or checked here.
     */
    private String createdDT; //Float Created DateTime
    /**
     * Stays 0 until setClosingNo is called, and is parcelled as an int.
     */
    private int closingNo; //Closing record no
    private boolean isUpload; // whether it has been uploaded or not

    /**
     * floatAction, remark and createdDT stay null and floatVal and closingNo stay 0 until their
     * setters run; setting isUpload to false here matches Java's default for a boolean field.
     */
    public MdlFloatMaintenance(String floatID, String cashierID, String terminal, String shopID){
        this.floatID = floatID;
        this.cashierID = cashierID;
        this.terminal = terminal;
        this.shopID = shopID;
        isUpload = false;
    }

    /**
     * Must mirror writeToParcel's order; the boolean comes back from a byte, and any nonzero byte
     * reads as true.
     */
    protected MdlFloatMaintenance(Parcel in) {
        floatID = in.readString();
        cashierID = in.readString();
        terminal = in.readString();
        shopID = in.readString();
        floatAction = in.readString();
        floatVal = in.readFloat();
        remark = in.readString();
        createdDT = in.readString();
        closingNo = in.readInt();
        isUpload = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(floatID);
        dest.writeString(cashierID);
        dest.writeString(terminal);
        dest.writeString(shopID);
        dest.writeString(floatAction);
        dest.writeFloat(floatVal);
        dest.writeString(remark);
        dest.writeString(createdDT);
        dest.writeInt(closingNo);
        // The boolean is written as 1 for true and 0 for false, which the != 0 test in the Parcel
        // constructor turns back into the flag.
        dest.writeByte((byte) (isUpload ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of the
     * requested size whose slots are null.
     */
    public static final Creator<MdlFloatMaintenance> CREATOR = new Creator<MdlFloatMaintenance>() {
        @Override
        public MdlFloatMaintenance createFromParcel(Parcel in) {
            return new MdlFloatMaintenance(in);
        }

        @Override
        public MdlFloatMaintenance[] newArray(int size) {
            return new MdlFloatMaintenance[size];
        }
    };

    public String getFloatID() {
        return floatID;
    }

    public void setFloatID(String floatID) {
        this.floatID = floatID;
    }

    public String getCashierID() {
        return cashierID;
    }

    public void setCashierID(String cashierID) {
        this.cashierID = cashierID;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getShopID() {
        return shopID;
    }

    public void setShopID(String shopID) {
        this.shopID = shopID;
    }

    public String getFloatAction() {
        return floatAction;
    }

    public void setFloatAction(String floatAction) {
        this.floatAction = floatAction;
    }

    public float getFloatVal() {
        return floatVal;
    }

    public void setFloatVal(float floatVal) {
        this.floatVal = floatVal;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreatedDT() {
        return createdDT;
    }

    public void setCreatedDT(String createdDT) {
        this.createdDT = createdDT;
    }

    public int getClosingNo() {
        return closingNo;
    }

    public void setClosingNo(int closingNo) {
        this.closingNo = closingNo;
    }

    public boolean isUpload() {
        return isUpload;
    }

    /**
     * Once the object exists this is the only way to change the flag; nothing in this class resets
     * it after an upload.
     */
    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    @Override
    public String toString() {
        return "MdlFloatMaintenance{" +
                "floatID='" + floatID + '\'' +
                ", cashierID='" + cashierID + '\'' +
                ", terminal='" + terminal + '\'' +
                ", shopID='" + shopID + '\'' +
                ", floatAction='" + floatAction + '\'' +
                ", floatVal=" + floatVal +
                ", remark='" + remark + '\'' +
                ", createdDT='" + createdDT + '\'' +
                ", closingNo=" + closingNo +
                ", isUpload=" + isUpload +
                '}';
    }
}
