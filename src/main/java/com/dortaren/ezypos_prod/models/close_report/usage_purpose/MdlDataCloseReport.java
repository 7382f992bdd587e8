/*
 * Carries the figures of one closing across an Android Parcel: closing number, report date string,
 * five float amounts, and two nested lists. The payment-type list holds MdlOrderPaymentType
 * entries, each with its own sales rows, and the refund list holds MdlSimpleSummaryReport rows.
 * writeToParcel and the Parcel constructor must keep one field order, because the data carries no
 * field names.
 */
package com.dortaren.ezypos_prod.models.close_report.usage_purpose;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MdlDataCloseReport implements Parcelable {
    private int closingNo;
    private String reportDt;
    private float totalSale;
    private float cashSales;
    private float cashInDrawer;
    private float floatIn;
    private float floatOut;
    private List<MdlOrderPaymentType> orderPaymentType;
    private List<MdlSimpleSummaryReport> refund;

    /**
     * Sets only the closing number and two empty lists; reportDt stays null and every amount stays
     * 0f until the setters fill them.
     */
    public MdlDataCloseReport(int closingNo){
        this.closingNo = closingNo;
        orderPaymentType = new ArrayList<>();
        refund = new ArrayList<>();
    }

    /**
     * Reads an int, a string, five floats, then two typed lists, in exactly the order
     * writeToParcel writes them. The five floats are all the same type, so moving one line, for
     * example reading floatOut before floatIn, would not fail but would swap the two values.
     */
    protected MdlDataCloseReport(Parcel in) {
        closingNo = in.readInt();
        reportDt = in.readString();
        totalSale = in.readFloat();
        cashSales = in.readFloat();
        cashInDrawer = in.readFloat();
        floatIn = in.readFloat();
        floatOut = in.readFloat();
        // Each list is rebuilt through the CREATOR of its element type, which must match the type
        // whose writeToParcel wrote it.
        orderPaymentType = in.createTypedArrayList(MdlOrderPaymentType.CREATOR);
        refund = in.createTypedArrayList(MdlSimpleSummaryReport.CREATOR);
    }

    public static final Creator<MdlDataCloseReport> CREATOR = new Creator<MdlDataCloseReport>() {
        @Override
        public MdlDataCloseReport createFromParcel(Parcel in) {
            return new MdlDataCloseReport(in);
        }

        @Override
        public MdlDataCloseReport[] newArray(int size) {
            return new MdlDataCloseReport[size];
        }
    };

    /**
     * Any field added to the class must be written here and read at the same position in the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(closingNo);
        dest.writeString(reportDt);
        dest.writeFloat(totalSale);
        dest.writeFloat(cashSales);
        dest.writeFloat(cashInDrawer);
        dest.writeFloat(floatIn);
        dest.writeFloat(floatOut);
        dest.writeTypedList(orderPaymentType);
        dest.writeTypedList(refund);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getClosingNo() {
        return closingNo;
    }

    public void setClosingNo(int closingNo) {
        this.closingNo = closingNo;
    }

    public String getReportDt() {
        return reportDt;
    }

    public void setReportDt(String reportDt) {
        this.reportDt = reportDt;
    }

    public float getCashSales() {
        return cashSales;
    }

    public void setCashSales(float cashSales) {
        this.cashSales = cashSales;
    }

    public float getCashInDrawer() {
        return cashInDrawer;
    }

    public void setCashInDrawer(float cashInDrawer) {
        this.cashInDrawer = cashInDrawer;
    }

    public float getFloatIn() {
        return floatIn;
    }

    public void setFloatIn(float floatIn) {
        this.floatIn = floatIn;
    }

    public float getFloatOut() {
        return floatOut;
    }

    public void setFloatOut(float floatOut) {
        this.floatOut = floatOut;
    }

    public List<MdlOrderPaymentType> getOrderPaymentType() {
        return orderPaymentType;
    }

    public void setOrderPaymentType(List<MdlOrderPaymentType> orderPaymentType) {
        this.orderPaymentType = orderPaymentType;
    }

    public List<MdlSimpleSummaryReport> getRefund() {
        return refund;
    }

    public void setRefund(List<MdlSimpleSummaryReport> refund) {
        this.refund = refund;
    }

    public float getTotalSale() {
        return totalSale;
    }

    public void setTotalSale(float totalSale) {
        this.totalSale = totalSale;
    }
}
