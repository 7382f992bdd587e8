/*
 * Sends a list of byte arrays through a Parcel without writing a count first. Each array is
 * written as its length and then its bytes. CREATOR keeps reading length-prefixed arrays for as
 * long as the parcel still has data.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ByteArray implements Parcelable {
    
    private List<byte[]> byteArray;
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // byteArray must be non-null and have no null entries, because the loop and array.length
        // are not checked. An empty list writes nothing.
        for (byte[] array : byteArray) {
            parcel.writeInt(array.length);
            
            for (byte b : array) {
                parcel.writeByte(b);
            }
            
        }
        
    }
    
    public ByteArray(
        List<byte[]> byteArray) {
        this.byteArray = byteArray;
    }
    
    public List<byte[]> getByteArray() {
        return byteArray;
    }
    
    public void setByteArray(List<byte[]> byteArray) {
        this.byteArray = byteArray;
    }
    
    public static final Parcelable.Creator<ByteArray> CREATOR
        = new Parcelable.Creator<ByteArray>() {
        @Override
        public ByteArray createFromParcel(Parcel parcel) {
            List<byte[]> list = new ArrayList<byte[]>();
            
            // Reading stops only when dataAvail reaches zero, so this object must be the last
            // thing in the parcel. Otherwise data written after it is read as more arrays.
            while (parcel.dataAvail() > 0) {
                int length = parcel.readInt();
                ByteBuffer buff = ByteBuffer.allocate(length);
                
                for (int i = 0; i < length; i++) {
                    buff.put(parcel.readByte());
                }
                
                list.add(buff.array());
            }
            
            return new ByteArray(list);
        }
        
        @Override
        public ByteArray[] newArray(int size) {
            return new ByteArray[size];
        }
    };
}
