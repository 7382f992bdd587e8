/*
 * Holds one receipt's fields (identifiers, payment values, charges, discounts, voucher values,
 * status), its customer and its product lines, and lets Android carry all of it inside a Parcel.
 * writeToParcel flattens every field in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in exactly that order. Those two sequences must change together
 * whenever a field is added, removed or moved. The customer object and each product line are
 * flattened by their own Parcelable code. Every other member is a plain getter or setter, plus a
 * toString that prints all fields.
 */
package com.dortaren.ezypos_prod.models.cart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable bean: no setter checks, trims or copies its argument, so a field holds whatever the
 * caller last passed, null included.
 */
public class MdlCartReceipt implements Parcelable {
    private int itemID;
    private int run_no;
    private String receiptID;
    private String orderNo;
    private String tableNo;
    private String paymentType;
    private double sst_percent;
    private double serviceCharges;
    private int exchangeItem;
    private float payment_cash_total;
    private String inputNonCashTransaction;
    private String gkashReceiptReferenceNo;
    private String gkashTrxnNo;
    private String status;
    private String orderType;
    private double deliveryFee;
    /**
     * Unlike its neighbours this field is public, so it can be changed directly as well as through
     * setClosingNo; both paths write the same value that writeToParcel later sends.
     */
    public int closingNo;
    private String createdDate;
    private boolean isDiscountInAmount;
    private float amountDiscount;
    private float amountPromotion;
    /**
     * Starts as an empty string only for receipts built with the no-arg constructor; the Parcel
     * constructor overwrites it with whatever was written, which may be null if setRemark(null)
     * was called before writing.
     */
    private String remark = "";
    private String cashVoucherSerialNo = "";
    private double cashVoucherAmount = 0.0;
    private double specialVoucherEvent;

    private MdlCustomerInfo customerInfo;
    /**
     * Starts as an empty list, so on a fresh receipt getListProduct().add(...) works without
     * calling setListProduct first.
     */
    private List<MdlCartProduct> listProduct = new ArrayList<>();
    private boolean isCheck;

    /**
     * Leaves numbers at 0, booleans false, customerInfo null and every string null except remark
     * and cashVoucherSerialNo, which keep their empty-string defaults.
     */
    public MdlCartReceipt() {
        //empty constructor
    }

    /**
     * Reads must mirror writeToParcel one for one. Example: if the two readDouble calls for
     * sst_percent and serviceCharges were swapped, each field would silently hold the other's
     * value; a read of the wrong type would shift and corrupt every later field.
     */
    protected MdlCartReceipt(Parcel in) {
        itemID = in.readInt();
        run_no = in.readInt();
        receiptID = in.readString();
        orderNo = in.readString();
        tableNo = in.readString();
        paymentType = in.readString();
        sst_percent = in.readDouble();
        serviceCharges = in.readDouble();
        exchangeItem = in.readInt();
        payment_cash_total = in.readFloat();
        inputNonCashTransaction = in.readString();
        gkashReceiptReferenceNo = in.readString();
        gkashTrxnNo = in.readString();
        status = in.readString();
        orderType = in.readString();
        deliveryFee = in.readDouble();
        closingNo = in.readInt();
        createdDate = in.readString();
        // A boolean travels as one byte; any nonzero byte reads back as true, and writeToParcel
        // only ever writes 1 or 0.
        isDiscountInAmount = in.readByte() != 0;
        amountDiscount = in.readFloat();
        amountPromotion = in.readFloat();
        remark = in.readString();
        cashVoucherSerialNo = in.readString();
        cashVoucherAmount = in.readDouble();
        specialVoucherEvent = in.readDouble();
        // The class loader of MdlCustomerInfo resolves the class name that writeParcelable stored
        // ahead of the customer's fields.
        customerInfo = in.readParcelable(MdlCustomerInfo.class.getClassLoader());
        // Builds a new ArrayList of new product objects through MdlCartProduct.CREATOR, so the
        // receiver never holds the sender's list or elements.
        listProduct = in.createTypedArrayList(MdlCartProduct.CREATOR);
        isCheck = in.readByte() != 0;
    }

