/*
 * Holds one product line of an e-menu cart: its identity, quantity, unit price, discounts, one
 * chosen option, several stored totals and a printer address. It is Parcelable so it can be passed
 * between Android components. The public constructor fills only identity, price and quantity.
 * Everything else is set through setters, and no method here computes any total from the others.
 * writeToParcel and the Parcel constructor must keep the same field order and types, and CREATOR
 * connects the two so MdlEmenuTableCart can rebuild its list of lines.
 */
package com.dortaren.ezypos_prod.models.e_menu;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlEmenuProductCart implements Parcelable {
    private String productID;
    private String group_id;
    private String productBarcode;
    private String productName;
    private String productNameSpecialChar;
    /**
     * Quantity is a float, so fractional amounts are stored and parcelled as given, with no
     * rounding or range check here.
     */
    private float qty;
    private String remark;
    private float productPrice;
    /**
     * The currency discount and the percent discount are kept side by side, and nothing in this
     * class applies either one or keeps them consistent.
     */
    private float productCurrencyDiscount;
    private float productPercentDiscount;
    /**
     * This is a stored value, not derived from productPrice and qty. After setQty or
     * setProductPrice it keeps its old value until a caller sets it again.
     */
    private float totalProductPriceWithQty;

    private String optionName;
    /**
     * optionNamePrice is text, separate from the numeric optionPrice below. Nothing here links the
     * two.
     */
    private String optionNamePrice;
    private float optionPrice;
    private float totalOptionPrice;

    /**
     * This is also caller-supplied, and it defaults to 0 after the public constructor.
     */
    private float totalIncludeAll;

    private String ipWifiPrinter;

    /**
     * group_id and remark start as "", but productNameSpecialChar, the option strings and
     * ipWifiPrinter stay null, and every float other than price and qty is 0. For example, new
     * MdlEmenuProductCart("P1", "123", "Tea", 2.5f, 3f) leaves totalProductPriceWithQty at 0, not
     * 7.5.
     */
    public MdlEmenuProductCart(String productID, String productBarcode, String productName, float productPrice, float qty) {
        this.productID = productID;
        this.group_id = "";
        this.productBarcode = productBarcode;
        this.productName = productName;
        this.productPrice = productPrice;
        this.qty = qty;
        this.remark = "";
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them. A Parcel carries no field
     * names, so a field added or moved in only one of the two methods shifts every later value
     * into the wrong field, or into the wrong type.
     */
    protected MdlEmenuProductCart(Parcel in) {
        this.productID = in.readString();
        this.group_id = in.readString();
        this.productBarcode = in.readString();
        this.productName = in.readString();
        this.productNameSpecialChar = in.readString();
        this.qty = in.readFloat();
        this.remark = in.readString();
        this.productPrice = in.readFloat();
        this.productCurrencyDiscount = in.readFloat();
        this.productPercentDiscount = in.readFloat();
        this.totalProductPriceWithQty = in.readFloat();
        this.optionName = in.readString();
        this.optionNamePrice = in.readString();
        this.optionPrice = in.readFloat();
        this.totalOptionPrice = in.readFloat();
        this.totalIncludeAll = in.readFloat();
        this.ipWifiPrinter = in.readString();
    }

    /**
     * Parcel.writeString accepts null and readString returns it as null, so null strings survive a
     * round trip unchanged. Floats are copied as they are.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productID);
        dest.writeString(group_id);
        dest.writeString(productBarcode);
        dest.writeString(productName);
        dest.writeString(productNameSpecialChar);
        dest.writeFloat(qty);
        dest.writeString(remark);
        dest.writeFloat(productPrice);
        dest.writeFloat(productCurrencyDiscount);
        dest.writeFloat(productPercentDiscount);
        dest.writeFloat(totalProductPriceWithQty);
        dest.writeString(optionName);
        dest.writeString(optionNamePrice);
        dest.writeFloat(optionPrice);
        dest.writeFloat(totalOptionPrice);
        dest.writeFloat(totalIncludeAll);
        dest.writeString(ipWifiPrinter);
    }

    /**
     * No field holds a file descriptor, so 0 is the flag Android expects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this through the public static field named CREATOR. MdlEmenuTableCart passes
     * it to createTypedArrayList to rebuild each line.
     */
    public static final Creator<MdlEmenuProductCart> CREATOR = new Creator<MdlEmenuProductCart>() {
        @Override
        public MdlEmenuProductCart createFromParcel(Parcel in) {
            return new MdlEmenuProductCart(in);
        }

        @Override
        public MdlEmenuProductCart[] newArray(int size) {
            return new MdlEmenuProductCart[size];
        }
    };

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getProductBarcode() {
        return productBarcode;
    }

    public void setProductBarcode(String productBarcode) {
        this.productBarcode = productBarcode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductNameSpecialChar() {
        return productNameSpecialChar;
    }

    public void setProductNameSpecialChar(String productNameSpecialChar) {
        this.productNameSpecialChar = productNameSpecialChar;
    }

    public float getQty() {
        return qty;
    }

    public void setQty(float qty) {
        this.qty = qty;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public float getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(float productPrice) {
        this.productPrice = productPrice;
    }

    public float getProductCurrencyDiscount() {
        return productCurrencyDiscount;
    }

    public void setProductCurrencyDiscount(float productCurrencyDiscount) {
        this.productCurrencyDiscount = productCurrencyDiscount;
    }

    public float getProductPercentDiscount() {
        return productPercentDiscount;
    }

    public void setProductPercentDiscount(float productPercentDiscount) {
        this.productPercentDiscount = productPercentDiscount;
    }

    public float getTotalProductPriceWithQty() {
        return totalProductPriceWithQty;
    }

    public void setTotalProductPriceWithQty(float totalProductPriceWithQty) {
        this.totalProductPriceWithQty = totalProductPriceWithQty;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public String getOptionNamePrice() {
        return optionNamePrice;
    }

    public void setOptionNamePrice(String optionNamePrice) {
        this.optionNamePrice = optionNamePrice;
    }

    public float getOptionPrice() {
        return optionPrice;
    }

    public void setOptionPrice(float optionPrice) {
        this.optionPrice = optionPrice;
    }

    public float getTotalOptionPrice() {
        return totalOptionPrice;
    }

    public void setTotalOptionPrice(float totalOptionPrice) {
        this.totalOptionPrice = totalOptionPrice;
    }

    public float getTotalIncludeAll() {
        return totalIncludeAll;
    }

    public void setTotalIncludeAll(float totalIncludeAll) {
        this.totalIncludeAll = totalIncludeAll;
    }

    public String getIpWifiPrinter() {
        return ipWifiPrinter;
    }

    public void setIpWifiPrinter(String ipWifiPrinter) {
        this.ipWifiPrinter = ipWifiPrinter;
    }

    /**
     * Lists every field in declaration order. Null strings appear as null inside the quotes, and
     * floats use Float.toString, for example 7.5.
     */
    @Override
    public String toString() {
        return "MdlEmenuProductCart{" +
                "productID='" + productID + '\'' +
                ", group_id='" + group_id + '\'' +
                ", productBarcode='" + productBarcode + '\'' +
                ", productName='" + productName + '\'' +
                ", productNameSpecialChar='" + productNameSpecialChar + '\'' +
                ", qty=" + qty +
                ", remark='" + remark + '\'' +
                ", productPrice=" + productPrice +
                ", productCurrencyDiscount=" + productCurrencyDiscount +
                ", productPercentDiscount=" + productPercentDiscount +
                ", totalProductPriceWithQty=" + totalProductPriceWithQty +
                ", optionName='" + optionName + '\'' +
                ", optionNamePrice='" + optionNamePrice + '\'' +
                ", optionPrice=" + optionPrice +
                ", totalOptionPrice=" + totalOptionPrice +
                ", totalIncludeAll=" + totalIncludeAll +
                ", ipWifiPrinter='" + ipWifiPrinter + '\'' +
                '}';
    }
}
