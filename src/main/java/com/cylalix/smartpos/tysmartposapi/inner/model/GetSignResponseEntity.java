/*
 * Carries a signature capture reply across a Parcel: sign count, button ID, result code and loop
 * flag. writeToParcel writes an int, an int, a String and an int. CREATOR reads the same four
 * values in that order through the setters.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GetSignResponseEntity implements Parcelable {

    public static final Creator<GetSignResponseEntity> CREATOR =
            new Creator<GetSignResponseEntity>() {
                @Override
                public GetSignResponseEntity createFromParcel(Parcel source) {
                    // The read order must match writeToParcel exactly. Reading resCode before
                    // buttonID, for example, would misalign every later value.
                    GetSignResponseEntity entity = new GetSignResponseEntity();
                    entity.setSignCount(source.readInt());
                    entity.setButtonID(source.readInt());
                    entity.setResCode(source.readString());
                    entity.setNeedLoop(source.readInt());
                    return entity;
                }

                @Override
                public GetSignResponseEntity[] newArray(int size) {
                    return new GetSignResponseEntity[size];
                }
            };
    /**
     * 签名次数
     */
    private int signCount = 0;
    /**
     * 确认键或取消键
     */
    private int buttonID = 0;
    /**
     * 结果编码
     */
    private String resCode = "";
    /**
     * 循环标识
     */
    private int needLoop = 0;

    /**
     * Leaves the fields at their initial values: 0 for the ints and a non-null empty string for
     * resCode. CREATOR calls this constructor and then overwrites all four fields.
     */
    public GetSignResponseEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(signCount);
        dest.writeInt(buttonID);
        // setResCode can store null, and writeString and readString carry null through unchanged.
        dest.writeString(resCode);
        dest.writeInt(needLoop);
    }

    public int getSignCount() {
        return signCount;
    }

    public void setSignCount(int signCount) {
        this.signCount = signCount;
    }

    public int getButtonID() {
        return buttonID;
    }

    public void setButtonID(int buttonID) {
        this.buttonID = buttonID;
    }

    public String getResCode() {
        return resCode;
    }

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }

    public int getNeedLoop() {
        return needLoop;
    }

    public void setNeedLoop(int needLoop) {
        this.needLoop = needLoop;
    }
}