    /**
     * Field order here is the wire format: the Parcel constructor reads in this exact sequence,
     * and any change must be made in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemID);
        dest.writeInt(run_no);
        dest.writeString(receiptID);
        dest.writeString(orderNo);
        dest.writeString(tableNo);
        dest.writeString(paymentType);
        dest.writeDouble(sst_percent);
        dest.writeDouble(serviceCharges);
        dest.writeInt(exchangeItem);
        dest.writeFloat(payment_cash_total);
        dest.writeString(inputNonCashTransaction);
        dest.writeString(gkashReceiptReferenceNo);
        dest.writeString(gkashTrxnNo);
        dest.writeString(status);
        dest.writeString(orderType);
        dest.writeDouble(deliveryFee);
        dest.writeInt(closingNo);
        dest.writeString(createdDate);
        // Stored as 1 for true and 0 for false, matching the readByte() != 0 test on the reading
        // side.
        dest.writeByte((byte) (isDiscountInAmount ? 1 : 0));
        dest.writeFloat(amountDiscount);
        dest.writeFloat(amountPromotion);
        dest.writeString(remark);
        dest.writeString(cashVoucherSerialNo);
        dest.writeDouble(cashVoucherAmount);
        dest.writeDouble(specialVoucherEvent);
        // writeParcelable stores the customer's class name before its fields, which is why the
        // reading side can rebuild it with only a class loader; flags are passed on to the
        // customer's own writeToParcel.
        dest.writeParcelable(customerInfo, flags);
        // writeTypedList writes a count and then each element without class names, so reading back
        // needs MdlCartProduct.CREATOR to be given explicitly.
        dest.writeTypedList(listProduct);
        // Written last, so it must stay the last read in the Parcel constructor.
        dest.writeByte((byte) (isCheck ? 1 : 0));
    }

    /**
     * Returns 0 because none of the flattened fields is a file descriptor or other special object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild receipts from a Parcel and to allocate
     * typed arrays of them.
     */
    public static final Creator<MdlCartReceipt> CREATOR = new Creator<MdlCartReceipt>() {
        @Override
        public MdlCartReceipt createFromParcel(Parcel in) {
            return new MdlCartReceipt(in);
        }

        @Override
        public MdlCartReceipt[] newArray(int size) {
            return new MdlCartReceipt[size];
        }
    };

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public int getRun_no() {
        return run_no;
    }

    public void setRun_no(int run_no) {
        this.run_no = run_no;
    }

    public String getReceiptID() {
        return receiptID;
    }

