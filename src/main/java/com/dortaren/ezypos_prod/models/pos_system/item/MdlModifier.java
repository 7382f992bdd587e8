/*
 * Carries one modifier group of an item between components as an Android Parcel: its id and name,
 * the fewest and most options that may be picked, a remark, and its options as MdlSubModifier
 * objects. Only the constructor sets id and name. The limits, remark, message and options are set
 * afterwards through setters.
 */
package com.dortaren.ezypos_prod.models.pos_system.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A modifier group of a product (e.g. size) with its selection limits and its options.
 */
public class MdlModifier implements Parcelable {

    private int id;
    private String name;
    /**
     * Stored as given; nothing here checks that minSelect is no greater than maxSelect, or that
     * either is non-negative.
     */
    private int minSelect;
    private int maxSelect;
    private String remark;
    // Validation message shown under the group while picking options; empty when valid.
    private String message = "";
    /**
     * Starts as an empty list, so a group built by the constructor can take options at once.
     * setListSubModifier stores the list it is given rather than a copy of it.
     */
    private List<MdlSubModifier> listSubModifier = new ArrayList<>();

    public MdlModifier(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one method without
     * the other shifts every later value. message is not in the parcel, so a rebuilt group starts
     * again with its initial empty message.
     */
    protected MdlModifier(Parcel in) {
        id = in.readInt();
        name = in.readString();
        minSelect = in.readInt();
        maxSelect = in.readInt();
        remark = in.readString();
        // A list that was written as null comes back as null here, replacing the empty list set by
        // the field initializer.
        listSubModifier = in.createTypedArrayList(MdlSubModifier.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(minSelect);
        dest.writeInt(maxSelect);
        dest.writeString(remark);
        dest.writeTypedList(listSubModifier);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MdlModifier> CREATOR = new Creator<MdlModifier>() {
        @Override
        public MdlModifier createFromParcel(Parcel in) {
            return new MdlModifier(in);
        }

        @Override
        public MdlModifier[] newArray(int size) {
            return new MdlModifier[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMinSelect() {
        return minSelect;
    }

    public void setMinSelect(int minSelect) {
        this.minSelect = minSelect;
    }

    public int getMaxSelect() {
        return maxSelect;
    }

    public void setMaxSelect(int maxSelect) {
        this.maxSelect = maxSelect;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<MdlSubModifier> getListSubModifier() {
        return listSubModifier;
    }

    public void setListSubModifier(List<MdlSubModifier> listSubModifier) {
        this.listSubModifier = listSubModifier;
    }

    @Override
    public String toString() {
        return "MdlModifier{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", minSelect=" + minSelect +
                ", maxSelect=" + maxSelect +
                ", remark='" + remark + '\'' +
                ", listSubModifier=" + listSubModifier +
                '}';
    }
}
