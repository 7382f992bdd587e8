/*
 * Holds card data so it can pass through AIDL as a Parcelable: a status code plus eight strings,
 * including the card number, expiry date, service code and three extended encrypted tracks.
 * writeToParcel writes the int first and then the strings in declaration order. CREATOR reads them
 * back in exactly that order through the setters.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class was written to use aidl
 */
public class CardInfo implements Parcelable {
    
    /**
     * Written first and read first. It stays 0 in an instance built without a call to
     * setStatusCode.
     */
    private int statusCode;
    private String cardNumber;
    private String expiryDate;
    private String serviceCode;
    private String encTrack1Ex;
    private String encTrack2Ex;
    private String encTrack3Ex;
    private String randomNum;
    private String batchFlowNum;
    
    public int getStatusCode() {
        return statusCode;
    }
    
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    public String getCardNumber() {
        return cardNumber;
    }
    
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
    
    public String getExpiryDate() {
        return expiryDate;
    }
    
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
    
    public String getServiceCode() {
        return serviceCode;
    }
    
    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }
    
    public String getEncTrack1Ex() {
        return encTrack1Ex;
    }
    
    public void setEncTrack1Ex(String encTrack1Ex) {
        this.encTrack1Ex = encTrack1Ex;
    }
    
    public String getEncTrack2Ex() {
        return encTrack2Ex;
    }
    
    public void setEncTrack2Ex(String encTrack2Ex) {
        this.encTrack2Ex = encTrack2Ex;
    }
    
    public String getEncTrack3Ex() {
        return encTrack3Ex;
    }
    
    public void setEncTrack3Ex(String encTrack3Ex) {
        this.encTrack3Ex = encTrack3Ex;
    }
    
    public String getRandomNum() {
        return randomNum;
    }
    
    public void setRandomNum(String randomNum) {
        this.randomNum = randomNum;
    }
    
    public String getBatchFlowNum() {
        return batchFlowNum;
    }
    
    public void setBatchFlowNum(String batchFlowNum) {
        this.batchFlowNum = batchFlowNum;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * The order of fields here is the wire format. Adding, removing or moving a field needs the
     * same change in createFromParcel, or every later field is read into the wrong slot. For
     * example, swapping cardNumber and expiryDate on one side only would put the expiry in
     * cardNumber.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        // Parcel.writeString accepts null and readString returns it as null, so unset string
        // fields survive the round trip.
        dest.writeString(cardNumber);
        dest.writeString(expiryDate);
        dest.writeString(serviceCode);
        dest.writeString(encTrack1Ex);
        dest.writeString(encTrack2Ex);
        dest.writeString(encTrack3Ex);
        dest.writeString(randomNum);
        dest.writeString(batchFlowNum);
    }
    
    public static final Creator<CardInfo> CREATOR =
        new Creator<CardInfo>() {
            @Override
            public CardInfo createFromParcel(Parcel source) {
                // Uses the implicit no-argument constructor and fills each field through its
                // setter.
                CardInfo data = new CardInfo();
                data.setStatusCode(source.readInt());
                data.setCardNumber(source.readString());
                data.setExpiryDate(source.readString());
                data.setServiceCode(source.readString());
                data.setEncTrack1Ex(source.readString());
                data.setEncTrack2Ex(source.readString());
                data.setEncTrack3Ex(source.readString());
                data.setRandomNum(source.readString());
                data.setBatchFlowNum(source.readString());
                
                return data;
            }
            
            @Override
            public CardInfo[] newArray(int size) {
                return new CardInfo[size];
            }
        };
}
