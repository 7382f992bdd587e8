/*
 * Connects the EMV kernel's terminal callbacks to this device and to the app. Configuration, CAPK
 * and AID requests are answered from TerminalApi data or TLV configuration. APDUs, hashes, RSA,
 * SM2 and random numbers go through DeviceApi. Cardholder steps (application choice, card number,
 * PIN, amount) go to the EMVTransListener, so setListener must come before any transaction
 * callback that uses it. Shared state is the static isIC/isRF flags, which pick the AID list, the
 * static count that marks the first application selection, and the pinResult/pinFlag pair that
 * startPinPad waits on.
 */
package com.cylalix.smartpos.emv.function;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cylalix.smartpos.emv.inter.EmvInterface;
import com.cylalix.smartpos.emv.inter.EmvTerminalInter;
import com.cylalix.smartpos.emv.trade.Tag;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.impl.PinPadDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.inner.model.PINResult;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Most methods copy their results into caller-supplied arrays and return TY_OK, TY_ERR or a byte
 * count. The caller must size those arrays for the data being copied.
 */
public class EmvTerminalImpl implements EmvTerminalInter, Tag {
    private final String TAG = EmvTerminalImpl.class.getSimpleName();
    private static final String PINPAD_PACKAGE = "com.cylalix.tysecuritypin";
    private static final int TY_OK = 0;
    private static final int TY_ERR = -1;
    /**
     * These two flags are public and static, so they are shared by every instance. Each
     * constructor resets both to false. emvGetTerminalAID checks isIC first, then isRF, and uses
     * the general AID list when neither is set.
     */
    public static boolean isIC = false;
    public static boolean isRF = false;
    /**
     * pinResult and pinFlag are written by the pin pad callback and polled by startPinPad. They
     * are reset at the start of every pin pad session.
     */
    PINResult pinResult = null;
    boolean pinFlag = false;
    /**
     * This counter is static and only ever grows. Only the first emvAppConfirm in the process sees
     * zero and gets the first-selection flag.
     */
    private static int count = 0;
    // 构造方法中传递
    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;
    private final Context mContext;
    private final EmvInterface mEmvInter;
    private EMVTransListener mEmvTransListener;

    /**
     * Stores the APIs and the EmvInterface singleton. It also clears isIC and isRF for every
     * instance, not only for this one.
     */
    public EmvTerminalImpl(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        mDeviceApi = deviceApi;
        mTerminalApi = terminalApi;
        mContext = context;
        mEmvInter = EmvInterface.getInstance();
        isIC = false;
        isRF = false;
    }

    @Override
    public void setListener(EMVTransListener emvTransListener) {
        TYLog.d(TAG, "^^ JAVA setListener IN ^^");
        mEmvTransListener = emvTransListener;
        TYLog.d(TAG, "^^ JAVA setListener OUT ^^");
    }

