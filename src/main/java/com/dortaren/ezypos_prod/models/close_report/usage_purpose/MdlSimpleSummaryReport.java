/*
 * Holds one summary row of a grouping date string, a transaction count, and a total, and moves it
 * across a Parcel. MdlDataCloseReport keeps its refund rows as a list of these, written through
 * writeToParcel and rebuilt through CREATOR. The three fields are written and read in one fixed
 * order.
 */
package com.dortaren.ezypos_prod.models.close_report.usage_purpose;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlSimpleSummaryReport implements Parcelable {
    private String groupDt;
    private int totalTrans;
    private float total;

    /**
     * Every field is set at construction; there is no empty constructor.
     */
    public MdlSimpleSummaryReport(String groupDt, int totalTrans, float total) {
        this.groupDt = groupDt;
        this.totalTrans = totalTrans;
        this.total = total;
    }

    /**
     * Reads the string, then the int, then the float, the same order writeToParcel uses.
     */
    protected MdlSimpleSummaryReport(Parcel in) {
        groupDt = in.readString();
        totalTrans = in.readInt();
        total = in.readFloat();
    }

    public static final Creator<MdlSimpleSummaryReport> CREATOR = new Creator<MdlSimpleSummaryReport>() {
        @Override
        public MdlSimpleSummaryReport createFromParcel(Parcel in) {
            return new MdlSimpleSummaryReport(in);
        }

        @Override
        public MdlSimpleSummaryReport[] newArray(int size) {
            return new MdlSimpleSummaryReport[size];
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null groupDt is written as a null string and comes back as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(groupDt);
        parcel.writeInt(totalTrans);
        parcel.writeFloat(total);
    }
}
