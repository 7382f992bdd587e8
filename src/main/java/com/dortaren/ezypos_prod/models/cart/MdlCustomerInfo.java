/*
 * Parcelable holder of the customer details for one receipt. It is built from a card number and
 * name and completed through setters. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together; one mismatch shifts every later
 * value.
 */
package com.dortaren.ezypos_prod.models.cart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The customer (member or walk-in) attached to one receipt.
 */
public class MdlCustomerInfo implements Parcelable {

    private String receiptNo;
    private String cardNo;
    private String name;
    private String phone;
    private String email;
    private String dob;
    /**
     * A primitive flag, false unless setWalkInCustomer(true) is called.
     */
    private boolean isWalkInCustomer;
    private String member_level_name;
    private int member_level;

    /**
     * Sets only the card number and name; the other fields stay null, false or 0 until their
     * setters run.
     */
    public MdlCustomerInfo(String cardNo, String name) {
        this.cardNo = cardNo;
        this.name = name;
    }

    /**
     * Reads in write order: receiptNo, cardNo, name, phone, email, dob, the walk-in byte, the
     * level name, then the level number.
     */
    protected MdlCustomerInfo(Parcel in) {
        receiptNo = in.readString();
        cardNo = in.readString();
        name = in.readString();
        phone = in.readString();
        email = in.readString();
        dob = in.readString();
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        isWalkInCustomer = in.readByte() != 0;
        member_level_name = in.readString();
        member_level = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(receiptNo);
        dest.writeString(cardNo);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(dob);
        // The flag goes out as a single byte, 1 for true and 0 for false, which the parcel
        // constructor turns back into a boolean.
        dest.writeByte((byte) (isWalkInCustomer ? 1 : 0));
        dest.writeString(member_level_name);
        dest.writeInt(member_level);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flag is reported.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild the object from a parcel and to
     * allocate typed arrays of it.
     */
    public static final Creator<MdlCustomerInfo> CREATOR = new Creator<MdlCustomerInfo>() {
        @Override
        public MdlCustomerInfo createFromParcel(Parcel in) {
            return new MdlCustomerInfo(in);
        }

        @Override
        public MdlCustomerInfo[] newArray(int size) {
            return new MdlCustomerInfo[size];
        }
    };

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public boolean isWalkInCustomer() {
        return isWalkInCustomer;
    }

    public void setWalkInCustomer(boolean walkInCustomer) {
        isWalkInCustomer = walkInCustomer;
    }

    public String getMember_level_name() {
        return member_level_name;
    }

    public void setMember_level_name(String member_level_name) {
        this.member_level_name = member_level_name;
    }

    public int getMember_level() {
        return member_level;
    }

    public void setMember_level(int member_level) {
        this.member_level = member_level;
    }

    @Override
    public String toString() {
        return "MdlCustomerInfo{" +
                "receiptNo='" + receiptNo + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", dob='" + dob + '\'' +
                ", isWalkInCustomer=" + isWalkInCustomer +
                ", member_level_name='" + member_level_name + '\'' +
                ", member_level=" + member_level +
                '}';
    }
}