    public void setReceiptID(String receiptID) {
        this.receiptID = receiptID;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getTableNo() {
        return tableNo;
    }

    public void setTableNo(String tableNo) {
        this.tableNo = tableNo;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public double getSst_percent() {
        return sst_percent;
    }

    public void setSst_percent(double sst_percent) {
        this.sst_percent = sst_percent;
    }

    public double getServiceCharges() {
        return serviceCharges;
    }

    public void setServiceCharges(double serviceCharges) {
        this.serviceCharges = serviceCharges;
    }

    public int getExchangeItem() {
        return exchangeItem;
    }

    public void setExchangeItem(int exchangeItem) {
        this.exchangeItem = exchangeItem;
    }

    public float getPayment_cash_total() {
        return payment_cash_total;
    }

    public void setPayment_cash_total(float payment_cash_total) {
        this.payment_cash_total = payment_cash_total;
    }

    public String getInputNonCashTransaction() {
        return inputNonCashTransaction;
    }

    public void setInputNonCashTransaction(String inputNonCashTransaction) {
        this.inputNonCashTransaction = inputNonCashTransaction;
    }

    public String getGkashReceiptReferenceNo() {
        return gkashReceiptReferenceNo;
    }

    public void setGkashReceiptReferenceNo(String gkashReceiptReferenceNo) {
        this.gkashReceiptReferenceNo = gkashReceiptReferenceNo;
    }

    public String getGkashTrxnNo() {
        return gkashTrxnNo;
    }

    public void setGkashTrxnNo(String gkashTrxnNo) {
        this.gkashTrxnNo = gkashTrxnNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public int getClosingNo() {
        return closingNo;
    }

    public void setClosingNo(int closingNo) {
        this.closingNo = closingNo;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isDiscountInAmount() {
        return isDiscountInAmount;
    }

    public void setDiscountInAmount(boolean discountInAmount) {
        isDiscountInAmount = discountInAmount;
    }

    public float getAmountDiscount() {
        return amountDiscount;
    }

    public void setAmountDiscount(float amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public float getAmountPromotion() {
        return amountPromotion;
    }

    public void setAmountPromotion(float amountPromotion) {
        this.amountPromotion = amountPromotion;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCashVoucherSerialNo() {
        return cashVoucherSerialNo;
    }

    public void setCashVoucherSerialNo(String cashVoucherSerialNo) {
        this.cashVoucherSerialNo = cashVoucherSerialNo;
    }

    public double getCashVoucherAmount() {
        return cashVoucherAmount;
    }

    public void setCashVoucherAmount(double cashVoucherAmount) {
        this.cashVoucherAmount = cashVoucherAmount;
    }

    public double getSpecialVoucherEvent() {
        return specialVoucherEvent;
    }

    public void setSpecialVoucherEvent(double specialVoucherEvent) {
        this.specialVoucherEvent = specialVoucherEvent;
    }

    public MdlCustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    public void setCustomerInfo(MdlCustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
    }

    /**
     * Returns the stored list itself, so adding or removing items through it changes this receipt
     * and what writeToParcel will send.
     */
    public List<MdlCartProduct> getListProduct() {
        return listProduct;
    }

    /**
     * Keeps the caller's list by reference; later changes to that list show up in this receipt.
     */
    public void setListProduct(List<MdlCartProduct> listProduct) {
        this.listProduct = listProduct;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    /**
     * Prints the nested customer and product lines through their own toString, and null fields
     * appear as the text "null".
     */
    @Override
    public String toString() {
        return "MdlCartReceipt{" +
               "itemID=" + itemID +
               ", run_no=" + run_no +
               ", receiptID='" + receiptID + '\'' +
               ", orderNo='" + orderNo + '\'' +
               ", tableNo='" + tableNo + '\'' +
               ", paymentType='" + paymentType + '\'' +
               ", sst_percent=" + sst_percent +
               ", serviceCharges=" + serviceCharges +
               ", exchangeItem=" + exchangeItem +
               ", payment_cash_total=" + payment_cash_total +
               ", inputNonCashTransaction='" + inputNonCashTransaction + '\'' +
               ", gkashReceiptReferenceNo='" + gkashReceiptReferenceNo + '\'' +
               ", gkashTrxnNo='" + gkashTrxnNo + '\'' +
               ", status='" + status + '\'' +
               ", orderType='" + orderType + '\'' +
               ", deliveryFee=" + deliveryFee +
               ", closingNo=" + closingNo +
               ", createdDate='" + createdDate + '\'' +
               ", isDiscountInAmount=" + isDiscountInAmount +
               ", amountDiscount=" + amountDiscount +
               ", amountPromotion=" + amountPromotion +
               ", remark='" + remark + '\'' +
               ", cashVoucherSerialNo='" + cashVoucherSerialNo + '\'' +
               ", cashVoucherAmount=" + cashVoucherAmount +
               ", specialVoucherEvent=" + specialVoucherEvent +
               ", customerInfo=" + customerInfo +
               ", listProduct=" + listProduct +
               ", isCheck=" + isCheck +
               '}';
    }
}
