/*
 * Builds an AID parameter set from one TLV-encoded byte block. unpack turns the bytes into a hex
 * string and parses it with TlvUtils into a map from tag to value. It then copies fifteen tags
 * into the matching fields. The class has setters but no getters, and equals and hashCode look
 * only at aid.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.util.Arrays;
import java.util.Map;

public class AidParam {

    /**
     * Filled from tag 0x9F06. It alone decides equality and the hash code.
     */
    private byte[] aid;

    private byte[] asi;

    // 应用版本
    private byte[] avn;

    // 缺省行为代码
    private byte[] tacDefault;

    // 联机行为代码
    private byte[] tacOnline;

    // 拒绝行为代码
    private byte[] tacDenial;

    // 终端最低限额
    private byte[] floorLimit;

    // 随机选择的阈值
    private byte[] threshold;

    // 偏置随机选择的最大目标水平
    private byte[] maxTargetPercent;

    // 偏置随机选择的目标水平
    private byte[] targetPercent;

    // 终端默认DDOL
    private byte[] ddol;

    // 电子现金交易限额
    private byte[] eTransLimit;

    // ContactlessFloorLimit-终端非接触最低限额
    private byte[] contactlessFloorLimit;

    // ContactlessTransLimit-交易限额(非电子现金)
    private byte[] contactlessTransLimit;

    // CVMLimit--持卡人验证限额
    private byte[] cvmLimit;

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public void setAsi(byte[] asi) {
        this.asi = asi;
    }

    public void setAvn(byte[] avn) {
        this.avn = avn;
    }

    public void setTacDefault(byte[] tacDefault) {
        this.tacDefault = tacDefault;
    }

    public void setTacOnline(byte[] tacOnline) {
        this.tacOnline = tacOnline;
    }

    public void setTacDenial(byte[] tacDenial) {
        this.tacDenial = tacDenial;
    }

    public void setFloorLimit(byte[] floorLimit) {
        this.floorLimit = floorLimit;
    }

    public void setThreshold(byte[] threshold) {
        this.threshold = threshold;
    }

    public void setMaxTargetPercent(byte[] maxTargetPercent) {
        this.maxTargetPercent = maxTargetPercent;
    }

    public void setTargetPercent(byte[] targetPercent) {
        this.targetPercent = targetPercent;
    }

    public void setDdol(byte[] ddol) {
        this.ddol = ddol;
    }

    public void setETransLimit(byte[] eTransLimit) {
        this.eTransLimit = eTransLimit;
    }

    public void setContactlessFloorLimit(byte[] contactlessFloorLimit) {
        this.contactlessFloorLimit = contactlessFloorLimit;
    }

    public void setContactlessTransLimit(byte[] contactlessTransLimit) {
        this.contactlessTransLimit = contactlessTransLimit;
    }

    public void setCvmLimit(byte[] cvmLimit) {
        this.cvmLimit = cvmLimit;
    }

    /**
     * A tag missing from the block leaves its field null instead of failing. For example, a block
     * holding only tags 0x9F06 and 0xDF21 gives an object with aid and cvmLimit set and the other
     * thirteen fields null.
     */
    public static AidParam unpack(byte[] aidBytes) {
        Map<Integer, byte[]> tlvs = TlvUtils.builderTlvMap(GPMethods.bytesToHexString(aidBytes));
        AidParam aidParam = new AidParam();
        aidParam.setAid(tlvs.get(0x9F06));
        aidParam.setAsi(tlvs.get(0xDF01));
        aidParam.setAvn(tlvs.get(0x9F09));
        aidParam.setTacDefault(tlvs.get(0xDF11));
        aidParam.setTacOnline(tlvs.get(0xDF12));
        aidParam.setTacDenial(tlvs.get(0xDF13));
        aidParam.setFloorLimit(tlvs.get(0x9F1B));
        aidParam.setThreshold(tlvs.get(0xDF15));
        aidParam.setMaxTargetPercent(tlvs.get(0xDF16));
        aidParam.setTargetPercent(tlvs.get(0xDF17));
        aidParam.setDdol(tlvs.get(0xDF14));
        aidParam.setETransLimit(tlvs.get(0x9F7B));
        aidParam.setContactlessFloorLimit(tlvs.get(0xDF19));
        aidParam.setContactlessTransLimit(tlvs.get(0xDF20));
        aidParam.setCvmLimit(tlvs.get(0xDF21));
        return aidParam;

    }

    /**
     * Two parameter sets with the same aid but different limits count as equal, so a HashSet or
     * HashMap holding them keeps one entry per AID. Arrays.equals compares contents, so separate
     * arrays with identical bytes match, and two null aids are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AidParam)) return false;
        AidParam aidParam = (AidParam) o;
        return Arrays.equals(aid, aidParam.aid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(aid);
    }
}
