/*
 * Holds one table's e-menu order: table and order number, customer details, guest count, creation
 * time, order type, delivery fee, SST and service-charge percentages, a stored total, and the list
 * of MdlEmenuProductCart lines. It is Parcelable: the header fields are written in a fixed order,
 * then the line list through writeTypedList, which relies on MdlEmenuProductCart.CREATOR to
 * rebuild each line. saveJsonPath is excluded from the parcel, so a copy rebuilt from a Parcel has
 * it as null. totalAmount is stored as given and is never computed from the lines here.
 */
package com.dortaren.ezypos_prod.models.e_menu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MdlEmenuTableCart implements Parcelable {
    private String tableDesc;
    private String orderNo;
    private String customerName;
    private String customerContact;
    private String remark;
    private int countGuest;
    private String createdDT;
    private String orderType;
    /**
     * The fee and the two percentages are doubles, while totalAmount and the line totals are
     * floats. Any arithmetic that mixes them widens the floats to double.
     */
    private double deliveryFee;
    private double sstPercent;
    private double serviceChargesPercent;

    /**
     * This is caller-supplied. Adding, removing or changing lines does not update it.
     */
    private float totalAmount;

    private List<MdlEmenuProductCart> productCart;

    // Not written to the parcel
    private String saveJsonPath;

    /**
     * Customer fields and remark start as "" and the line list starts empty. countGuest and
     * deliveryFee stay 0, and createdDT and orderType stay null until they are set.
     */
    public MdlEmenuTableCart(String tableDesc, String orderNo) {
        this.tableDesc = tableDesc;
        this.orderNo = orderNo;
        this.remark = "";
        this.customerName = "";
        this.customerContact = "";
        // Because of this, getProductCart is non-null after this constructor. It can still become
        // null through setProductCart or through unparcelling a null list.
        this.productCart = new ArrayList<>();

        this.sstPercent =0;
        saveJsonPath = "";
        this.serviceChargesPercent = 0;
    }

    /**
     * Must mirror writeToParcel field for field: strings, one int, two more strings, three
     * doubles, a float, then the list. saveJsonPath is not read, so it is null here rather than
     * the "" the other constructor gives.
     */
    protected MdlEmenuTableCart(Parcel in) {
        tableDesc = in.readString();
        orderNo = in.readString();
        customerName = in.readString();
        customerContact = in.readString();
        remark = in.readString();
        countGuest = in.readInt();
        createdDT = in.readString();
        orderType = in.readString();
        deliveryFee = in.readDouble();
        sstPercent = in.readDouble();
        serviceChargesPercent = in.readDouble();
        totalAmount = in.readFloat();
        // Returns a new ArrayList holding freshly built lines, or null if a null list was written.
        productCart = in.createTypedArrayList(MdlEmenuProductCart.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tableDesc);
        dest.writeString(orderNo);
        dest.writeString(customerName);
        dest.writeString(customerContact);
        dest.writeString(remark);
        dest.writeInt(countGuest);
        dest.writeString(createdDT);
        dest.writeString(orderType);
        dest.writeDouble(deliveryFee);
        dest.writeDouble(sstPercent);
        dest.writeDouble(serviceChargesPercent);
        dest.writeFloat(totalAmount);
        // Writes each line through its own writeToParcel. A null list is recorded as null, and
        // createTypedArrayList later turns it back into null.
        dest.writeTypedList(productCart);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MdlEmenuTableCart> CREATOR = new Creator<MdlEmenuTableCart>() {
        @Override
        public MdlEmenuTableCart createFromParcel(Parcel in) {
            return new MdlEmenuTableCart(in);
        }

        @Override
        public MdlEmenuTableCart[] newArray(int size) {
            return new MdlEmenuTableCart[size];
        }
    };

    public String getTableDesc() {
        return tableDesc;
    }

    public void setTableDesc(String tableDesc) {
        this.tableDesc = tableDesc;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerContact() {
        return customerContact;
    }

    public void setCustomerContact(String customerContact) {
        this.customerContact = customerContact;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getCountGuest() {
        return countGuest;
    }

    public void setCountGuest(int countGuest) {
        this.countGuest = countGuest;
    }

    public String getCreatedDT() {
        return createdDT;
    }

    public void setCreatedDT(String createdDT) {
        this.createdDT = createdDT;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public double getSstPercent() {
        return sstPercent;
    }

    public void setSstPercent(double sstPercent) {
        this.sstPercent = sstPercent;
    }

    public double getServiceChargesPercent() {
        return serviceChargesPercent;
    }

    public void setServiceChargesPercent(double serviceChargesPercent) {
        this.serviceChargesPercent = serviceChargesPercent;
    }

    public float getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(float totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Returns the stored list itself, so adding or removing items through it changes this cart
     * directly.
     */
    public List<MdlEmenuProductCart> getProductCart() {
        return productCart;
    }

    /**
     * Keeps the caller's list by reference. Null is accepted and is parcelled as null.
     */
    public void setProductCart(List<MdlEmenuProductCart> productCart) {
        this.productCart = productCart;
    }

    /**
     * Includes each line through MdlEmenuProductCart.toString but leaves out saveJsonPath.
     */
    @Override
    public String toString() {
        return "MdlEmenuTableCart{" +
                "tableDesc='" + tableDesc + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", customerName='" + customerName + '\'' +
                ", customerContact='" + customerContact + '\'' +
                ", remark='" + remark + '\'' +
                ", countGuest=" + countGuest +
                ", createdDT='" + createdDT + '\'' +
                ", orderType='" + orderType + '\'' +
                ", deliveryFee=" + deliveryFee +
                ", sstPercent=" + sstPercent +
                ", serviceChargesPercent=" + serviceChargesPercent +
                ", totalAmount=" + totalAmount +
                ", productCart=" + productCart +
                '}';
    }

    /**
     * This is "" after the public constructor and null after rebuilding from a Parcel, so callers
     * that test for empty should also handle null.
     */
    public String getSaveJsonPath() {
        return saveJsonPath;
    }

    public void setSaveJsonPath(String saveJsonPath) {
        this.saveJsonPath = saveJsonPath;
    }
}
