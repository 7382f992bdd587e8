/*
 * Holds one option of a modifier group and moves between components as a Parcel: its own id, the
 * id of its group, a name, an extra price and a chosen flag. id and groupId are fixed by the
 * constructor, while name, price and selection change through setters.
 */
package com.dortaren.ezypos_prod.models.pos_system.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of a modifier group, with its extra price and whether it is chosen.
 */
public class MdlSubModifier implements Parcelable {

    private int id;
    /**
     * Links the option back to its MdlModifier by id. Nothing here ties it to the group list the
     * option is actually placed in.
     */
    private int groupId;
    private String name;
    private double price;
    private boolean selected;

    public MdlSubModifier(int id, int groupId) {
        this.id = id;
        this.groupId = groupId;
    }

    /**
     * Reads the five values in writeToParcel's order; a change to one method must be mirrored in
     * the other.
     */
    protected MdlSubModifier(Parcel in) {
        id = in.readInt();
        groupId = in.readInt();
        name = in.readString();
        price = in.readDouble();
        // The flag travels as one byte: writeToParcel writes 1 for true and 0 for false, and any
        // non-zero byte reads back as true.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(groupId);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MdlSubModifier> CREATOR = new Creator<MdlSubModifier>() {
        @Override
        public MdlSubModifier createFromParcel(Parcel in) {
            return new MdlSubModifier(in);
        }

        @Override
        public MdlSubModifier[] newArray(int size) {
            return new MdlSubModifier[size];
        }
    };

    public int getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "MdlSubModifier{" +
                "id=" + id +
                ", groupId=" + groupId +
                ", name='" + name + '\'' +
                ", price=" + price +
                ", selected=" + selected +
                '}';
    }
}
