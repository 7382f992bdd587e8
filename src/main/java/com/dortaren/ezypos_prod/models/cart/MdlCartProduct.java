/*
 * Carries one cart line between Android components: item identity, pricing, quantity, discount and
 * promotion amounts, weight, add-on, timestamps, grouping, modifiers and the linked product.
 * Parcelable is implemented by hand: writeToParcel writes the fields in a fixed order and the
 * Parcel constructor reads them back in that same order, so the two must always change together.
 * All other members are plain getters and setters with no computation, and toString lists every
 * field. The no-arg constructor leaves fields at their initializers or Java defaults.
 */
package com.dortaren.ezypos_prod.models.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaren.ezypos_prod.models.pos_system.item.MdlModifier;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;

import java.util.ArrayList;
import java.util.List;

public class MdlCartProduct implements Parcelable {

  private int id;
  private String receiptId;
  private String itemCode;
  private String barcode;

  private String desc;
  private String specialChar;
  private float price;
  private float priceChange;
  /**
   * Stored as a float, so fractional quantities survive parceling unchanged.
   */
  private float quantity;

  private int status;

  private int exchangeItem;
  /**
   * Starts empty rather than null. writeString and readString carry a null through a parcel, so a
   * null set later comes back as null.
   */
  private String remark = "";

  private float amountPercentDiscount;
  private float amountCurrencyDiscount;
  private float amountPercentPromotion;
  private float amountCurrencyPromotion;
  private int orderListNum;

  private float originalPricePerUnit;

  private boolean isWeightItem;
  /**
   * Defaults to "PCS" only for objects built with the no-arg constructor. A parceled copy takes
   * whatever string was written, including null.
   */
  private String weightType = "PCS";


  private String addOnName = "";
  /**
   * Kept as a string beside the float addOnPrice. Nothing in this class links the two, so callers
   * must update both.
   */
  private String addOnNamePrice = "0.0";
  private float addOnPrice;

  /**
   * MdlCartProductSorter calls toLowerCase and compareTo on this value, so it must be non-null for
   * any cart that is sorted.
   */
  private String createdDt;
  private String modifyDt;

  // Cart Item Group
  private String groupOfExchangeItem = "";

  // Quantity All On This Item Got
  private float quantityAllOnProduct;

  // Product Unique ID.
  private String productCartUniqueId = "";

  // Product Modifier.
  private List<MdlModifier> listModifier = new ArrayList<>();

  private MdlProduct product;

  /**
   * Each read must match the type and position of the matching write in writeToParcel. Reading one
   * field out of order shifts every later field and corrupts the object.
   */
  protected MdlCartProduct(Parcel in) {
    id = in.readInt();
    receiptId = in.readString();
    itemCode = in.readString();
    barcode = in.readString();
    desc = in.readString();
    specialChar = in.readString();
    price = in.readFloat();
    priceChange = in.readFloat();
    quantity = in.readFloat();
    status = in.readInt();
    exchangeItem = in.readInt();
    remark = in.readString();
    amountPercentDiscount = in.readFloat();
    amountCurrencyDiscount = in.readFloat();
    amountPercentPromotion = in.readFloat();
    amountCurrencyPromotion = in.readFloat();
    orderListNum = in.readInt();
    originalPricePerUnit = in.readFloat();
    // The boolean travels as one byte; any non-zero byte reads as true, matching the 1 or 0
    // written below.
    isWeightItem = in.readByte() != 0;
    weightType = in.readString();
    addOnName = in.readString();
    addOnNamePrice = in.readString();
    addOnPrice = in.readFloat();
    createdDt = in.readString();
    modifyDt = in.readString();
    groupOfExchangeItem = in.readString();
    quantityAllOnProduct = in.readFloat();
    productCartUniqueId = in.readString();
    // Uses MdlModifier.CREATOR to rebuild each element. If a null list was written, this yields
    // null instead of an empty list.
    listModifier = in.createTypedArrayList(MdlModifier.CREATOR);
    // The MdlProduct class loader is passed so the parcel can find the product class by name when
    // rebuilding it. A null product is written and read back as null.
    product = in.readParcelable(MdlProduct.class.getClassLoader());
  }


