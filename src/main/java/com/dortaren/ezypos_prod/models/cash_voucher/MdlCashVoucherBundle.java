/*
 * Bundles two lists of cash vouchers, one for customer vouchers and one for approve vouchers, so
 * both can cross an Android Parcel together. The Parcel constructor and writeToParcel form a pair:
 * each writes or reads the customer list first and the approve list second, and each voucher is
 * rebuilt through MdlCashVoucher.CREATOR.
 */
package com.dortaren.ezypos_prod.models.cash_voucher;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MdlCashVoucherBundle implements Parcelable {
    private List<MdlCashVoucher> listCustomerVoucher;
    private List<MdlCashVoucher> listApproveVoucher;

    /**
     * Starts both lists empty, so the getters return a list rather than null until a setter
     * replaces it.
     */
    public MdlCashVoucherBundle() {
        listCustomerVoucher = new ArrayList<>();
        listApproveVoucher = new ArrayList<>();
    }

    /**
     * Reads the lists in the same order writeToParcel wrote them; swapping either side would put
     * customer vouchers in the approve list and the reverse.
     */
    protected MdlCashVoucherBundle(Parcel in) {
        listCustomerVoucher = in.createTypedArrayList(MdlCashVoucher.CREATOR);
        listApproveVoucher = in.createTypedArrayList(MdlCashVoucher.CREATOR);
    }

    public static final Creator<MdlCashVoucherBundle> CREATOR = new Creator<MdlCashVoucherBundle>() {
        @Override
        public MdlCashVoucherBundle createFromParcel(Parcel in) {
            return new MdlCashVoucherBundle(in);
        }

        @Override
        public MdlCashVoucherBundle[] newArray(int size) {
            return new MdlCashVoucherBundle[size];
        }
    };

    public List<MdlCashVoucher> getListCustomerVoucher() {
        return listCustomerVoucher;
    }

    public void setListCustomerVoucher(List<MdlCashVoucher> listCustomerVoucher) {
        this.listCustomerVoucher = listCustomerVoucher;
    }

    public List<MdlCashVoucher> getListApproveVoucher() {
        return listApproveVoucher;
    }

    public void setListApproveVoucher(List<MdlCashVoucher> listApproveVoucher) {
        this.listApproveVoucher = listApproveVoucher;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A list set to null through its setter is written as a null marker and comes back as
        // null, not as an empty list.
        dest.writeTypedList(listCustomerVoucher);
        dest.writeTypedList(listApproveVoucher);
    }
}
