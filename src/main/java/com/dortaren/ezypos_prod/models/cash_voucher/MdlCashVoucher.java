/*
 * Parcelable record of a cash voucher. It is created with a serial number and description, and
 * setters fill in the type, status, amounts, dates, period and validity. The parcel constructor
 * reads all eleven fields in exactly the order writeToParcel writes them. Several fields have
 * setters but no getters, so from outside they show up only through toString or a parcel.
 */
package com.dortaren.ezypos_prod.models.cash_voucher;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A sponsor cash voucher: serial number, amount, the minimum spend it needs and its validity.
 */
public class MdlCashVoucher implements Parcelable {

    private String serialNo;
    private String description;
    private String voucherType;
    private String status;
    private double amount;
    /**
     * Stored only; nothing in this class compares it with a bill total.
     */
    private double minimumAmt;
    private Date startDT;
    private Date endDT;
    /**
     * Kept as given; nothing here relates it to startDT or endDT.
     */
    private int periodDay;
    /**
     * Kept as text, unlike the start and end dates, so it is parceled as a string.
     */
    private String createDT;
    /**
     * False until setValid(true); nothing here derives it from status or the dates.
     */
    private boolean valid;

    public MdlCashVoucher(String serialNo, String description) {
        this.serialNo = serialNo;
        this.description = description;
    }

    /**
     * Read order: serial, description, type, status, amount, minimum, start, end, period, creation
     * text, then the valid byte.
     */
    protected MdlCashVoucher(Parcel in) {
        serialNo = in.readString();
        description = in.readString();
        voucherType = in.readString();
        status = in.readString();
        amount = in.readDouble();
        minimumAmt = in.readDouble();
        // A date is written as its time in millis, -1 for none.
        long start = in.readLong();
        // For example, a start written as 1000 comes back as new Date(1000), while -1 comes back
        // as null.
        startDT = start == -1 ? null : new Date(start);
        long end = in.readLong();
        endDT = end == -1 ? null : new Date(end);
        periodDay = in.readInt();
        createDT = in.readString();
        // Any non-zero byte means valid; the writer only ever writes 1 or 0.
        valid = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serialNo);
        dest.writeString(description);
        dest.writeString(voucherType);
        dest.writeString(status);
        dest.writeDouble(amount);
        dest.writeDouble(minimumAmt);
        // A null date is written as -1 so the reader can restore it as null instead of as a real
        // date.
        dest.writeLong(startDT == null ? -1 : startDT.getTime());
        dest.writeLong(endDT == null ? -1 : endDT.getTime());
        dest.writeInt(periodDay);
        dest.writeString(createDT);
        dest.writeByte((byte) (valid ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild vouchers from parcels and to allocate typed
     * arrays of them.
     */
    public static final Creator<MdlCashVoucher> CREATOR = new Creator<MdlCashVoucher>() {
        @Override
        public MdlCashVoucher createFromParcel(Parcel in) {
            return new MdlCashVoucher(in);
        }

        @Override
        public MdlCashVoucher[] newArray(int size) {
            return new MdlCashVoucher[size];
        }
    };

    public String getSerialNo() {
        return serialNo;
    }

    public String getDescription() {
        return description;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getMinimumAmt() {
        return minimumAmt;
    }

    public void setMinimumAmt(double minimumAmt) {
        this.minimumAmt = minimumAmt;
    }

    public void setStartDT(Date startDT) {
        this.startDT = startDT;
    }

    public void setEndDT(Date endDT) {
        this.endDT = endDT;
    }

    public void setPeriodDay(int periodDay) {
        this.periodDay = periodDay;
    }

    public void setCreateDT(String createDT) {
        this.createDT = createDT;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        // The dates are printed with Date.toString, in the device's default time zone.
        return "MdlCashVoucher{" +
                "serialNo='" + serialNo + '\'' +
                ", description='" + description + '\'' +
                ", voucherType='" + voucherType + '\'' +
                ", status='" + status + '\'' +
                ", amount=" + amount +
                ", minimumAmt=" + minimumAmt +
                ", startDT=" + startDT +
                ", endDT=" + endDT +
                ", periodDay=" + periodDay +
                ", createDT='" + createDT + '\'' +
                ", valid=" + valid +
                '}';
    }
}