  /**
   * Android finds this public static field by the name CREATOR when it rebuilds the object from a
   * parcel or makes a typed array of it.
   */
  public static final Creator<MdlCartProduct> CREATOR = new Creator<MdlCartProduct>() {
    @Override
    public MdlCartProduct createFromParcel(Parcel in) {
      return new MdlCartProduct(in);
    }

    @Override
    public MdlCartProduct[] newArray(int size) {
      return new MdlCartProduct[size];
    }
  };

  public MdlCartProduct() {
  }

  @Override
  public int describeContents() {
    // Returns 0 because no field holds a file descriptor.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(receiptId);
    dest.writeString(itemCode);
    dest.writeString(barcode);
    dest.writeString(desc);
    dest.writeString(specialChar);
    dest.writeFloat(price);
    dest.writeFloat(priceChange);
    dest.writeFloat(quantity);
    dest.writeInt(status);
    dest.writeInt(exchangeItem);
    dest.writeString(remark);
    dest.writeFloat(amountPercentDiscount);
    dest.writeFloat(amountCurrencyDiscount);
    dest.writeFloat(amountPercentPromotion);
    dest.writeFloat(amountCurrencyPromotion);
    dest.writeInt(orderListNum);
    dest.writeFloat(originalPricePerUnit);
    // Encodes the boolean as 1 or 0 so the constructor's "!= 0" test restores it.
    dest.writeByte((byte) (isWeightItem ? 1 : 0));
    dest.writeString(weightType);
    dest.writeString(addOnName);
    dest.writeString(addOnNamePrice);
    dest.writeFloat(addOnPrice);
    dest.writeString(createdDt);
    dest.writeString(modifyDt);
    dest.writeString(groupOfExchangeItem);
    dest.writeFloat(quantityAllOnProduct);
    dest.writeString(productCartUniqueId);
    // writeTypedList writes the size and then each modifier, and writes a marker for null so the
    // read side returns null.
    dest.writeTypedList(listModifier);
    // writeParcelable records the product's class name before its data, which readParcelable
    // needs. The flags are passed through unchanged.
    dest.writeParcelable(product, flags);
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getReceiptId() {
    return receiptId;
  }

  public void setReceiptId(String receiptId) {
    this.receiptId = receiptId;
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

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getSpecialChar() {
    return specialChar;
  }

  public void setSpecialChar(String specialChar) {
    this.specialChar = specialChar;
  }

  public float getPrice() {
    return price;
  }

  public void setPrice(float price) {
    this.price = price;
  }

  public float getPriceChange() {
    return priceChange;
  }

  public void setPriceChange(float priceChange) {
    this.priceChange = priceChange;
  }

  public float getQuantity() {
    return quantity;
  }

  public void setQuantity(float quantity) {
    this.quantity = quantity;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getExchangeItem() {
    return exchangeItem;
  }

  public void setExchangeItem(int exchangeItem) {
    this.exchangeItem = exchangeItem;
  }

  public String getRemark() {
    return remark;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }

  public float getAmountPercentDiscount() {
    return amountPercentDiscount;
  }

  public void setAmountPercentDiscount(float amountPercentDiscount) {
    this.amountPercentDiscount = amountPercentDiscount;
  }

  public float getAmountCurrencyDiscount() {
    return amountCurrencyDiscount;
  }

  public void setAmountCurrencyDiscount(float amountCurrencyDiscount) {
    this.amountCurrencyDiscount = amountCurrencyDiscount;
  }

  public float getAmountPercentPromotion() {
    return amountPercentPromotion;
  }

  public void setAmountPercentPromotion(float amountPercentPromotion) {
    this.amountPercentPromotion = amountPercentPromotion;
  }

  public float getAmountCurrencyPromotion() {
    return amountCurrencyPromotion;
  }

  public void setAmountCurrencyPromotion(float amountCurrencyPromotion) {
    this.amountCurrencyPromotion = amountCurrencyPromotion;
  }

  public int getOrderListNum() {
    return orderListNum;
  }

  public void setOrderListNum(int orderListNum) {
    this.orderListNum = orderListNum;
  }

  public float getOriginalPricePerUnit() {
    return originalPricePerUnit;
  }

  public void setOriginalPricePerUnit(float originalPricePerUnit) {
    this.originalPricePerUnit = originalPricePerUnit;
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

  public String getAddOnName() {
    return addOnName;
  }

  public void setAddOnName(String addOnName) {
    this.addOnName = addOnName;
  }

  public String getAddOnNamePrice() {
    return addOnNamePrice;
  }

  public void setAddOnNamePrice(String addOnNamePrice) {
    this.addOnNamePrice = addOnNamePrice;
  }

  public float getAddOnPrice() {
    return addOnPrice;
  }

  public void setAddOnPrice(float addOnPrice) {
    this.addOnPrice = addOnPrice;
  }

  public String getCreatedDt() {
    return createdDt;
  }

  public void setCreatedDt(String createdDt) {
    this.createdDt = createdDt;
  }

  public String getModifyDt() {
    return modifyDt;
  }

  public void setModifyDt(String modifyDt) {
    this.modifyDt = modifyDt;
  }

  public String getGroupOfExchangeItem() {
    return groupOfExchangeItem;
  }

  public void setGroupOfExchangeItem(String groupOfExchangeItem) {
    this.groupOfExchangeItem = groupOfExchangeItem;
  }

  public float getQuantityAllOnProduct() {
    return quantityAllOnProduct;
  }

  public void setQuantityAllOnProduct(float quantityAllOnProduct) {
    this.quantityAllOnProduct = quantityAllOnProduct;
  }

  public String getProductCartUniqueId() {
    return productCartUniqueId;
  }

  public void setProductCartUniqueId(String productCartUniqueId) {
    this.productCartUniqueId = productCartUniqueId;
  }

  /**
   * Returns the stored list itself, so adding or removing modifiers through it changes this cart
   * line.
   */
  public List<MdlModifier> getListModifier() {
    return listModifier;
  }

  /**
   * Stores the given reference without a copy, so later changes to the caller's list show up here.
   */
  public void setListModifier(List<MdlModifier> listModifier) {
    this.listModifier = listModifier;
  }

  public MdlProduct getProduct() {
    return product;
  }

  /**
   * Stores the product reference as given. When parceled, a separate copy is made on the reading
   * side.
   */
  public void setProduct(MdlProduct product) {
    this.product = product;
  }

  @Override
  public String toString() {
    // Nested listModifier and product values are printed through their own toString, and null
    // fields print as "null".
    return "MdlCartProduct{" +
        "id=" + id +
        ", receiptId='" + receiptId + '\'' +
        ", itemCode='" + itemCode + '\'' +
        ", barcode='" + barcode + '\'' +
        ", desc='" + desc + '\'' +
        ", specialChar='" + specialChar + '\'' +
        ", price=" + price +
        ", priceChange=" + priceChange +
        ", quantity=" + quantity +
        ", status=" + status +
        ", exchangeItem=" + exchangeItem +
        ", remark='" + remark + '\'' +
        ", amountPercentDiscount=" + amountPercentDiscount +
        ", amountCurrencyDiscount=" + amountCurrencyDiscount +
        ", amountPercentPromotion=" + amountPercentPromotion +
        ", amountCurrencyPromotion=" + amountCurrencyPromotion +
        ", orderListNum=" + orderListNum +
        ", originalPricePerUnit=" + originalPricePerUnit +
        ", isWeightItem=" + isWeightItem +
        ", weightType='" + weightType + '\'' +
        ", addOnName='" + addOnName + '\'' +
        ", addOnNamePrice='" + addOnNamePrice + '\'' +
        ", addOnPrice=" + addOnPrice +
        ", createdDt='" + createdDt + '\'' +
        ", modifyDt='" + modifyDt + '\'' +
        ", groupOfExchangeItem='" + groupOfExchangeItem + '\'' +
        ", quantityAllOnProduct=" + quantityAllOnProduct +
        ", productCartUniqueId='" + productCartUniqueId + '\'' +
        ", listModifier=" + listModifier +
        ", product=" + product +
        '}';
  }
}
