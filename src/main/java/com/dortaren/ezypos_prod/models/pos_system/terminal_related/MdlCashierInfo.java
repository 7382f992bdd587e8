/*
 * Carries a cashier's working details: cashier, terminal and device ids, merchant and outlet
 * identity and contacts, a run number, a double named sst_instance, and five header and five
 * footer receipt lines. It implements Android Parcelable so it can move between components:
 * writeToParcel flattens the fields in one fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. Apart from setBusinessRegisterId, which
 * turns null into an empty string, every setter stores its value as given.
 */
package com.dortaren.ezypos_prod.models.pos_system.terminal_related;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlCashierInfo implements Parcelable {

    private String id;
    private String nameCashier;
    private String terminal;
    /**
     * Parcelled as a double between terminal and merchantId, so changing its type means changing
     * both writeDouble and readDouble in step.
     */
    private double sst_instance;
    private String merchantId;
    private String merchantName;
    private String businessRegisterId;
    private String outletId;
    private String outletName;
    private String outletAddress;
    private String outletTel;
    private String outletFax;
    /**
     * Parcelled with writeInt and readInt after outletFax; it stays 0 when the no-arg constructor
     * is used and setRunNo is never called.
     */
    private int runNo;
    /**
     * Receipt lines are five separate fields, not an array, and each is parcelled on its own,
     * headers 1 to 5 then footers 1 to 5, so adding a sixth line means touching the fields, both
     * parcel methods and toString.
     */
    private String headerReceipt1, headerReceipt2, headerReceipt3, headerReceipt4, headerReceipt5;
    private String footerReceipt1, footerReceipt2, footerReceipt3, footerReceipt4, footerReceipt5;
    private String deviceId;

    /**
     * Leaves every String null and both numbers at 0 for the setters to fill; businessRegisterId
     * stays null here until setBusinessRegisterId runs, so the empty-string replacement only
     * applies after that call.
     */
    public MdlCashierInfo() {
    }

    /**
     * Parcel holds no field names, so reads must follow writeToParcel exactly; swapping, say, the
     * reads of terminal and sst_instance would misread every value after them. A String written as
     * null reads back as null.
     */
    protected MdlCashierInfo(Parcel in) {
        id = in.readString();
        nameCashier = in.readString();
        terminal = in.readString();
        sst_instance = in.readDouble();
        merchantId = in.readString();
        merchantName = in.readString();
        businessRegisterId = in.readString();
        outletId = in.readString();
        outletName = in.readString();
        outletAddress = in.readString();
        outletTel = in.readString();
        outletFax = in.readString();
        runNo = in.readInt();
        headerReceipt1 = in.readString();
        headerReceipt2 = in.readString();
        headerReceipt3 = in.readString();
        headerReceipt4 = in.readString();
        headerReceipt5 = in.readString();
        footerReceipt1 = in.readString();
        footerReceipt2 = in.readString();
        footerReceipt3 = in.readString();
        footerReceipt4 = in.readString();
        footerReceipt5 = in.readString();
        deviceId = in.readString();
    }

    /**
     * This order is the contract with the Parcel constructor: 22 strings in total, with a double
     * after terminal and an int after outletFax.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(nameCashier);
        dest.writeString(terminal);
        dest.writeDouble(sst_instance);
        dest.writeString(merchantId);
        dest.writeString(merchantName);
        dest.writeString(businessRegisterId);
        dest.writeString(outletId);
        dest.writeString(outletName);
        dest.writeString(outletAddress);
        dest.writeString(outletTel);
        dest.writeString(outletFax);
        dest.writeInt(runNo);
        dest.writeString(headerReceipt1);
        dest.writeString(headerReceipt2);
        dest.writeString(headerReceipt3);
        dest.writeString(headerReceipt4);
        dest.writeString(headerReceipt5);
        dest.writeString(footerReceipt1);
        dest.writeString(footerReceipt2);
        dest.writeString(footerReceipt3);
        dest.writeString(footerReceipt4);
        dest.writeString(footerReceipt5);
        dest.writeString(deviceId);
    }

    /**
     * Returns 0 because none of the parcelled fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static CREATOR to rebuild instances; createFromParcel delegates to
     * the Parcel constructor, and newArray returns an array of the requested size whose slots are
     * null.
     */
    public static final Creator<MdlCashierInfo> CREATOR = new Creator<MdlCashierInfo>() {
        @Override
        public MdlCashierInfo createFromParcel(Parcel in) {
            return new MdlCashierInfo(in);
        }

        @Override
        public MdlCashierInfo[] newArray(int size) {
            return new MdlCashierInfo[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNameCashier() {
        return nameCashier;
    }

    public void setNameCashier(String nameCashier) {
        this.nameCashier = nameCashier;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public double getSst_instance() {
        return sst_instance;
    }

    public void setSst_instance(double sst_instance) {
        this.sst_instance = sst_instance;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getBusinessRegisterId() {
        return businessRegisterId;
    }

    /**
     * Null becomes an empty string, so after this call getBusinessRegisterId never returns null;
     * any other value, blank included, is kept as is. For example, setBusinessRegisterId(null)
     * followed by getBusinessRegisterId() returns "".
     */
    public void setBusinessRegisterId(String businessRegisterId) {

        if(businessRegisterId == null) {
            this.businessRegisterId = "";
        }
        else {
            this.businessRegisterId = businessRegisterId;
        }
    }

    public String getOutletId() {
        return outletId;
    }

    public void setOutletId(String outletId) {
        this.outletId = outletId;
    }

    public String getOutletName() {
        return outletName;
    }

    public void setOutletName(String outletName) {
        this.outletName = outletName;
    }

    public String getOutletAddress() {
        return outletAddress;
    }

    public void setOutletAddress(String outletAddress) {
        this.outletAddress = outletAddress;
    }

    public String getOutletTel() {
        return outletTel;
    }

    public void setOutletTel(String outletTel) {
        this.outletTel = outletTel;
    }

    public String getOutletFax() {
        return outletFax;
    }

    public void setOutletFax(String outletFax) {
        this.outletFax = outletFax;
    }

    public int getRunNo() {
        return runNo;
    }

    public void setRunNo(int runNo) {
        this.runNo = runNo;
    }

    public String getHeaderReceipt1() {
        return headerReceipt1;
    }

    public void setHeaderReceipt1(String headerReceipt1) {
        this.headerReceipt1 = headerReceipt1;
    }

    public String getHeaderReceipt2() {
        return headerReceipt2;
    }

    public void setHeaderReceipt2(String headerReceipt2) {
        this.headerReceipt2 = headerReceipt2;
    }

    public String getHeaderReceipt3() {
        return headerReceipt3;
    }

    public void setHeaderReceipt3(String headerReceipt3) {
        this.headerReceipt3 = headerReceipt3;
    }

    public String getHeaderReceipt4() {
        return headerReceipt4;
    }

    public void setHeaderReceipt4(String headerReceipt4) {
        this.headerReceipt4 = headerReceipt4;
    }

    public String getHeaderReceipt5() {
        return headerReceipt5;
    }

    public void setHeaderReceipt5(String headerReceipt5) {
        this.headerReceipt5 = headerReceipt5;
    }

    public String getFooterReceipt1() {
        return footerReceipt1;
    }

    public void setFooterReceipt1(String footerReceipt1) {
        this.footerReceipt1 = footerReceipt1;
    }

    public String getFooterReceipt2() {
        return footerReceipt2;
    }

    public void setFooterReceipt2(String footerReceipt2) {
        this.footerReceipt2 = footerReceipt2;
    }

    public String getFooterReceipt3() {
        return footerReceipt3;
    }

    public void setFooterReceipt3(String footerReceipt3) {
        this.footerReceipt3 = footerReceipt3;
    }

    public String getFooterReceipt4() {
        return footerReceipt4;
    }

    public void setFooterReceipt4(String footerReceipt4) {
        this.footerReceipt4 = footerReceipt4;
    }

    public String getFooterReceipt5() {
        return footerReceipt5;
    }

    public void setFooterReceipt5(String footerReceipt5) {
        this.footerReceipt5 = footerReceipt5;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Lists every field in the same order as the parcel and wraps each String in quotes, so a null
     * field shows as 'null' in quotes.
     */
    @Override
    public String toString() {
        return "MdlCashierInfo{" +
                "id='" + id + '\'' +
                ", nameCashier='" + nameCashier + '\'' +
                ", terminal='" + terminal + '\'' +
                ", sst_instance=" + sst_instance +
                ", merchantId='" + merchantId + '\'' +
                ", merchantName='" + merchantName + '\'' +
                ", businessRegisterId='" + businessRegisterId + '\'' +
                ", outletId='" + outletId + '\'' +
                ", outletName='" + outletName + '\'' +
                ", outletAddress='" + outletAddress + '\'' +
                ", outletTel='" + outletTel + '\'' +
                ", outletFax='" + outletFax + '\'' +
                ", runNo=" + runNo +
                ", headerReceipt1='" + headerReceipt1 + '\'' +
                ", headerReceipt2='" + headerReceipt2 + '\'' +
                ", headerReceipt3='" + headerReceipt3 + '\'' +
                ", headerReceipt4='" + headerReceipt4 + '\'' +
                ", headerReceipt5='" + headerReceipt5 + '\'' +
                ", footerReceipt1='" + footerReceipt1 + '\'' +
                ", footerReceipt2='" + footerReceipt2 + '\'' +
                ", footerReceipt3='" + footerReceipt3 + '\'' +
                ", footerReceipt4='" + footerReceipt4 + '\'' +
                ", footerReceipt5='" + footerReceipt5 + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
