/*
 * Pairs a MdlProduct with an item-specific price record: an id, an item code, a float price and an
 * integer price level, plus created and modified timestamps held as plain strings. The public
 * constructor fills every field except the two timestamps, which stay null until their setters
 * run. It travels between Android components as a Parcelable, writing all seven fields and nesting
 * the product's own parcel inside its own.
 */
package com.dortaren.ezypos_prod.models.pos_system;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;

public class MdlProductOpenItem implements Parcelable {

    private MdlProduct product;

    private int id;

    private String itemCode;

    private float price;

    private int priceLevel;

    private String createdDt;

    private String modifiedDT;

    /**
     * The product reference is stored as given, so later changes made to that MdlProduct object
     * show through this item.
     */
    public MdlProductOpenItem(int id, String itemCode, float price, int priceLevel, MdlProduct product) {
        this.id = id;
        this.itemCode = itemCode;
        this.price = price;
        this.priceLevel = priceLevel;
        this.product = product;
    }



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public MdlProduct getProduct() {
        return product;
    }

    public void setProduct(MdlProduct product) {
        this.product = product;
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

    public String getCreatedDt() {
        return createdDt;
    }

    public void setCreatedDt(String createdDt) {
        this.createdDt = createdDt;
    }

    public String getModifiedDT() {
        return modifiedDT;
    }

    public void setModifiedDT(String modifiedDT) {
        this.modifiedDT = modifiedDT;
    }

    @Override
    public String toString() {
        return "MdlProductOpenItem{" +
                "id=" + id +
                ", itemCode='" + itemCode + '\'' +
                ", product=" + product +
                ", price=" + price +
                ", priceLevel=" + priceLevel +
                ", createdDt='" + createdDt + '\'' +
                ", modifiedDT='" + modifiedDT + '\'' +
                '}';
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, itemCode, product, price,
     * priceLevel, createdDt, modifiedDT. Adding or reordering a field in one method without the
     * other shifts every later read.
     */
    protected MdlProductOpenItem(Parcel in) {
        id = in.readInt();
        itemCode = in.readString();
        // MdlProduct's class loader lets the nested parcel be rebuilt into a new MdlProduct
        // object. A null product written on the other side reads back as null.
        product = in.readParcelable(MdlProduct.class.getClassLoader());
        price = in.readFloat();
        priceLevel = in.readInt();
        createdDt = in.readString();
        modifiedDT = in.readString();
    }

    public static final Creator<MdlProductOpenItem> CREATOR = new Creator<MdlProductOpenItem>() {
        @Override
        public MdlProductOpenItem createFromParcel(Parcel in) {
            return new MdlProductOpenItem(in);
        }

        @Override
        public MdlProductOpenItem[] newArray(int size) {
            return new MdlProductOpenItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(itemCode);
        // Delegates to MdlProduct.writeToParcel, passing the same flags through.
        dest.writeParcelable(product, flags);
        dest.writeFloat(price);
        dest.writeInt(priceLevel);
        dest.writeString(createdDt);
        dest.writeString(modifiedDT);
    }
}
