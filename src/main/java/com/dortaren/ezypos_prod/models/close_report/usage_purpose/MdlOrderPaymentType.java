/*
 * Groups the sales rows of a closing under one payment type string and moves them across a Parcel.
 * The type string is written first and the list of MdlOrderSale rows second, and the Parcel
 * constructor reads them back in that order. Each row travels through MdlOrderSale's own
 * writeToParcel and CREATOR.
 */
package com.dortaren.ezypos_prod.models.close_report.usage_purpose;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MdlOrderPaymentType implements Parcelable {
    private String paymentType;
    private List<MdlOrderSale> listPaySale;

    /**
     * Starts with an empty sales list, so rows can be added through getListPaySale without a
     * setter call.
     */
    public MdlOrderPaymentType(String paymentType) {
        this.paymentType = paymentType;
        listPaySale = new ArrayList<>();
    }

    /**
     * Reads the string before the list, matching writeToParcel.
     */
    protected MdlOrderPaymentType(Parcel in) {
        paymentType = in.readString();
        listPaySale = in.createTypedArrayList(MdlOrderSale.CREATOR);
    }

    public static final Creator<MdlOrderPaymentType> CREATOR = new Creator<MdlOrderPaymentType>() {
        @Override
        public MdlOrderPaymentType createFromParcel(Parcel in) {
            return new MdlOrderPaymentType(in);
        }

        @Override
        public MdlOrderPaymentType[] newArray(int size) {
            return new MdlOrderPaymentType[size];
        }
    };

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public List<MdlOrderSale> getListPaySale() {
        return listPaySale;
    }

    public void setListPaySale(List<MdlOrderSale> listPaySale) {
        this.listPaySale = listPaySale;
    }

    @Override
    public String toString() {
        return "MdlOrderPaymentType{" +
                "paymentType='" + paymentType + '\'' +
                ", listPaySale=" + listPaySale +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(paymentType);
        parcel.writeTypedList(listPaySale);
    }
}
