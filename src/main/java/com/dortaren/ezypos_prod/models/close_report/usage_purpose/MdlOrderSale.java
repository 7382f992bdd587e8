/*
 * Holds one sales row: a grouping date string, a transaction count, a total, and an average, and
 * moves it across a Parcel. The fields are written and read in that order as a string, an int and
 * two floats.
 */
package com.dortaren.ezypos_prod.models.close_report.usage_purpose;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlOrderSale implements Parcelable {
    private String groupDt;
    private int totalTrans;
    private float total;
    /**
     * Only stored: nothing here derives it from total and totalTrans. With total 90 and totalTrans
     * 3 it reads 30 only if the caller set 30.
     */
    private float avgSales;

    /**
     * Leaves groupDt null and every number 0 until the setters run.
     */
    public MdlOrderSale() {
    }

    /**
     * total and avgSales are both floats, so reading them in the wrong order would swap their
     * values without any error.
     */
    protected MdlOrderSale(Parcel in) {
        groupDt = in.readString();
        totalTrans = in.readInt();
        total = in.readFloat();
        avgSales = in.readFloat();
    }

    public static final Creator<MdlOrderSale> CREATOR = new Creator<MdlOrderSale>() {
        @Override
        public MdlOrderSale createFromParcel(Parcel in) {
            return new MdlOrderSale(in);
        }

        @Override
        public MdlOrderSale[] newArray(int size) {
            return new MdlOrderSale[size];
        }
    };

    public String getGroupDt() {
        return groupDt;
    }

    public void setGroupDt(String groupDt) {
        this.groupDt = groupDt;
    }

    public int getTotalTrans() {
        return totalTrans;
    }

    public void setTotalTrans(int totalTrans) {
        this.totalTrans = totalTrans;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public float getAvgSales() {
        return avgSales;
    }

    public void setAvgSales(float avgSales) {
        this.avgSales = avgSales;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(groupDt);
        parcel.writeInt(totalTrans);
        parcel.writeFloat(total);
        parcel.writeFloat(avgSales);
    }

    /**
     * groupDt is printed in quotes, and a null value prints as 'null'.
     */
    @Override
    public String toString() {
        return "MdlOrderSale{" +
                "groupDt='" + groupDt + '\'' +
                ", totalTrans=" + totalTrans +
                ", total=" + total +
                ", avgSales=" + avgSales +
                '}';
    }
}
