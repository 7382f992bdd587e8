/*
 * Carries two byte arrays, the whole ATR and its historical bytes, across an Android Parcel. Each
 * array is written as an int length followed by one writeByte per element. CREATOR reads them back
 * in the same order, atr first and then histBytes.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

public class ATR implements Parcelable {
    
    private byte[] atr;
    
    private byte[] histBytes;
    
    public byte[] getAtr() {
        return atr;
    }
    
    public void setAtr(byte[] atr) {
        this.atr = atr;
    }
    
    public byte[] getHistBytes() {
        return histBytes;
    }
    
    public void setHistBytes(byte[] histBytes) {
        this.histBytes = histBytes;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        writeByteArray(dest, atr);
        writeByteArray(dest, histBytes);
        
    }
    
    /**
     * Both fields must be non-null when writing, because data.length is read without a check. An
     * empty array writes only the length 0.
     */
    private void writeByteArray(Parcel dest, byte[] data) {
        dest.writeInt(data.length);
        
        for (byte datum : data) {
            dest.writeByte(datum);
        }
        
    }
    
    private static byte[] readByteArray(Parcel p) {
        int length = p.readInt();
        // allocate makes a buffer of exactly length bytes, so array() returns a completely filled
        // array. A negative length read from a misaligned parcel makes allocate throw.
        ByteBuffer buff = ByteBuffer.allocate(length);
        
        for (int i = 0; i < length; i++) {
            buff.put(p.readByte());
        }
        
        return buff.array();
    }
    
    public static final Creator<ATR> CREATOR = new Creator<ATR>() {
        @Override
        public ATR createFromParcel(Parcel source) {
            ATR atr = new ATR();
            atr.setAtr(readByteArray(source));
            atr.setHistBytes(readByteArray(source));
            
            return atr;
        }
        
        @Override
        public ATR[] newArray(int size) {
            return new ATR[size];
        }
    };
}
