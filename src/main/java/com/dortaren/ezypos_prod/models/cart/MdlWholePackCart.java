/*
 * Wraps one receipt with cart-wide totals, a list of special vouchers, a payment type and a
 * selection flag, and makes the whole bundle Parcelable. writeToParcel and the Parcel constructor
 * walk the fields in the same fixed order. The receipt is nested through its own Parcelable code
 * and the vouchers through MdlSpecialVoucher.CREATOR. The totals are stored exactly as set;
 * nothing in the class derives them from the receipt or its products.
 */
package com.dortaren.ezypos_prod.models.cart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MdlWholePackCart implements Parcelable {
    private int totalVolume;
    private float totalCharges;
    private float totalNetCharges;
    private MdlCartReceipt receiptOut;
    private List<MdlSpecialVoucher> listSpecialVoucher;
    private float totalServiceCharges;
    private float totalSST;
    /**
     * Unlike the float totals it is a String, so it is written with writeString and passed through
     * as text with no parsing.
     */
    private String totalRoundingAdjustment;
    private String typePayment;
    private float totalPayment;
    private boolean isCheck;

    /**
     * Keeps the given receipt by reference, not a copy. The totals start at 0, the strings null
     * and the flag false, and the voucher list starts empty so vouchers can be added at once.
     */
    public MdlWholePackCart(MdlCartReceipt mdlCartReceipt) {
        this.receiptOut = mdlCartReceipt;
        this.listSpecialVoucher = new ArrayList<>();
    }

    /**
     * Reads mirror writeToParcel one for one; the receipt comes fourth, after two floats that
     * follow the int count, and any reordering on one side shifts every later field.
     */
    protected MdlWholePackCart(Parcel in) {
        totalVolume = in.readInt();
        totalCharges = in.readFloat();
        totalNetCharges = in.readFloat();
        // Rebuilds the whole receipt, including its customer and product lines, through
        // MdlCartReceipt's own Parcel constructor.
        receiptOut = in.readParcelable(MdlCartReceipt.class.getClassLoader());
        // Yields a new ArrayList of new voucher objects, so the receiver shares nothing with the
        // sender's list.
        listSpecialVoucher = in.createTypedArrayList(MdlSpecialVoucher.CREATOR);
        totalServiceCharges = in.readFloat();
        totalSST = in.readFloat();
        totalRoundingAdjustment = in.readString();
        typePayment = in.readString();
        totalPayment = in.readFloat();
        isCheck = in.readByte() != 0;
    }

    /**
     * Field order here is the wire format shared with the Parcel constructor, so both must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalVolume);
        dest.writeFloat(totalCharges);
        dest.writeFloat(totalNetCharges);
        // flags are passed down to the receipt's writeToParcel, which forwards them again to its
        // nested customer.
        dest.writeParcelable(receiptOut, flags);
        dest.writeTypedList(listSpecialVoucher);
        dest.writeFloat(totalServiceCharges);
        dest.writeFloat(totalSST);
        dest.writeString(totalRoundingAdjustment);
        dest.writeString(typePayment);
        dest.writeFloat(totalPayment);
        // One byte, 1 or 0, read back as true for any nonzero value.
        dest.writeByte((byte) (isCheck ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild carts from a Parcel.
     */
    public static final Creator<MdlWholePackCart> CREATOR = new Creator<MdlWholePackCart>() {
        @Override
        public MdlWholePackCart createFromParcel(Parcel in) {
            return new MdlWholePackCart(in);
        }

        @Override
        public MdlWholePackCart[] newArray(int size) {
            return new MdlWholePackCart[size];
        }
    };

    public int getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(int totalVolume) {
        this.totalVolume = totalVolume;
    }

    public float getTotalCharges() {
        return totalCharges;
    }

    public void setTotalCharges(float totalCharges) {
        this.totalCharges = totalCharges;
    }

    public float getTotalNetCharges() {
        return totalNetCharges;
    }

    public void setTotalNetCharges(float totalNetCharges) {
        this.totalNetCharges = totalNetCharges;
    }

    public MdlCartReceipt getReceiptOut() {
        return receiptOut;
    }

    public void setReceiptOut(MdlCartReceipt receiptOut) {
        this.receiptOut = receiptOut;
    }

    /**
     * Returns the live list, so vouchers added through it are included the next time writeToParcel
     * runs.
     */
    public List<MdlSpecialVoucher> getListSpecialVoucher() {
        return listSpecialVoucher;
    }

    public void setListSpecialVoucher(List<MdlSpecialVoucher> listSpecialVoucher) {
        this.listSpecialVoucher = listSpecialVoucher;
    }

    public float getTotalServiceCharges() {
        return totalServiceCharges;
    }

    public void setTotalServiceCharges(float totalServiceCharges) {
        this.totalServiceCharges = totalServiceCharges;
    }

    public float getTotalSST() {
        return totalSST;
    }

    public void setTotalSST(float totalSST) {
        this.totalSST = totalSST;
    }

    public String getTotalRoundingAdjustment() {
        return totalRoundingAdjustment;
    }

    public void setTotalRoundingAdjustment(String totalRoundingAdjustment) {
        this.totalRoundingAdjustment = totalRoundingAdjustment;
    }

    public String getTypePayment() {
        return typePayment;
    }

    public void setTypePayment(String typePayment) {
        this.typePayment = typePayment;
    }

    public float getTotalPayment() {
        return totalPayment;
    }

    public void setTotalPayment(float totalPayment) {
        this.totalPayment = totalPayment;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    /**
     * Embeds the receipt's full toString, so the output also lists every receipt field, the
     * customer and all product lines.
     */
    @Override
    public String toString() {
        return "MdlWholePackCart{" +
               "totalVolume=" + totalVolume +
               ", totalCharges=" + totalCharges +
               ", totalNetCharges=" + totalNetCharges +
               ", receiptOut=" + receiptOut +
               ", listSpecialVoucher=" + listSpecialVoucher +
               ", totalServiceCharges=" + totalServiceCharges +
               ", totalSST=" + totalSST +
               ", totalRoundingAdjustment='" + totalRoundingAdjustment + '\'' +
               ", typePayment='" + typePayment + '\'' +
               ", totalPayment=" + totalPayment +
               ", isCheck=" + isCheck +
               '}';
    }
}
