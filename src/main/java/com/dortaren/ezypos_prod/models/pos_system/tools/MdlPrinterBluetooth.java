/*
 * Describes a Bluetooth printer as a record id, an address, a name and a paper width in
 * millimetres, and passes all four through a Parcel. A new instance starts with record id 0 and a
 * width of 58 until the setters change them.
 */
package com.dortaren.ezypos_prod.models.pos_system.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlPrinterBluetooth implements Parcelable {
    /**
     * Left at 0 by the public constructor; only setItemID or a Parcel gives it another value.
     */
    private int itemID;
    private String address;
    private String name;
    private int sizeWidthMm;

    public MdlPrinterBluetooth(String address, String name) {
        this.address = address;
        this.name = name;
        // Every printer built with this constructor starts at 58 mm wide, whatever the device is.
        sizeWidthMm = 58;
    }

    /**
     * Reads itemID, address, name and width in exactly the order writeToParcel writes them; the
     * two methods must be changed together, or the fields shift.
     */
    protected MdlPrinterBluetooth(Parcel in) {
        itemID = in.readInt();
        address = in.readString();
        name = in.readString();
        sizeWidthMm = in.readInt();
    }

    public static final Creator<MdlPrinterBluetooth> CREATOR = new Creator<MdlPrinterBluetooth>() {
        @Override
        public MdlPrinterBluetooth createFromParcel(Parcel in) {
            return new MdlPrinterBluetooth(in);
        }

        @Override
        public MdlPrinterBluetooth[] newArray(int size) {
            return new MdlPrinterBluetooth[size];
        }
    };

    /**
     * Write order is the contract that the Parcel constructor reads back field by field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemID);
        dest.writeString(address);
        dest.writeString(name);
        dest.writeInt(sizeWidthMm);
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSizeWidthMm() {
        return sizeWidthMm;
    }

    public void setSizeWidthMm(int sizeWidthMm) {
        this.sizeWidthMm = sizeWidthMm;
    }

    @Override
    public String toString() {
        return "MdlPrinterBluetooth{" +
                "itemID=" + itemID +
                ", address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", sizeWidthMm=" + sizeWidthMm +
                '}';
    }
}
