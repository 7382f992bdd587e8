/*
 * Builds a CA public key record from a TLV-encoded byte block. unpack converts the bytes to a hex
 * string, parses it with TlvUtils into a tag map, and copies eight tags into fields. The pair of
 * rid and capkIdx is the record's identity for equals and hashCode.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.util.Arrays;
import java.util.Map;

/**
 * CAPK 参数
 */
public class CapkParam {
    
    private byte[] rid;
    
    private byte[] capkIdx;
    
    private byte[] expireDate;
    
    private byte[] hashId;
    
    private byte[] signId;
    
    // RSA 公钥模
    private byte[] modulus;
    
    // RSA 公钥指数
    private byte[] exponent;
    
    private byte[] checkSum;
    
    public void setRid(byte[] rid) {
        this.rid = rid;
    }
    
    public void setCapkIdx(byte[] capkIdx) {
        this.capkIdx = capkIdx;
    }
    
    public void setExpireDate(byte[] expireDate) {
        this.expireDate = expireDate;
    }
    
    public void setHashId(byte[] hashId) {
        this.hashId = hashId;
    }
    
    public void setSignId(byte[] signId) {
        this.signId = signId;
    }
    
    public void setModulus(byte[] modulus) {
        this.modulus = modulus;
    }
    
    public void setExponent(byte[] exponent) {
        this.exponent = exponent;
    }
    
    public void setCheckSum(byte[] checkSum) {
        this.checkSum = checkSum;
    }
    
    /**
     * A tag absent from the block leaves its field null. The rid comes from tag 0x9F06, the same
     * tag that AidParam reads its aid from.
     */
    public static CapkParam unpack(byte[] capkBytes) {
        Map<Integer, byte[]> tlvs = TlvUtils.builderTlvMap(GPMethods.bytesToHexString(capkBytes));
        CapkParam capkParam = new CapkParam();
        capkParam.setRid(tlvs.get(0x9F06));
        capkParam.setCapkIdx(tlvs.get(0x9F22));
        capkParam.setExpireDate(tlvs.get(0xDF05));
        capkParam.setHashId(tlvs.get(0xDF06));
        capkParam.setSignId(tlvs.get(0xDF07));
        capkParam.setModulus(tlvs.get(0xDF02));
        capkParam.setExponent(tlvs.get(0xDF04));
        capkParam.setCheckSum(tlvs.get(0xDF03));
        return capkParam;
    }
    
    /**
     * Only rid and capkIdx are compared, by array content. Two records for the same key index with
     * a different modulus or expiry therefore count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CapkParam)) return false;
        CapkParam capkParam = (CapkParam) o;
        return Arrays.equals(rid, capkParam.rid) &&
            Arrays.equals(capkIdx, capkParam.capkIdx);
    }
    
    @Override
    public int hashCode() {
        // Combines both arrays' content hashes with the usual multiplier of 31. It stays
        // consistent with equals because it uses the same two fields.
        int result = Arrays.hashCode(rid);
        result = 31 * result + Arrays.hashCode(capkIdx);
        return result;
    }
}
