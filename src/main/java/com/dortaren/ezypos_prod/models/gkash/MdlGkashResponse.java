/*
 * Holds the fields of a Gkash payment result: identifiers, status, authorisation and trace values,
 * amount, currency, date, messages and payment method. It has no constructor and is not
 * Parcelable, so any field that was never set keeps the Java default, null or 0. Most String
 * setters store the value and then replace a null with "", so their getters return non-null once
 * the setter has run. setTransferDate instead substitutes the current time. setTransferAmount and
 * setReceiptReferenceNo keep null as given.
 */
package com.dortaren.ezypos_prod.models.gkash;

import com.dortaren.ezypos_prod.helper.Constants;

import java.util.Date;

public class MdlGkashResponse {
    /**
     * paymentId and paymentMethod are ints and default to 0 when never set.
     */
    private int paymentId;
    private String mid;
    private String tid;
    private String status;
    private String authIDResponse;
    private String transferAmount;
    private String transferCurrency;
    private String transferDate;
    private String pORemID;
    private String traceNo;
    private String responseOrderNumber;
    private String applicationId;
    private String message;
    private String cartId;
    private int paymentMethod;
    private String paymentType;
    private String description;
    private String receiptReferenceNo;

    public int getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    public String getMid() {
        return mid;
    }

    /**
     * Assigns first, then overwrites with "" when the argument is null. For example, setMid(null)
     * makes getMid() return "", while an empty string passes through as "". The other guarded
     * setters follow the same pattern.
     */
    public void setMid(String mid) {
        this.mid = mid;

        if (mid ==null){
            this.mid = "";
        }
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;

        if (tid ==null){
            this.tid = "";
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;

        if (status == null) {
            this.status = "";
        }
    }

    public String getAuthIDResponse() {
        return authIDResponse;
    }

    public void setAuthIDResponse(String authIDResponse) {
        this.authIDResponse = authIDResponse;

        if (authIDResponse == null) {
            this.authIDResponse = "";
        }
    }

    public String getTransferAmount() {
        return transferAmount;
    }

    /**
     * There is no null guard here. The amount stays as text and is neither parsed nor validated.
     */
    public void setTransferAmount(String transferAmount) {
        this.transferAmount = transferAmount;
    }

    public String getTransferCurrency() {
        return transferCurrency;
    }

    public void setTransferCurrency(String transferCurrency) {
        this.transferCurrency = transferCurrency;

        if (transferCurrency == null){
           this.transferCurrency = "";
        }
    }

    public String getTransferDate() {
        return transferDate;
    }

    /**
     * Only null triggers the fallback. setTransferDate("") keeps the empty string.
     */
    public void setTransferDate(String transferDate) {
        this.transferDate = transferDate;

        // Falls back to the current time when no date is given
        if (transferDate ==  null){
            // This is the device clock at the moment the setter runs, not the time the payment
            // happened.
            Date dt = new Date();
            // The stored text follows the Constants formatter's pattern, not the format the
            // service sent.
            this.transferDate = Constants.DATE_FORMAT_DATE_UNTIL_SECOND_SS.format(dt);
        }
    }

    public String getpORemID() {
        return pORemID;
    }

    public void setpORemID(String pORemID) {
        this.pORemID = pORemID;

        if (pORemID ==  null){
            this.pORemID = "";
        }
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;

        if (traceNo ==  null){
            this.traceNo = "";
        }
    }

    public String getResponseOrderNumber() {
        return responseOrderNumber;
    }

    public void setResponseOrderNumber(String responseOrderNumber) {
        this.responseOrderNumber = responseOrderNumber;

        if (responseOrderNumber ==  null) {
            this.responseOrderNumber = "";
        }
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;

        if (applicationId ==  null) {
            this.applicationId = "";
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;

        if (message ==  null) {
            this.message = "";
        }
    }

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;

        if (cartId ==  null) {
            this.cartId = "";
        }
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * This is stored without checking it against any known set of methods.
     */
    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;

        if (paymentType ==  null) {
            this.paymentType = "";
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;

        if (description ==  null) {
            this.description = "";
        }
    }

    public String getReceiptReferenceNo() {
        return receiptReferenceNo;
    }

    /**
     * There is no null guard here, so the getter can return null even after the setter has run.
     */
    public void setReceiptReferenceNo(String receiptReferenceNo) {
        this.receiptReferenceNo = receiptReferenceNo;
    }

    /**
     * Quotes every String field. Fields that were never set print as null, and the int fields
     * print as numbers.
     */
    @Override
    public String
    toString() {
        return "MdlGkashResponse{" +
                "paymentId=" + paymentId +
                ", mid='" + mid + '\'' +
                ", tid='" + tid + '\'' +
                ", status='" + status + '\'' +
                ", authIDResponse='" + authIDResponse + '\'' +
                ", transferAmount='" + transferAmount + '\'' +
                ", transferCurrency='" + transferCurrency + '\'' +
                ", transferDate='" + transferDate + '\'' +
                ", pORemID='" + pORemID + '\'' +
                ", traceNo='" + traceNo + '\'' +
                ", responseOrderNumber='" + responseOrderNumber + '\'' +
                ", applicationId='" + applicationId + '\'' +
                ", message='" + message + '\'' +
                ", cartId='" + cartId + '\'' +
                ", paymentMethod=" + paymentMethod +
                ", paymentType='" + paymentType + '\'' +
                ", description='" + description + '\'' +
                ", receiptReferenceNo='" + receiptReferenceNo + '\'' +
                '}';
    }
}
