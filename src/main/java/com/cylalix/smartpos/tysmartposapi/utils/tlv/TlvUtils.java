/*
 * Parses hex-encoded TLV strings into a list or an integer-keyed map, and builds hex TLV strings
 * from a tag and its data. Parsing walks a position index through the string. getTag reads one to
 * three tag bytes. getLengthAndPosition decodes the short or long length form and returns where
 * the value starts, and the caller then slices two hex chars per value byte. The packet methods
 * write the same layout: tag, then length, then value hex.
 */
package com.cylalix.smartpos.tysmartposapi.utils.tlv;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TlvUtils {

    /** 将16进制的TLV串解析为列表
     *
     * @param hexString
     * @return
     */
    public static List<Tlv> builderTlvList(String hexString) {
        List<Tlv> tlvs = new ArrayList<>();
        int position = 0;
        while (position != hexString.length()) {
            String _hexTag = getTag(hexString, position);
            position += _hexTag.length();
            LPositon l_position = getLengthAndPosition(hexString, position);
            int _vl = l_position.get_vL();
            position = l_position.get_position();
            String _value = hexString.substring(position, position + 2 * _vl);
            position += _value.length();
            tlvs.add(new Tlv(_hexTag, _vl, _value));
        }
        return tlvs;
    }



    /** 将16进制的TLV串解析为map，tag解析失败时返回null
     *
     * @param hexString
     * @return
     */
    public static Map<Integer, byte[]> builderTlvMap(String hexString) {

        Map<Integer, byte[]> tlvs = new HashMap<>();
        int position = 0;
        while (position != hexString.length()) {
            String _hexTag = getTag(hexString, position);
            position += _hexTag.length();
            int OutLenStart = position;
            LPositon l_position = getLengthAndPosition(hexString, position);
            hexString.substring(OutLenStart, l_position.get_position());
            int _vl = l_position.get_vL();
            position = l_position.get_position();
            String _value = hexString.substring(position, position + 2 * _vl);
            position += _value.length();
            Integer integer = null;
            try{
                // The key is the tag's numeric value, so 9F02 becomes 40706; a repeated tag
                // overwrites the earlier entry in the map.
                integer = Integer.valueOf(_hexTag, 16);
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }

            tlvs.put(integer, GPMethods.str2bytes(_value));
        }
        return tlvs;
    }


    /**根据开始的位置 start 返回开始位置的长度 L 和 value 开始的位置
     * @param hexString
     * @param position
     * @return
     */
    private static LPositon getLengthAndPosition(String hexString, int position) {
        int lenth = Integer.parseInt(hexString.substring(position, position + 2), 16);
        String length_hex = "";
        int length_start = 0;
        // If bit 8 of the first length byte is clear, that byte is the length and the value starts
        // 2 hex chars on. Otherwise its low 7 bits count the length bytes that follow: for 8201F4,
        // 0x82 gives 2 bytes, 01F4 decodes to 500, and the value starts 6 hex chars after
        // position.
        if (((lenth >>> 7) & 1) == 0) {
            length_start = position + 2;
            length_hex = hexString.substring(position, position + 2);
        } else {
            int _L_Len = lenth & 127;
            length_start = position + 2;
            length_hex = hexString.substring(length_start, length_start + 2 * _L_Len);
            length_start += (2 * _L_Len);

        }
        int _vL = Integer.parseInt(length_hex, 16);
        return new LPositon(_vL, length_start);
    }

    /**根据头位置计算Tag的struct
     * @param hexString 传入的包
     * @param position tag的位置
     * @return
     */
    private static String getTag(String hexString, int position) {
        // A first byte whose low five bits are all set, such as 9F, needs a second tag byte, and a
        // third follows if that second byte has bit 8 set. So 9F02 yields 4 hex chars, while 5A
        // (low bits 11010) yields 2.
        int tag = Integer.parseInt(hexString.substring(position, position + 2), 16);
        String tag_str = "";
        if ((tag & 31) == 31) { // 后五位为 11111
            tag_str = hexString.substring(position + 2, position + 4);
            int tagTmp = Integer.parseInt(tag_str, 16);
            if ((tagTmp & 128) == 128) { // 非末位
                return hexString.substring(position, position + 6);
            } else { // 为末位
                return hexString.substring(position, position + 4);
            }
        } else {
            return hexString.substring(position, position + 2);
        }
    }

    /**
     * Returns an empty string if the tag or data is null or empty; the tag is used as given and
     * the data is hex-encoded.
     */
    public static String packet(String tag, byte[] data) {
        if (tag==null||tag.length()==0||data==null||data.length==0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String tlv = "";
        int len = data.length;
        String lenght = "";
        // The length form follows the byte count: 127 stays one byte, 200 takes the 81 prefix, and
        // 300 takes 82 with a 4-char length.
        if (len<128) {
            lenght = GPMethods.Int2HexStr(len, 2);
        }else if (len>=128&&len<256) {
            lenght = "81"+GPMethods.Int2HexStr(len, 2);
        }else if (len>=256) {
            lenght = "82"+GPMethods.Int2HexStr(len, 4);
        }
        tlv = tag+lenght+GPMethods.bytesToHexString(data);
        sb.append(tlv);
        return sb.toString();
    }
    /**
     * Emits one TLV per entry in the map's own iteration order and skips entries with an empty or
     * null tag or value. Values must already be hex, since byte length is taken as half the
     * character count.
     */
    public static String packetTlvList(Map<String, String> tlvMap) {
        Set<String> keySet = tlvMap.keySet();
        StringBuilder sb = new StringBuilder();

        for (String tag : keySet) {
            String data = tlvMap.get(tag);
            String tlv = "";
            if (tag==null||tag.length()==0||data==null||data.length()==0) {
                continue;
            }
            int len = data.length()/2;
            String length = "";
            if (len<128) {
                length = GPMethods.Int2HexStr(len, 2);
            }else if (len>=128&&len<256) {
                length = "81"+GPMethods.Int2HexStr(len, 2);
            }else if (len>=256) {
                length = "82"+GPMethods.Int2HexStr(len, 4);
            }
            tlv = tag+length+data;
            sb.append(tlv);
        }
        return sb.toString();
    }
    public static String packet(String tag, String data) {
        if (tag==null||tag.length()==0||data==null||data.length()==0) {
            return "";
        }
        // An odd-length value gets a leading zero so it fills whole bytes, so ABC becomes 0ABC
        // with length 2.
        if (data.length()%2!=0) {
            data = "0"+data;
        }
        StringBuilder sb = new StringBuilder();
        String tlv = "";
        int len = data.length()/2;
        String lenght = "";
        if (len<128) {
            lenght = GPMethods.Int2HexStr(len, 2);
        }else if (len>=128&&len<256) {
            lenght = "81"+GPMethods.Int2HexStr(len, 2);
        }else if (len>=256) {
            lenght = "82"+GPMethods.Int2HexStr(len, 4);
        }
        tlv = tag+lenght+data;
        sb.append(tlv);
        return sb.toString();
    }
}
