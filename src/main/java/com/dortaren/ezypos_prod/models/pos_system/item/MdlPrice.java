/*
 * Holds the price of one item code at one price level and passes it between components as a
 * Parcel. The default constructor leaves the code null and both numbers at zero until the setters
 * fill them.
 */
package com.dortaren.ezypos_prod.models.pos_system.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The selling price of one item at one price level.
 */
public class MdlPrice implements Parcelable {

    private String itemCode;
    /**
     * Kept as a float, so it carries single-precision rounding, while MdlSubModifier keeps its
     * price as a double.
     */
    private float price;
    private int priceLevel;

    public MdlPrice() {
    }

    /**
     * Reads the code, then the price, then the level, the same order writeToParcel writes them;
     * the two methods must always change together.
     */
    protected MdlPrice(Parcel in) {
        itemCode = in.readString();
        price = in.readFloat();
        priceLevel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemCode);
        dest.writeFloat(price);
        dest.writeInt(priceLevel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MdlPrice> CREATOR = new Creator<MdlPrice>() {
        @Override
        public MdlPrice createFromParcel(Parcel in) {
            return new MdlPrice(in);
        }

        @Override
        public MdlPrice[] newArray(int size) {
            return new MdlPrice[size];
        }
    };

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public void setPriceLevel(int priceLevel) {
        this.priceLevel = priceLevel;
    }

    @Override
    public String toString() {
        return "MdlPrice{" +
                "itemCode='" + itemCode + '\'' +
                ", price=" + price +
                ", priceLevel=" + priceLevel +
                '}';
    }
}
