/*
 * Carries download metadata for one data category: the category string, created and modified times
 * parsed into Date objects, and a download time kept as raw text. The date setters take strings
 * and parse them with the shared Constants format, so callers pass text in and read Date objects
 * back. Parceling writes and reads only dataCategory, so the three time fields come back null
 * after a trip through a Parcel.
 */
package com.dortaren.ezypos_prod.models.pos_system;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaren.ezypos_prod.helper.Constants;

import java.text.ParseException;
import java.util.Date;

public class MdlProductDownloadInfo implements Parcelable {


    private String dataCategory;
    private Date createdDT;
    private Date modifiedDT;
    /**
     * Stored as plain text exactly as given; unlike the created and modified times it is never
     * parsed.
     */
    private String downloadDT;

    public MdlProductDownloadInfo() {
    }

    public String getDataCategory() {
        return dataCategory;
    }

    public void setDataCategory(String dataCategory) {
        this.dataCategory = dataCategory;
    }

    public Date getCreatedDT() {
        return createdDT;
    }

    /**
     * Parses the text with the shared format. If the text cannot be parsed, the field becomes the
     * current time rather than staying null or keeping its old value. setModifiedDT follows the
     * same rule.
     */
    public void setCreatedDT(String createdDT) {
        try {
            this.createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.parse(createdDT);
        } catch (ParseException e) {
            this.createdDT = new Date();
        }
    }

    public Date getModifiedDT() {
        return modifiedDT;
    }

    public void setModifiedDT(String modifiedDT) {
        try {
            this.modifiedDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.parse(modifiedDT);
        } catch (ParseException e) {
            this.modifiedDT = new Date();
        }
    }

    public String getDownloadDT() {
        return downloadDT;
    }

    public void setDownloadDT(String downloadDT) {
        this.downloadDT = downloadDT;
    }

    @Override
    public String toString() {
        return "MdlProductDownloadInfo{" +
                "company='" + dataCategory + '\'' +
                ", createdDT=" + createdDT +
                ", modifiedDT=" + modifiedDT +
                ", downloadDT=" + downloadDT +
                '}';
    }

    /**
     * Reads back the single string that writeToParcel writes, in the same slot.
     */
    protected MdlProductDownloadInfo(Parcel in) {
        dataCategory = in.readString();
    }

    public static final Creator<MdlProductDownloadInfo> CREATOR = new Creator<MdlProductDownloadInfo>() {
        @Override
        public MdlProductDownloadInfo createFromParcel(Parcel in) {
            return new MdlProductDownloadInfo(in);
        }

        @Override
        public MdlProductDownloadInfo[] newArray(int size) {
            return new MdlProductDownloadInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dataCategory);
    }
}
