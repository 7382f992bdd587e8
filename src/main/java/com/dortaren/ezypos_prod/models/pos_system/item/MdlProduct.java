/*
 * Represents a sellable product together with its cart state: identity codes, descriptions,
 * category and department codes, weight settings, a MdlPrice, the quantity in the cart, a modifier
 * count, a cart-specific id and attached promotions with one selected promotion. The public
 * constructor sets id, code and barcode, starts the quantity at 0 and the image path at an empty
 * string, and gives an empty promotion list. The class is Parcelable and is also nested inside
 * MdlProductOpenItem's parcel, so the parcel constructor and writeToParcel must keep the same
 * field order.
 */
package com.dortaren.ezypos_prod.models.pos_system.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MdlProduct implements Parcelable {

    private int itemID;
    private String itemCode;
    private String barcode;
    private String longDesc;
    private String shortDesc;
    private String specialChar;
    private String pathImage;
    private String categoryCode;
    private String departmentCode;
    private boolean isWeightItem;
    private String weightType;

    /**
     * May be null, because the public constructor never sets it. writeParcelable and
     * readParcelable carry a null through unchanged.
     */
    private MdlPrice priceProduct;
    private int quantityInCart;
    private int count_modifier; // variable that can be used to store count modifier.
    /**
     * Null after the public constructor; only setCartUniqueId or the parcel fills it.
     */
    private String cartUniqueId;

    /**
     * Non-null and empty after the public constructor. setPromotionProduct stores whatever list it
     * is given, including null.
     */
    private List<MdlPromotion> promotionProduct;
    /**
     * Null until a promotion is chosen. It is a separate object reference, not an index into
     * promotionProduct, and nothing here checks that it belongs to that list.
     */
    private MdlPromotion selectedPromotionProduct;

    /**
     * The descriptions, codes, weight type, price and cart id keep Java defaults, so they are null
     * and isWeightItem is false.
     */
    public MdlProduct(int itemID, String itemCode, String barcode) {
        this.itemID = itemID;
        this.itemCode = itemCode;
        this.barcode = barcode;
        this.quantityInCart = 0;
        this.pathImage = "";
        promotionProduct = new ArrayList<>();
    }


    /**
     * Mirrors writeToParcel: each read must match the write at the same position, so a new field
     * has to go into both methods at the same spot.
     */
    protected MdlProduct(Parcel in) {
        itemID = in.readInt();
        itemCode = in.readString();
        barcode = in.readString();
        longDesc = in.readString();
        shortDesc = in.readString();
        specialChar = in.readString();
        pathImage = in.readString();
        categoryCode = in.readString();
        departmentCode = in.readString();
        // The boolean travels as one byte, and any nonzero byte reads back as true.
        isWeightItem = in.readByte() != 0;
        weightType = in.readString();
        priceProduct = in.readParcelable(MdlPrice.class.getClassLoader());
        quantityInCart = in.readInt();
        count_modifier = in.readInt();
        cartUniqueId = in.readString();

        // Builds a new ArrayList of MdlPromotion through their CREATOR. A null list written by
        // writeTypedList reads back as null, not as an empty list.
        promotionProduct = in.createTypedArrayList(MdlPromotion.CREATOR);
        // Read as its own parcel, so after unparceling it is a distinct object even if it pointed
        // to an entry of promotionProduct before.
        selectedPromotionProduct = in.readParcelable(MdlPromotion.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemID);
        dest.writeString(itemCode);
        dest.writeString(barcode);
        dest.writeString(longDesc);
        dest.writeString(shortDesc);
        dest.writeString(specialChar);
        dest.writeString(pathImage);
        dest.writeString(categoryCode);
        dest.writeString(departmentCode);
        dest.writeByte((byte) (isWeightItem ? 1 : 0));
        dest.writeString(weightType);
        dest.writeParcelable(priceProduct, flags);
        dest.writeInt(quantityInCart);
        dest.writeInt(count_modifier);
        dest.writeString(cartUniqueId);
        // Writes the list size and then each promotion's own fields, which createTypedArrayList
        // reads back in the same order.
        dest.writeTypedList(promotionProduct);
        dest.writeParcelable(selectedPromotionProduct, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getSpecialChar() {
        return specialChar;
    }

    public void setSpecialChar(String specialChar) {
        this.specialChar = specialChar;
    }

    /**
     * Never returns null. A null path, from setPathImage(null) or from a parcel carrying null,
     * comes back as an empty string.
     */
    public String getPathImage() {
        if (pathImage == null) {
            return "";
        }
        return pathImage;
    }

    public void setPathImage(String pathImage) {
        this.pathImage = pathImage;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getDepartmentCode() {
        return departmentCode;
    }

    public void setDepartmentCode(String departmentCode) {
        this.departmentCode = departmentCode;
    }

    public boolean isWeightItem() {
        return isWeightItem;
    }

    public void setWeightItem(boolean weightItem) {
        isWeightItem = weightItem;
    }

    public String getWeightType() {
        return weightType;
    }

    public void setWeightType(String weightType) {
        this.weightType = weightType;
    }

    public MdlPrice getPriceProduct() {
        return priceProduct;
    }

    public void setPriceProduct(MdlPrice priceProduct) {
        this.priceProduct = priceProduct;
    }

    public int getQuantityInCart() {
        return quantityInCart;
    }

    public void setQuantityInCart(int quantityInCart) {
        this.quantityInCart = quantityInCart;
    }

    public int getCount_modifier() {
        return count_modifier;
    }

    public void setCount_modifier(int count_modifier) {
        this.count_modifier = count_modifier;
    }

    public String getCartUniqueId() {
        return cartUniqueId;
    }

    public void setCartUniqueId(String cartUniqueId) {
        this.cartUniqueId = cartUniqueId;
    }

    /**
     * Returns the live list, not a copy, so adding or removing through it changes this product.
     */
    public List<MdlPromotion> getPromotionProduct() {
        return promotionProduct;
    }

    public void setPromotionProduct(List<MdlPromotion> promotionProduct) {
        this.promotionProduct = promotionProduct;
    }

    public MdlPromotion getSelectedPromotionProduct() {
        return selectedPromotionProduct;
    }

    public void setSelectedPromotionProduct(MdlPromotion selectedPromotionProduct) {
        this.selectedPromotionProduct = selectedPromotionProduct;
    }

    @Override
    public String toString() {
        return "MdlProduct{" +
                "itemID=" + itemID +
                ", itemCode='" + itemCode + '\'' +
                ", barcode='" + barcode + '\'' +
                ", longDesc='" + longDesc + '\'' +
                ", shortDesc='" + shortDesc + '\'' +
                ", specialChar='" + specialChar + '\'' +
                ", pathImage='" + pathImage + '\'' +
                ", categoryCode='" + categoryCode + '\'' +
                ", departmentCode='" + departmentCode + '\'' +
                ", isWeightItem=" + isWeightItem +
                ", weightType='" + weightType + '\'' +
                ", priceProduct=" + priceProduct +
                ", quantityInCart=" + quantityInCart +
                ", count_modifier=" + count_modifier +
                ", cartUniqueId='" + cartUniqueId + '\'' +
                ", promotionProduct=" + promotionProduct +
                ", selectedPromotionProduct=" + selectedPromotionProduct +
                '}';
    }

    public static final Creator<MdlProduct> CREATOR = new Creator<MdlProduct>() {
        @Override
        public MdlProduct createFromParcel(Parcel in) {
            return new MdlProduct(in);
        }

        @Override
        public MdlProduct[] newArray(int size) {
            return new MdlProduct[size];
        }
    };


}