    @Override
    public int emvKernelConfig(byte[] pucData) {
        TYLog.d(TAG, "^^ JAVA emvKernelConfig IN ^^");
        int res = TY_OK;
        pucData[0] = 0x22;
        pucData[1] = 0x60;
        pucData[2] = (byte) 0xD8;
        pucData[3] = (byte) 0xC8;
        pucData[4] = 0x60;
        pucData[5] = (byte) 0x00;
        pucData[6] = (byte) 0xF0;
        pucData[7] = 0x20;
        pucData[8] = 0x01; // b1置1
        pucData[9] = 0x01;
        pucData[10] = 0x56;
        pucData[11] = 0x01;
        pucData[12] = 0x56;
        pucData[13] = 0x00;
        pucData[14] = 0x00;
        pucData[15] = 0x00;
        pucData[16] = 0x00;
        // The TLV source is /data/system/termConfig.txt when that file exists, otherwise the
        // termConfig property in the termConfig.properties asset. If the asset fails to load,
        // tlvList stays null and the method returns TY_ERR.
        List<Tlv> tlvList = null;
        if (mTerminalApi.isFileExist("/data/system/termConfig.txt")) {
            String termConfig = mTerminalApi.loadSystemFile("/data/system/termConfig.txt");
            tlvList = TlvUtils.builderTlvList(termConfig);
        } else {
            try {
                Properties props = new Properties();
                props.load(mContext.getAssets().open("termConfig.properties"));
                String ts = props.getProperty("termConfig");
                tlvList = TlvUtils.builderTlvList(ts);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (tlvList != null && tlvList.size() > 0) {
            for (Tlv tlv : tlvList) {
                // Tags come as hex strings and values as hex. Each TLV value must have at least as
                // many bytes as its case reads. For example, a 9F1A value "AABB" sets
                // pucData[9]=0xAA and pucData[10]=0xBB.
                int tag = Integer.parseInt(tlv.getTag(), 16);
                byte[] data = GPMethods.str2bytes(tlv.getValue());
                switch (tag) {
                    case 0x5F2A: // 映射在（11，12）
                        pucData[11] = data[0];
                        pucData[12] = data[1];
                        break;
                    case 0x9F1A: // 映射在(9，10)
                        pucData[9] = data[0];
                        pucData[10] = data[1];
                        break;
                    case 0x9F33: // 映射在(1，2，3)
                        pucData[1] = data[0];
                        pucData[2] = data[1];
                        pucData[3] = data[2];
                        break;
                    case 0x9F35:
                        pucData[0] = data[0];
                        break;
                    case 0x9F40: // 映射在（4，5，6，7，8）
                        pucData[4] = data[0];
                        pucData[5] = data[1];
                        pucData[6] = data[2];
                        pucData[7] = data[3];
                        pucData[8] = data[4];
                        break;
                    case 0xDF69: // 映射在（13）
                        pucData[13] = data[0];
                        break;
                    // Any tag not placed into pucData is passed to the kernel through emvSetTlv.
                    // The first negative result stops the loop and is returned as is, so later
                    // TLVs are not applied.
                    default:
                        res = mEmvInter.emvSetTlv(tag, data);
                        if (res < 0) {
                            TYLog.e(TAG, "^^ JAVA emvKernelConfig ERROR ^^");
                            return res;
                        }
                }
            }
        } else {
            // An empty or missing configuration returns TY_ERR even though the defaults were
            // already written.
            res = TY_ERR;
        }
        TYLog.d(TAG, "^^ JAVA emvKernelConfig OUT ^^");
        return res;
    }

    @Override
    public int emvGetTerminalCapk(byte[] pucRid, int ucCapkIndex, byte[] pucCapk, byte[] pucExp) {
        TYLog.d(TAG, "^^ JAVA emvGetTerminalCapk IN ^^");
        TYLog.d(TAG, "Param In ucCapkIndex:" + ucCapkIndex);
        TYLog.d(TAG, "Param In pucRid Len:" + pucRid.length);
        TYLog.d(TAG, GPMethods.bytesToHexString(pucRid));
        List<byte[]> capkList = null;
        if (0 == 0 || capkList.size() == 0) {
            capkList = mTerminalApi.getCapks();
        }
        byte[] CAPK = null;
        int len = -1;
        List<Tlv> tlvList = null;
        if (capkList == null || capkList.size() == 0) {
            TYLog.e(TAG, "^^ JAVA emvGetTerminalCapk ERROR ^^");
            return TY_ERR;
        } else {
            // Each entry is a TLV-encoded byte array. The index is parsed from hex, so a stored
            // "0A" matches ucCapkIndex 10. The inner scan stops once both the index and the RID
            // have been seen.
            for (byte[] bs : capkList) {
                int ucCapkIndex1 = -1;
                byte[] rid = null;
                tlvList = TlvUtils.builderTlvList(GPMethods.bytesToHexString(bs));
                for (Tlv tlv : tlvList) {
                    int tag = Integer.parseInt(tlv.getTag(), 16);
                    if (tag == 0x9F22) {
                        ucCapkIndex1 = Integer.parseInt(tlv.getValue(), 16);
                    }
                    if (tag == 0x9F06) {
                        rid = GPMethods.str2bytes(tlv.getValue());
                    }
                    if (ucCapkIndex1 != -1 && rid != null) {
                        break;
                    }
                }
                // The break leaves tlvList holding the parsed TLVs of the matched entry. The copy
                // loop below depends on that.
                if (ucCapkIndex1 == ucCapkIndex && Arrays.equals(pucRid, rid)) {
                    CAPK = bs;
                    break;
                }
            }
            if (CAPK == null) {
                TYLog.e(TAG, "^^ JAVA emvGetTerminalCapk ERROR ^^");
                return TY_ERR;
            }
            // DF02 and DF04 are the same tags emvAlgRsaPuk uses for the modulus and the exponent.
            // If DF02 is absent, len stays -1 and is returned.
            for (Tlv tlv : tlvList) {
                int tag = Integer.parseInt(tlv.getTag(), 16);
                byte[] capk = GPMethods.str2bytes(tlv.getValue());
                if (tag == 0xDF02) {
                    len = capk.length;
                    System.arraycopy(capk, 0, pucCapk, 0, len);
                }
                if (tag == 0xDF04) {
                    System.arraycopy(capk, 0, pucExp, 0, capk.length);
                }
            }
        }
        TYLog.d(TAG, "^^ JAVA emvGetTerminalCapk OUT ^^");
        return len;
    }

    @Override
    public int emvGetTerminalAID(int uiAidIndex, byte[] pucTerAid) {
        TYLog.d(TAG, "^^ JAVA emvGetTerminalAID IN ^^");
        TYLog.d(TAG, "Param In uiAidIndex:" + uiAidIndex);
        TYLog.d(TAG, "IsIC:" + isIC);
        TYLog.d(TAG, "IsRF:" + isRF);
        List<byte[]> aidList = null;
        List<byte[]> icAidList;
        List<byte[]> rfAidList;
        byte[] aidParam;
        int len;
        if (isIC) {
            icAidList = mTerminalApi.getIcAids();
            // With no contact AIDs configured, the index goes straight into the general list.
            if (icAidList == null || icAidList.size() == 0) {
                aidList = mTerminalApi.getAids();
                if (aidList.size() == 0 || uiAidIndex < 0 || uiAidIndex >= aidList.size()) {
                    TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                    return TY_ERR;
                } else {
                    aidParam = aidList.get(uiAidIndex);
                    len = aidParam.length;
                    System.arraycopy(aidParam, 0, pucTerAid, 0, len);
                    TYLog.d(TAG, "^^ JAVA emvGetTerminalAID OUT ^^");
                    return len;
                }
            }

            if (icAidList == null || icAidList.size() == 0) {
                TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                return TY_ERR;
            } else {
                if (uiAidIndex < 0 || uiAidIndex >= icAidList.size()) {
                    TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                    return TY_ERR;
                }
                aidParam = icAidList.get(uiAidIndex);
                TYLog.e(TAG, "第" + uiAidIndex + "条数据：" + GPMethods.bytesToHexString(aidParam));
                len = aidParam.length;
                System.arraycopy(aidParam, 0, pucTerAid, 0, len);
                TYLog.d(TAG, "^^ JAVA emvGetTerminalAID OUT ^^");
                return len;
            }
        } else if (isRF) {
            // With no contactless AIDs configured, the general list takes the place of rfAidList.
            // It is then bounds-checked the same way below.
            rfAidList = mTerminalApi.getRfAids();
            if (rfAidList == null || rfAidList.size() == 0) {
                aidList = mTerminalApi.getAids();
                if (aidList.size() == 0 || uiAidIndex < 0 || uiAidIndex >= aidList.size()) {
                    TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                    return TY_ERR;
                } else {
                    rfAidList = aidList;
                }
            }
            if (rfAidList == null || rfAidList.size() == 0) {
                TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                return TY_ERR;
            } else {
                if (uiAidIndex < 0 || uiAidIndex >= rfAidList.size()) {
                    TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                    return TY_ERR;
                }
                aidParam = rfAidList.get(uiAidIndex);
                len = aidParam.length;
                System.arraycopy(aidParam, 0, pucTerAid, 0, len);
                TYLog.d(TAG, "^^ JAVA emvGetTerminalAID OUT ^^");
                return len;
            }
        } else {
            aidList = mTerminalApi.getAids();

            if (aidList == null || aidList.size() == 0 || uiAidIndex < 0 || uiAidIndex >= aidList.size()) {
                TYLog.e(TAG, "^^ JAVA emvGetTerminalAID ERROR ^^");
                return TY_ERR;
            } else {
                aidParam = aidList.get(uiAidIndex);
                len = aidParam.length;
                System.arraycopy(aidParam, 0, pucTerAid, 0, len);
                TYLog.d(TAG, "^^ JAVA emvGetTerminalAID OUT ^^");
                return len;
            }
        }
    }

    @Override
    public int emvGetProgramId(byte[] pucProgramId, byte[] pucDrl) {
        TYLog.e(TAG, "^^ JAVA emvGetProgramId ERROR ^^");
        return TY_ERR;
    }

    @Override
    public int emvCertRevolutionCheck(byte[] aucRID, int ucCaIndex, byte[] aucCertSerial) {
        TYLog.e(TAG, "^^ JAVA emvCertRevolutionCheck ERROR ^^");
        return TY_OK;
    }

    @Override
    public int emvExceptionFileCheck(byte[] pucPanBcd, int ucPanSerial) {
        TYLog.e(TAG, "^^ JAVA emvExceptionFileCheck ERROR ^^");
        return TY_OK;
    }

    /**
     * Always returns TY_OK. The raw pucUird is forwarded to the listener first. The first byte
     * then picks an offline-PIN notice: 0x80 and 0x83 report false, 0x82 reports true, and 0x81
     * reports one remaining attempt. Any other value gets only the display callback. With no
     * listener set, nothing is sent.
     */
    @Override
    public int emvDispMsg(byte[] pucUird, int ucOpsStatus) {
        TYLog.d(TAG, "^^ JAVA emvDispMsg IN ^^");
        TYLog.d(TAG, "Param In pucUird: " + GPMethods.bytesToHexString(pucUird));
        TYLog.d(TAG, "Param In ucOpsStatus: " + ucOpsStatus);
        if (null != mEmvTransListener) {
            mEmvTransListener.onEmvTerGetInputDisp(pucUird);
            switch (pucUird[0]) {
                case (byte) 0x80:
                    mEmvTransListener.onOffLinePinVerify(false);
                    break;
                case (byte) 0x81:
                    mEmvTransListener.onOffLinePinLastTimeVerify(1);
                    break;
                case (byte) 0x82:
                    mEmvTransListener.onOffLinePinVerify(true);
                    break;
                case (byte) 0x83:
                    mEmvTransListener.onOffLinePinVerify(false);
                    break;
            }
        }
        TYLog.d(TAG, "^^ JAVA emvDispMsg OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvAppConfirm(int ucAppNum, byte[] pucAppData, byte[] pucIndex) {
        TYLog.d(TAG, "^^ JAVA emvAppConfirm IN ^^");
        TYLog.d(TAG, "Param In ucAppNum:" + ucAppNum);
        TYLog.d(TAG, "Param In pucAppData:" + GPMethods.bytesToHexString(pucAppData));
        List<String> applableList = new ArrayList<String>();
        List<Tlv> tlvList = null;
        tlvList = TlvUtils.builderTlvList(GPMethods.bytesToHexString(pucAppData));
        for (Tlv l : tlvList) {
            applableList.add(new String(GPMethods.str2bytes(l.getValue()), StandardCharsets.US_ASCII));
        }
        boolean flag = false;
        if (count == 0) {
            flag = true;
        }
        // A negative reply, a reply above ucAppNum, or a missing pucIndex returns TY_ERR. In that
        // case count is not advanced.
        int ret = mEmvTransListener.onWaitAppSelect(applableList, flag);
        if (ret < 0 || ret > ucAppNum || pucIndex == null || pucIndex.length < 1) {
            TYLog.e(TAG, "^^ JAVA emvAppConfirm ERROR ^^");
            return TY_ERR;
        }
        pucIndex[0] = (byte) ret;
        count++;
        TYLog.d(TAG, "^^ JAVA emvAppConfirm OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvCardNoConfirm(byte[] pszPAN) {
        TYLog.d(TAG, "^^ JAVA emvCardNoConfirm IN ^^");
        if (null != mEmvTransListener) {
            // One trailing zero byte is removed first, then one trailing 'F' after upper-casing.
            // For example, the bytes of "1234f" plus 0x00 become "1234".
            byte[] pucPan = pszPAN; // 0结尾
            if (pucPan != null && pucPan.length > 1 && pucPan[pucPan.length - 1] == 0) {
                pucPan = Arrays.copyOfRange(pucPan, 0, pucPan.length - 1);
            }
            String pszPANStr = new String(pucPan).toUpperCase(Locale.getDefault());
            if (pszPANStr.endsWith("F")) {
                pszPANStr = pszPANStr.substring(0, pszPANStr.length() - 1);
            }
            int ret = mEmvTransListener.onConfirmCardNo(pszPANStr);
            TYLog.d(TAG, "^^ JAVA emvCardNoConfirm OUT ^^");
            return ret;
        }
        TYLog.d(TAG, "^^ JAVA emvCardNoConfirm OUT ^^");
        return TY_ERR;
    }

    @Override
    public int emvLicenseConfirm(int ucLicenseType, byte[] pszLicense) {
        TYLog.d(TAG, "^^ JAVA emvLicenseConfirm IN ^^");
        TYLog.d(TAG, "Param In ucLicenseType:" + ucLicenseType);
        TYLog.d(TAG, "Param In pszLicense:" + (pszLicense == null ? "null" : new String(pszLicense)));
        if (pszLicense != null && pszLicense.length > 0) {
            int ret = mEmvTransListener.onCertVerfiy(String.valueOf(ucLicenseType), new String(pszLicense));
            TYLog.d(TAG, "^^ JAVA emvLicenseConfirm OUT ^^");
            return ret;
        }
        TYLog.d(TAG, "^^ JAVA emvLicenseConfirm OUT ^^");
        return TY_ERR;
    }

    @Override
    public int emvInputPIN(int ucPinType, byte[] pucPinBlock, int ucIsLastTime) {
        TYLog.d(TAG, "^^ JAVA emvInputPIN IN ^^");
        boolean isOnlinePin = ucPinType == 1 ? true : false;
        PINResult pinResult = mEmvTransListener.onCardHolderPwd(isOnlinePin, ucIsLastTime);
        // 脱机PIN且上层未返回结果时，启动内置密码键盘
        if (isOnlinePin == false && pinResult == null) {
            pinResult = startPinPad();
        }
        if (pinResult == null) {
            TYLog.e(TAG, "^^ JAVA emvInputPIN ERROR ^^");
            return TY_ERR;
        }
        int result = pinResult.getResultCode();
        byte[] pinBlock = pinResult.getPindata();
        int ret = TY_ERR;
        // Result code 0 with a PIN block copies the block and returns TY_OK. Result code 1 zeroes
        // the first eight bytes of pucPinBlock, and ret stays TY_ERR. Any other code returns
        // TY_ERR and leaves the buffer untouched.
        if (result == 0) {
            if (pinBlock != null) { // 有密码
                System.arraycopy(pinBlock, 0, pucPinBlock, 0, pinBlock.length);
                ret = TY_OK;
            }
        } else if (result == 1) {
            for (int i = 0; i < 8; i++) {
                pucPinBlock[i] = 0;
            }
        }
        TYLog.d(TAG, "^^ JAVA emvInputPIN OUT ^^");
        return ret;
    }

    @Override
    public int emvCardTransmit(int ucChannelType, byte[] pucSend, byte[] pucRecv) {
        TYLog.d(TAG, "^^ JAVA emvCardTransmit IN ^^");
        TYLog.d(TAG, "Param In ucChannelType: " + ucChannelType);
        TYLog.d(TAG, "pucSend : " + GPMethods.bytesToHexString(pucSend));
        byte[] pucRecv1 = null;
        if (PosEvent.eventType == 3) {
            pucRecv1 = mDeviceApi.emvIcCardPassThrough(pucSend);
        }
        if (PosEvent.eventType == 5) {
            pucRecv1 = mDeviceApi.emvNfcPassThrough(pucSend);
        }
        int len = -1;
        if (pucRecv1 == null || pucRecv1.length == 0) {
            TYLog.e(TAG, "^^ JAVA emvCardTransmit ERROR ^^");
            return TY_ERR;
        } else {
            len = pucRecv1.length;
            System.arraycopy(pucRecv1, 0, pucRecv, 0, len);
        }
        TYLog.d(TAG, "pucRecv : " + GPMethods.bytesToHexString(pucRecv));
        TYLog.d(TAG, "^^ JAVA emvCardTransmit OUT ^^");
        return len;
    }

    /**
     * SHA1的结果存储在pucHashResult中
     */
    @Override
    public int emvAlgHashSha1(byte[] pHashSrc, byte[] pucHashResult) {
        TYLog.d(TAG, "^^ JAVA emvAlgHashSha1 IN ^^");
        TYLog.d(TAG, "pHashSrc : " + GPMethods.bytesToHexString(pHashSrc));
        byte[] pucHashResult1 = mDeviceApi.getSha1Hash(pHashSrc);
        if (pucHashResult1 == null || pucHashResult1.length == 0) {
            TYLog.e(TAG, "^^ JAVA emvAlgHashSha1 ERROR ^^");
            return TY_ERR;
        } else {
            System.arraycopy(pucHashResult1, 0, pucHashResult, 0, pucHashResult1.length);
        }
        TYLog.d(TAG, "pucHashResult : " + GPMethods.bytesToHexString(pucHashResult));
        TYLog.d(TAG, "^^ JAVA emvAlgHashSha1 OUT ^^");
        return TY_OK;
    }

    /**
     * SM3的结果存储在pucHashResult中
     */
    @Override
    public int emvAlgHashSm3(byte[] pHashSrc, byte[] pucHashResult) {
        TYLog.d(TAG, "^^ JAVA emvAlgHashSm3 IN ^^");
        TYLog.d(TAG, "pHashSrc : " + GPMethods.bytesToHexString(pHashSrc));
        byte[] pucHashResult1 = mDeviceApi.emvGetSm3Hash(pHashSrc);
        if (pucHashResult1 == null || pucHashResult1.length == 0) {
            TYLog.e(TAG, "^^ JAVA emvAlgHashSm3 ERROR ^^");
            return TY_ERR;
        } else {
            System.arraycopy(pucHashResult1, 0, pucHashResult, 0, pucHashResult1.length);
        }
        TYLog.d(TAG, "pucHashResult : " + GPMethods.bytesToHexString(pucHashResult));
        TYLog.d(TAG, "^^ JAVA emvAlgHashSm3 OUT ^^");
        return TY_OK;
    }

    /**
     * Builds a TLV hex string of DF03 (input), DF02 (modulus) and DF04 (exponent) and hands its
     * bytes to getRsaDecrypt. The result goes into pucDes. An empty or null result returns TY_ERR.
     */
    @Override
    public int emvAlgRsaPuk(byte[] pucDes, byte[] pucSrc, byte[] pucE, byte[] pucN) {
        TYLog.d(TAG, "^^ JAVA emvAlgRsaPuk IN ^^");
        TYLog.d(TAG, "pucSrc : " + GPMethods.bytesToHexString(pucSrc));
        TYLog.d(TAG, "pucE : " + GPMethods.bytesToHexString(pucE));
        TYLog.d(TAG, "pucN : " + GPMethods.bytesToHexString(pucN));
        String pucSrcStr = TlvUtils.packet("DF03", pucSrc);
        String pucNStr = TlvUtils.packet("DF02", pucN);
        String pucEStr = TlvUtils.packet("DF04", pucE);
        byte[] data = GPMethods.str2bytes(pucSrcStr + pucNStr + pucEStr);
        byte[] decryptedData = mDeviceApi.getRsaDecrypt(data);
        if (decryptedData == null || decryptedData.length == 0) {
            return TY_ERR;
        } else {
            System.arraycopy(decryptedData, 0, pucDes, 0, decryptedData.length);
        }
        TYLog.d(TAG, "pucDes : " + GPMethods.bytesToHexString(pucDes));
        TYLog.d(TAG, "^^ JAVA emvAlgRsaPuk OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvAlgSm2VerifySign(byte[] pucPuk, byte[] pHashSrc, byte[] pucSign) {
        TYLog.d(TAG, "^^ JAVA emvAlgSm2VerifySign IN ^^");
        TYLog.d(TAG, "pucPuk : " + GPMethods.bytesToHexString(pucPuk));
        TYLog.d(TAG, "pHashSrc : " + GPMethods.bytesToHexString(pHashSrc));
        // 依次拼接公钥、摘要和签名
        byte[] data = new byte[pucPuk.length + pHashSrc.length + pucSign.length];
        System.arraycopy(pucPuk, 0, data, 0, pucPuk.length);
        System.arraycopy(pHashSrc, 0, data, pucPuk.length, pHashSrc.length);
        System.arraycopy(pucSign, 0, data, pucPuk.length + pHashSrc.length, pucSign.length);
        boolean flag = mDeviceApi.emvGetSm2VerifySign(data);
        if (flag != true) {
            TYLog.d(TAG, "pucSign : " + GPMethods.bytesToHexString(pucSign));
            TYLog.d(TAG, "^^ JAVA emvAlgSm2VerifySign OUT ^^");
            return TY_ERR;
        }
        return TY_OK;
    }

    @Override
    public int emvAlgGetRandom(byte[] pucRandom) {
        TYLog.d(TAG, "^^ JAVA emvAlgGetRandom IN ^^");
        CommandResponseData data = mDeviceApi.getEmvRandom();
        if (data.getStatusCode() == 0x9000) { // 成功
            byte[] pucRecv1 = (byte[]) data.getData();
            System.arraycopy(pucRecv1, 0, pucRandom, 0, pucRecv1.length);
        } else {
            TYLog.e(TAG, "^^ JAVA emvAlgGetRandom ERROR ^^");
            return TY_ERR;
        }
        TYLog.d(TAG, "pucRandom : " + GPMethods.bytesToHexString(pucRandom));
        TYLog.d(TAG, "^^ JAVA emvAlgGetRandom OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvSaveFailLog(byte[] pucTraceNo) {
        TYLog.d(TAG, "^^ JAVA emvSaveFailLog IN ^^");
        TYLog.d(TAG, "pucTraceNo : " + GPMethods.bytesToHexString(pucTraceNo));
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvSaveFailLog OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvDeleteFailLog(byte[] pucTraceNo) {
        TYLog.d(TAG, "^^ JAVA emvDeleteFailLog IN ^^");
        TYLog.d(TAG, "pucTraceNo : " + GPMethods.bytesToHexString(pucTraceNo));
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvDeleteFailLog OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvSaveTornLog(byte[] pucRecord) {
        TYLog.d(TAG, "^^ JAVA emvSaveTornLog IN ^^");
        TYLog.d(TAG, "pucRecord : " + GPMethods.bytesToHexString(pucRecord));
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvSaveTornLog OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvReadTornLogByIndex(int uiIndex, byte[] pucTornLog) {
        TYLog.d(TAG, "^^ JAVA emvReadTornLogByIndex IN ^^");
        TYLog.d(TAG, "uiIndex : " + uiIndex);
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvReadTornLogByIndex OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvDeleteTornLogByIndex(int uiIndex) {
        TYLog.d(TAG, "^^ JAVA emvDeleteTornLogByIndex IN ^^");
        TYLog.d(TAG, "uiIndex : " + uiIndex);
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvDeleteTornLogByIndex OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvDeleteAllTornLog() {
        TYLog.d(TAG, "^^ JAVA emvDeleteAllTornLog IN ^^");
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvDeleteAllTornLog OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvGetTornLogSum() {
        TYLog.d(TAG, "^^ JAVA emvGetTornLogSum IN ^^");
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvGetTornLogSum OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvSetDelayMs(int uiDelayMs) {
        TYLog.d(TAG, "^^ JAVA emvSetDelayMs IN ^^");
        TYLog.d(TAG, "uiDelayMs : " + uiDelayMs);
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvSetDelayMs OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvGetSysTimer() {
        TYLog.d(TAG, "^^ JAVA emvGetSysTimer IN ^^");
        TYLog.d(TAG, "^^ JAVA emvGetSysTimer OUT ^^");
        return (int) SystemClock.elapsedRealtime();
    }

    @Override
    public int emvSendPack(int ucCmd, byte[] pucData) {
        TYLog.d(TAG, "^^ JAVA emvSendPack IN ^^");
        TYLog.d(TAG, "ucCmd : " + ucCmd);
        TYLog.d(TAG, "pucData : " + GPMethods.bytesToHexString(pucData));
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvSendPack OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvRecvPack(byte[] pucCmd, byte[] pucData) {
        TYLog.d(TAG, "^^ JAVA emvRecvPack IN ^^");
        TYLog.w(TAG, "not implements");
        TYLog.d(TAG, "^^ JAVA emvRecvPack OUT ^^");
        return TY_OK;
    }

    /**
     * 按ECB方式处理pucData，结果写回pucData；pucVector和ucMode未使用
     */
    @Override
    public int emvAlgDes(byte[] pucVector, byte[] pucKey, byte[] pucData, int ucMode) {
        TYLog.d(TAG, "^^ JAVA emvAlgDes IN ^^");
        TYLog.d(TAG, "pucVector : " + GPMethods.bytesToHexString(pucVector));
        TYLog.d(TAG, "pucKey : " + GPMethods.bytesToHexString(pucKey));
        TYLog.d(TAG, "pucData in : " + GPMethods.bytesToHexString(pucData));
        TYLog.d(TAG, "ucMode : " + ucMode);
        byte[] data = null;
        String str = null;
        String key = GPMethods.bytesToHexString(pucKey);
        // Key and data are converted to hex strings for GPMethods.desecb. A result that is empty
        // or whose length is not a multiple of 8 characters returns TY_ERR and leaves pucData
        // unchanged.
        String source = GPMethods.bytesToHexString(pucData);
        str = GPMethods.desecb(key, source, 0);
        if (str == null || str.length() <= 0 || str.length() % 8 != 0) {
            TYLog.e(TAG, "^^ JAVA emvAlgDes ERROR ^^");
            return TY_ERR;
        }
        data = GPMethods.str2bytes(str);
        System.arraycopy(data, 0, pucData, 0, data.length);
        TYLog.d(TAG, "pucData out : " + Arrays.toString(pucData));
        TYLog.d(TAG, "^^ JAVA emvAlgDes OUT ^^");
        return TY_OK;
    }

    @Override
    public int emvAlgAes(byte[] pucVector, byte[] pucKey, byte[] pucData, int ucMode) {
        TYLog.d(TAG, "^^ JAVA emvAlgDes IN ^^");
        TYLog.d(TAG, "pucVector : " + GPMethods.bytesToHexString(pucVector));
        TYLog.d(TAG, "pucKey : " + GPMethods.bytesToHexString(pucKey));
        TYLog.d(TAG, "pucData in : " + GPMethods.bytesToHexString(pucData));
        TYLog.d(TAG, "ucMode : " + ucMode);
        TYLog.d(TAG, "pucData out : " + Arrays.toString(pucData));
        TYLog.d(TAG, "^^ JAVA emvAlgDes OUT ^^");
        return TY_OK;
    }

    /**
     * The decimal amount from the listener is left-padded with zeros and then read as hex. Each
     * pair of decimal digits therefore becomes one byte, so an amount of 1234 ends with the bytes
     * 0x12 0x34. A listener must already be set.
     */
    public int emvInputAmount(byte[] pucAmount) {
        TYLog.d(TAG, "^^ JAVA emvInputAmount IN ^^");
        TYLog.d(TAG, "pucAmount in : " + GPMethods.bytesToHexString(pucAmount));
        long amount = mEmvTransListener.onInputAmount();
        byte[] amBytes = GPMethods.str2bytes(GPMethods.paddingLeft0("" + amount, 6));
        System.arraycopy(amBytes, 0, pucAmount, 0, amBytes.length);
        TYLog.d(TAG, "pucAmount out : " + GPMethods.bytesToHexString(pucAmount));
        TYLog.d(TAG, "^^ JAVA emvInputAmount OUT ^^");
        return TY_OK;
    }

    /**
     * Blocks the calling thread until the pin pad callback fires. Any running pin pad process is
     * killed first, and the method polls every 10 ms until that process has gone, so the new
     * session does not overlap an old one.
     */
    private PINResult startPinPad() {
        int pid = getPidByPackageName(mContext, PINPAD_PACKAGE);
        // 密码键盘进程已在运行时先结束它并等待退出
        if (pid != -1 && isProcessExist(mContext, pid)) {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.killBackgroundProcesses(PINPAD_PACKAGE);
            while (isProcessExist(mContext, pid)) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            TYLog.d(TAG, "PinPad not running, start PinPad");
        }
        // Both fields are cleared before the pin pad starts, so neither the wait loop nor the
        // caller can see a result from an earlier session.
        pinResult = null;
        pinFlag = false;
        // The pin pad gets a "60" timeout string, sound, offline-PIN mode and a display bar.
        Bundle bundle = new Bundle();
        bundle.putString("timeout", "60");
        bundle.putBoolean("isHasSound", true);
        bundle.putBoolean("isOfflinePin", true);
        bundle.putBoolean("withDisplayBar", true);
        PinPadDeviceImpl.getInstance().startPinPad(bundle, new PinPadResultListener() {
            @Override
            public void onKeyDown(int count) {
                TYLog.d(TAG, "input count : " + count);
            }

            @Override
            public void onGetPinPadResult(PinPadResult paramPinPadResult) {
                TYLog.d(TAG, "PinPadResult : " + paramPinPadResult.toString());
                pinResult = new PINResult();
                pinResult.setResultCode(paramPinPadResult.getResultCode());
                if (!TextUtils.isEmpty(paramPinPadResult.getPinBlock())) {
                    pinResult.setPindata(GPMethods.str2bytes(paramPinPadResult.getPinBlock()));
                }
                pinFlag = true;
            }
        });
        // 等待密码键盘回调结果
        while (!pinFlag) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        return pinResult;
    }

    /**
     * Scans the running app processes for a matching pid. Returns false when the ActivityManager
     * is unavailable.
     */
    private boolean isProcessExist(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : lists) {
                if (appProcess.pid == pid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the pid of the first running process whose name equals pkgName exactly. Returns -1
     * for a null context, an empty name, or no match.
     */
    private int getPidByPackageName(Context ctx, String pkgName) {
        if (ctx == null || pkgName == null || pkgName.length() == 0) {
            return -1;
        }
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo amProcess : am.getRunningAppProcesses()) {
            if (amProcess.processName.equals(pkgName)) {
                return amProcess.pid;
            }
        }
        return -1;
    }

}
