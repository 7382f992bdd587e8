/*
 * Describes one promotion for an item code: a level, a percent discount, a currency discount, and
 * a from/to period kept as raw strings. The public constructor sets the code and both discounts to
 * 0, leaving level at 0 and both dates null. MdlProduct holds lists of these and rebuilds them
 * through CREATOR, so the six fields must be written and read in the same order.
 */
package com.dortaren.ezypos_prod.models.pos_system.item;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlPromotion implements Parcelable {

    private String ItemCode;
    private int level;
    /**
     * Stored as a float with no range check. Nothing in this class converts between percent and
     * currency amounts or applies either discount.
     */
    private float PercentDiscount;
    private float CurrencyDiscount;
    /**
     * Kept as text with no parsing or validation, unlike the Date fields of
     * MdlProductDownloadInfo; ToDT is handled the same way.
     */
    private String FromDT;
    private String ToDT;

    public MdlPromotion(String itemCode) {
        ItemCode = itemCode;
        PercentDiscount = 0f;
        CurrencyDiscount = 0f;
    }


    /**
     * Reads ItemCode, level, both discounts, FromDT and ToDT in the exact order writeToParcel
     * writes them.
     */
    protected MdlPromotion(Parcel in) {
        ItemCode = in.readString();
        level = in.readInt();
        PercentDiscount = in.readFloat();
        CurrencyDiscount = in.readFloat();
        FromDT = in.readString();
        ToDT = in.readString();
    }

    public static final Creator<MdlPromotion> CREATOR = new Creator<MdlPromotion>() {
        @Override
        public MdlPromotion createFromParcel(Parcel in) {
            return new MdlPromotion(in);
        }

        @Override
        public MdlPromotion[] newArray(int size) {
            return new MdlPromotion[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ItemCode);
        dest.writeInt(level);
        dest.writeFloat(PercentDiscount);
        dest.writeFloat(CurrencyDiscount);
        dest.writeString(FromDT);
        dest.writeString(ToDT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getItemCode() {
        return ItemCode;
    }

    public void setItemCode(String itemCode) {
        ItemCode = itemCode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getPercentDiscount() {
        return PercentDiscount;
    }

    public void setPercentDiscount(float percentDiscount) {
        PercentDiscount = percentDiscount;
    }

    public float getCurrencyDiscount() {
        return CurrencyDiscount;
    }

    public void setCurrencyDiscount(float currencyDiscount) {
        CurrencyDiscount = currencyDiscount;
    }

    public String getFromDT() {
        return FromDT;
    }

    public void setFromDT(String fromDT) {
        FromDT = fromDT;
    }

    public String getToDT() {
        return ToDT;
    }

    public void setToDT(String toDT) {
        ToDT = toDT;
    }

    @Override
    public String toString() {
        return "MdlPromotion{" +
                "ItemCode='" + ItemCode + '\'' +
                ", level=" + level +
                ", PercentDiscount=" + PercentDiscount +
                ", CurrencyDiscount=" + CurrencyDiscount +
                ", FromDT='" + FromDT + '\'' +
                ", ToDT='" + ToDT + '\'' +
                '}';
    }
}
