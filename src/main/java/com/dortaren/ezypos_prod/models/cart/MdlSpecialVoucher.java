/*
 * Immutable Parcelable pair of a voucher serial number and its amount. Both are fixed in the
 * constructor and written to a parcel as a string followed by a double.
 */
package com.dortaren.ezypos_prod.models.cart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A special voucher applied to a receipt: its serial number and amount.
 */
public class MdlSpecialVoucher implements Parcelable {

    private String serial_no;
    /**
     * Held as a double, so an amount such as 0.1 is stored only approximately.
     */
    private double amount;

    public MdlSpecialVoucher(String serial_no, double amount) {
        this.serial_no = serial_no;
        this.amount = amount;
    }

    /**
     * Reads the serial first and the amount second, matching writeToParcel. Changing the order on
     * only one side corrupts both values.
     */
    protected MdlSpecialVoucher(Parcel in) {
        serial_no = in.readString();
        amount = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serial_no);
        dest.writeDouble(amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild vouchers from parcels, for example when one is
     * passed in a Bundle.
     */
    public static final Creator<MdlSpecialVoucher> CREATOR = new Creator<MdlSpecialVoucher>() {
        @Override
        public MdlSpecialVoucher createFromParcel(Parcel in) {
            return new MdlSpecialVoucher(in);
        }

        @Override
        public MdlSpecialVoucher[] newArray(int size) {
            return new MdlSpecialVoucher[size];
        }
    };

    public String getSerial_no() {
        return serial_no;
    }

    public double getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "MdlSpecialVoucher{" +
                "serial_no='" + serial_no + '\'' +
                ", amount=" + amount +
                '}';
    }
}
