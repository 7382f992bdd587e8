/*
 * Runs an EMV card transaction through a native kernel wrapper, either in one call (emvProcess) or
 * step by step (emvApplicationSelection followed by the per-stage pass-through methods). Both
 * entry points pack transaction data into a 256-byte buffer through a chain of set* helpers, each
 * writing a fixed-width slot and returning the next offset, then append optional tag-length-value
 * fields. After the one-call run, emvProcess decodes the kernel's result bytes, maps status,
 * verification method and card status words to one return code and reports it to the registered
 * listener. Online host replies are repacked as a TLV string of tags 8A, 71, 72 and 91 before
 * being passed back to the kernel. The static cardMode and processing fields and the instance flag
 * isRestart carry state between calls.
 */
package com.cylalix.smartpos.emv.trade;

import android.content.Context;
import android.text.TextUtils;

import com.cylalix.smartpos.emv.function.EmvTerminalImpl;
import com.cylalix.smartpos.emv.inter.EmvInterface;
import com.cylalix.smartpos.emv.inter.EmvTerminalInter;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.inner.model.PINResult;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.modules.emv.TransResult;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EmvProcessImpl implements EmvProcessInter, Tag {

    private final String TAG = getClass().getSimpleName();
    /**
     * Single shared instance, created on the first getInstance call; its kernel and terminal are
     * bound once in the constructor.
     */
    private static EmvProcessImpl posTradeProcess;
    private final EmvInterface emv;
    private final EmvTerminalInter emvTerminal;
    private EMVTransListener emvTransListener;
    /**
     * Static, so it blocks a second emvProcess for all callers until the first one ends;
     * emvApplicationSelection neither checks nor sets it.
     */
    private static boolean processing = false;//控制emv交易只能逐步交易

    /**
     * Hands the terminal implementation to the kernel wrapper once; setListener later updates the
     * listener on that same terminal object.
     */
    private EmvProcessImpl(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        emv = EmvInterface.getInstance();
        emvTerminal = new EmvTerminalImpl(deviceApi, terminalApi, context);
        emv.emvImplenmentsInit(emvTerminal);
    }

    /**
     * Only the arguments of the first call are used; later calls return the existing instance and
     * ignore the arguments they pass.
     */
    public static EmvProcessImpl getInstance(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        if (posTradeProcess == null) {
            posTradeProcess = new EmvProcessImpl(deviceApi, terminalApi, context);
        }
        return posTradeProcess;
    }

    @Override
    public void setListener(EMVTransListener listener) {
        TYLog.i(TAG, "-->> call setListener <<--");
        emvTransListener = listener;
        emvTerminal.setListener(listener);//添加侦听
    }

    @Override
    public void removeListener() {
        TYLog.i(TAG, "-->> call removeListener <<--");
        if (null != emvTransListener) {
            emvTransListener = null;
        }
        emvTerminal.setListener(null);//移除侦听
    }

    @Override
    public int emvGetEcBal(int slot, byte[] ecCurrencyCode, byte[] ecbal1, byte[] ecbal2, byte[] ecbal3) {
        TYLog.i(TAG, "-->> call emvGetEcBal <<--");
        emv.emvGetEcBalance(slot);
        return 0;
    }

    @Override
    public int emvReadCardLog(int slot, int retLen, byte[] readCardLog) {
        TYLog.i(TAG, "-->> call emvReadCardLog <<--");
        emv.emvGetCardLog(slot);
        return 0;
    }

    @Override
    public void process(EMVTransData transData, EMVTransListener listener) {
        TYLog.i(TAG, "-->> call process <<--");
        emvProcess(transData, listener);
    }

    /**
     * Static and only updated when PosEvent.eventType is 5 (becomes 1) or 3 (becomes 0); any other
     * event keeps the value from the previous transaction, and the initial value is 0.
     */
    public static int cardMode;
    /**
     * Set when the kernel returns -8; the next buffer built while cardMode is 1 sends a restart
     * byte of 1 and clears the flag, while a build with cardMode 0 clears it without sending it.
     */
    public boolean isRestart;

    @Override
    public int emvProcess(EMVTransData transData, EMVTransListener listener) {
        TYLog.i(TAG, "-->> call emvProcess <<--");
        int ret = 0;

        // Rejects re-entry; once set, the flag is cleared in the finally block on every exit path,
        // including exceptions.
        if (processing) {
            TYLog.w(TAG, "emv is processing");
            return -6;
        }
        processing = true;

        try {

            setListener(listener);//添加侦听

            transData.isSupportCVM();
            // Tags 5F36, 5F2A, 9F16 and 9F1C are read from this map into fixed slots and every
            // other entry goes to the extension area; a null map is replaced so those lookups
            // return null instead of throwing.
            Map<String, Object> mapTransParam = transData.getExtField();
            if (mapTransParam == null) {
                mapTransParam = new HashMap<>();
            }
            emv.emvKernelInit();

            // Zero-filled, so any slot a helper skips by only advancing the offset reaches the
            // kernel as zeros. With cardMode 0 or 1 the fixed header ends at offset 97 (2 mode
            // bytes, 6 flags, 1 type, 1 exponent, 41 name, 3 trace, 6+6 amounts, 2 currency, 3
            // date, 3 time, 15 merchant, 8 terminal), followed by the extension length byte and
            // data.
            byte[] tradeData = new byte[256];
            int index = 0;

            // Fixes the layout of the first two buffer bytes written by setTradeProcess, so it has
            // to run before that call.
            if (PosEvent.eventType == 5) {
                cardMode = 1;
            } else if (PosEvent.eventType == 3) {
                cardMode = 0;
            }
            //IC/QPBOC交易
            index = setTradeProcess(tradeData, index, transData.getFlow());
            //联机/脱机交易
            index = setCardAuth(tradeData, index, transData.isCardAuth());
            //是否支持电子现金
            index = setEcSupport(tradeData, index, transData.isSupportEC());
            //是否强制联机
            index = setForceOnline(tradeData, index, transData.isForceOnline());
            //强制联机PIN
            index = setForceOnlinePin(tradeData, index);
            //是否持卡人确认
            index = setCardConfirm(tradeData, index);
            //IC脚本是否重做
            index = setKernelRestart(tradeData, index);

            //交易类型
            index = setTransType(tradeData, index, transData.getTransType());
            //交易币种指数
            index = setTransCurrExp(tradeData, index, (String) mapTransParam.get("5F36"));
            //商户名称
            index = setMerName(tradeData, index);
            //流水号
            index = setTraceNo(tradeData, index, transData.getTraceNo());
            //授权/消费金额
            index = setAmount(tradeData, index, transData.getAmount());
            //其他金额
            index = setOtherAmount(tradeData, index, transData.getOtherAmount());
            //交易币种代码
            index = setTransCurrCode(tradeData, index, (String) mapTransParam.get("5F2A"));
            //交易日期
            index = setTransDate(tradeData, index, transData.getTransDate());
            //交易时间
            index = setTransTime(tradeData, index, transData.getTransTime());
            //商户号
            index = setMerNo(tradeData, index, (String) mapTransParam.get("9F16"));
            //终端号
            index = setTerNo(tradeData, index, (String) mapTransParam.get("9F1C"));
            //前8域后的扩展域
            setExtField(tradeData, index, mapTransParam);

            // This return value becomes the result unless the status mapping below replaces it; -8
            // is kept as is and marks the transaction for a kernel restart.
            ret = emv.emvProcess(tradeData);

            // Result layout: kernel, status, verification method, command, three error levels, one
            // skipped byte, two status-word bytes, then the identify byte.
            byte[] res = emv.emvGetKernelProcessResult();
            int index2 = 0;
            int ucKernel = res[index2++];
            int ucStatus = res[index2++];
            int ucCvm = res[index2++];
            int ucCmd = res[index2++];
            int ucErrL1 = res[index2++];
            int ucErrL2 = res[index2++];
            int ucErrL3 = res[index2++];
            index2++;//跳过一个字节
            // Masking with 0xff keeps bytes above 0x7F positive: bytes 0x6A and 0x82 give
            // 256*106+130 = 27266 = 0x6A82, the form the getCmd02 to getCmd04 tables switch on.
            int aucSw1Sw2 = 256 * (res[index2++] & 0xff) + (res[index2++] & 0xff);
            int ucIdentify = res[index2++];

            // A -8 return forces status 32 for the listener while ret itself stays -8; the PIN
            // prompt and the status mapping are skipped.
            if (ret == -8) {
                isRestart = true;
                ucStatus = 32;
            } else {
                // On the IC path a verification byte of 32 triggers a PIN request through the
                // listener with true and 3; result codes -1 and -3 set error level 3 to 2, -2 sets
                // it to 1, and all three force status 64, which then falls into the last branch
                // below. Other codes leave the kernel's values.
                if (cardMode == 1 && ucCvm == 32) {
                    if (emvTransListener != null) {
                        PINResult pinResult = emvTransListener.onCardHolderPwd(true, 3);
                        switch (pinResult.getResultCode()) {
                            case -1:
                            case -3:
                                ucErrL3 = 2;
                                ucStatus = 64;
                                break;
                            case -2:
                                ucErrL3 = 1;
                                ucStatus = 64;
                                break;
                        }
                    }
                }
                // Status 16, 32 and 48 map to 0, -1 and 1; any other status is mapped only for
                // kernel 7, otherwise the kernel's return is kept.
                if (ucStatus == 16) {//脱机成功
                    ret = 0;
                } else if (ucStatus == 32) {//脱机失败
                    ret = -1;
                } else if (ucStatus == 48) {
                    ret = 1;
                } else {
                    if (ucKernel == 7) {
                        ret = getQUICSRes(ucErrL2, ucCmd, aucSw1Sw2);
                    }
                }
            }

            //结果返回
            TransResult transResult = new TransResult();
            // Carries the possibly overridden error level 3 plus the kernel's other raw fields;
            // the listener receives the status separately, after the -8 and PIN overrides.
            transResult.setKernelType(ucKernel);
            transResult.setResultCode(ret);
            transResult.setErrL1(ucErrL1);
            transResult.setErrL2(ucErrL2);
            transResult.setSw1Sw2(aucSw1Sw2);
            transResult.setErrL3(ucErrL3);
            transResult.setCvm(ucCvm);
            transResult.setCmd(ucCmd);
            transResult.setIdentify(ucIdentify);
            if (null != emvTransListener) {
                emvTransListener.onTransResult(ucStatus, transResult);
            }
        } catch (Exception e) {
            // Any exception from buffer building, the kernel call or result decoding ends the run
            // with -1; the listener is told only if onTransResult was already reached.
            e.printStackTrace();
            ret = -1;
        } finally {
            // Runs on every exit, so the listener set at the start is detached and the next
            // emvProcess can start.
            removeListener();
            processing = false;
        }
        TYLog.i(TAG, "-->> emvProcess out");
        return ret;
    }

    @Override
    public int tradeResponse(String field39, String field55) {
        TYLog.i(TAG, "-->> call tradeResponse <<--");
        StringBuilder sb = new StringBuilder();
        // Tag 8A holds the raw bytes of field39 as given and always comes first in the packed
        // string.
        String tlv_39 = TlvUtils.packet("8A", field39.getBytes());
        sb.append(tlv_39);

        if (!TextUtils.isEmpty(field55)) {
            // Only one-byte tags 71, 72 and 91 are kept from field55, in their original order;
            // every other tag is dropped, including two-byte tags, whose parsed value never
            // matches these cases.
            List<Tlv> tlvs = TlvUtils.builderTlvList(field55);
            int tag;
            Tlv tlv;
            for (Tlv tLv : tlvs) {
                tlv = tLv;
                tag = Integer.parseInt(tlv.getTag(), 16);
                switch (tag) {
                    case 0x71:
                        String tlv_71 = TlvUtils.packet("71", tlv.getValue());
                        sb.append(tlv_71);
                        break;
                    case 0x72:
                        String tlv_72 = TlvUtils.packet("72", tlv.getValue());
                        sb.append(tlv_72);
                        break;
                    // 145 is 0x91. When this entry's length is 8, the hex form of field39 is
                    // appended to the value before repacking; other lengths pass through
                    // unchanged.
                    case 145:
                        int tagLen = tlv.getLength();
                        String value = tlv.getValue();
                        if (tagLen == 8) {//需要将39域内容附上
                            value += GPMethods.str2HexStr(field39);
                        }
                        String tlv_91 = TlvUtils.packet("91", value);
                        sb.append(tlv_91);
                        break;
                    default:
                        break;
                }

            }
        }
        TYLog.i(TAG, "tlv :" + sb.toString());
        // The packed hex string is converted back to bytes for the kernel.
        emv.emvAfterOnlineProcess(GPMethods.str2bytes(sb.toString()));


        // Only the status byte at offset 1 decides what this method returns.
        byte[] res = emv.emvGetKernelProcessResult();
        int index2 = 0;
        int ucKernel = res[index2++];
        int ucStatus = res[index2++];
        int ucCvm = res[index2++];
        int ucCmd = res[index2++];
        int ucErrL1 = res[index2++];
        int ucErrL2 = res[index2++];
        int ucErrL3 = res[index2++];
        int aucSw1Sw2 = 256 * res[index2++] + res[index2++];
        int ucIdentify = res[index2++];

        TYLog.i(TAG, "ucStatus : " + ucStatus);
        return ucStatus;
    }

    @Override
    public void emvCancel() {
    }

    @Override
    public int getEmvHashCode() {
        return 0;
    }

    @Override
    public int emvSetTlv(int usTag, byte[] data) {
        TYLog.i(TAG, "-->> call emvSetTlv <<--");
        return emv.emvSetTlv(usTag, data);
    }

    @Override
    public byte[] emvGetTlv(int usTag) {
        TYLog.i(TAG, "-->> call emvGetTlv <<--");
        return emv.emvGetTlv(usTag);
    }

    @Override
    public void emvLogSwitch(boolean isLogOn) {
        TYLog.i(TAG, "-->> call emvLogSwitch <<--");
        if (isLogOn) {
            emv.jniEmvLogSwitch(1);
        } else {
            emv.jniEmvLogSwitch(0);
        }
    }


    /********************* private function *****************************/
    private int setTradeProcess(byte[] buf, int index, int flow) {
        // Writes two bytes, a flow byte then a mode byte. With cardMode 0, flow 2 gives 1 and any
        // other flow 0, then 0; with cardMode 1, flow 4 gives 3 and any other flow 2, then 1. Any
        // other cardMode writes nothing, which shifts every later slot two bytes earlier.
        if (cardMode == 0) {//QPBOC
            // The contactless path drops any pending restart, so a -8 only affects a later IC
            // build.
            isRestart = false;
            if (flow == 1) {
                buf[index++] = 0;
            } else if (flow == 2) {
                buf[index++] = 1;
            } else {
                buf[index++] = 0;
            }
            buf[index++] = 0;
        } else if (cardMode == 1) {//IC
            if (flow == 3) {
                buf[index++] = 2;
            } else if (flow == 4) {
                buf[index++] = 3;
            } else {
                buf[index++] = 2;
            }
            buf[index++] = 1;
        }
        return index;
    }

    /**
     * Each of these flag helpers writes one byte, 1 for true and 0 for false, at the given offset
     * and returns the offset after it.
     */
    private int setCardAuth(byte[] buf, int index, boolean cardAuth) {
        if (cardAuth) {//联机
            buf[index++] = 1;
        } else {//脱机
            buf[index++] = 0;
        }
        return index;
    }

    private int setEcSupport(byte[] buf, int index, boolean ecSupport) {
        if (ecSupport) {//支持
            buf[index++] = 1;
        } else {//不支持
            buf[index++] = 0;
        }
        return index;
    }

    private int setForceOnline(byte[] buf, int index, boolean forceOnline) {
        if (forceOnline) {//支持
            buf[index++] = 1;
        } else {//不支持
            buf[index++] = 0;
        }
        return index;
    }

    /**
     * Always 0, so this buffer never requests a forced online PIN.
     */
    private int setForceOnlinePin(byte[] buf, int index) {
        buf[index++] = 0;
        return index;
    }

    /**
     * Fixed at 1 for every transaction; callers have no parameter to change it.
     */
    private int setCardConfirm(byte[] buf, int index) {
        buf[index++] = 1;
        return index;
    }

    private int setKernelRestart(byte[] buf, int index) {
        // Consumes the flag set by a -8 kernel return, so the restart byte is 1 for exactly one IC
        // build.
        if (isRestart && cardMode == 1) {
            buf[index++] = 1;
            isRestart = false;
        } else {
            buf[index++] = 0;
        }
        return index;
    }

    private int setTransType(byte[] buf, int index, byte transType) {
        buf[index++] = transType;
        return index;
    }

    /**
     * Parses the tag 5F36 value as hex, so "02" becomes 2; a value above 7F makes Byte.valueOf
     * throw NumberFormatException, and null writes 0.
     */
    private int setTransCurrExp(byte[] buf, int index, String exp) {
        if ((null != exp)) {
            buf[index++] = Byte.valueOf(exp, 16);
        } else {
            buf[index++] = 0;
        }
        return index;
    }

    /**
     * One zero byte followed by 40 skipped bytes, so the 41-byte merchant name slot is always
     * empty.
     */
    private int setMerName(byte[] buf, int index) {
        buf[index++] = 0;//商户名称
        index += 40;
        return index;
    }

    /**
     * Accepts only a value that converts to exactly 3 bytes; anything else, including a null
     * conversion, leaves the slot as zeros but still advances by 3 so later offsets stay aligned.
     */
    private int setTraceNo(byte[] buf, int index, String traceNo) {
        byte[] traceBuf = GPMethods.str2bytes(traceNo);
        if (traceBuf == null || traceBuf.length != 3) {
            index += 3;
        } else {
            buf[index++] = traceBuf[0];//流水
            buf[index++] = traceBuf[1];
            buf[index++] = traceBuf[2];
        }
        return index;
    }

    /**
     * Copies six bytes from the converted, left-zero-padded decimal string of the amount; the
     * conversion has to yield at least six bytes or the copy throws
     * ArrayIndexOutOfBoundsException.
     */
    private int setAmount(byte[] buf, int index, long amount) {
        byte[] amoBuf = GPMethods.str2bytes(GPMethods.paddingLeft0(amount + "", 6));
        buf[index++] = amoBuf[0];//授权金额
        buf[index++] = amoBuf[1];
        buf[index++] = amoBuf[2];
        buf[index++] = amoBuf[3];
        buf[index++] = amoBuf[4];
        buf[index++] = amoBuf[5];
        return index;
    }

    /**
     * Same encoding and width as setAmount, applied to the other amount.
     */
    private int setOtherAmount(byte[] buf, int index, long otherAmount) {
        byte[] amoBuf = GPMethods.str2bytes(GPMethods.paddingLeft0(otherAmount + "", 6));
        buf[index++] = amoBuf[0];//其它金额
        buf[index++] = amoBuf[1];
        buf[index++] = amoBuf[2];
        buf[index++] = amoBuf[3];
        buf[index++] = amoBuf[4];
        buf[index++] = amoBuf[5];
        return index;
    }

    /**
     * The tag 5F2A value is padded and the first two converted bytes are written; a missing value
     * leaves both bytes zero.
     */
    private int setTransCurrCode(byte[] buf, int index, String code) {
        if (null != code) {
            byte[] codeBuf = GPMethods.str2bytes(GPMethods.paddingLeft0(code, 2));
            buf[index++] = codeBuf[0];
            buf[index++] = codeBuf[1];
        } else {
            index += 2;
        }
        return index;
    }

    /**
     * Uses the caller's date only if it has exactly 8 characters, else the device's current date
     * as yyyyMMdd. The first converted byte is skipped and the next three are written, so the
     * century digits are dropped.
     */
    private int setTransDate(byte[] buf, int index, String date) {
        //设置日期
        String str;
        if (null != date && date.length() == 8) {
            str = date;
        } else {
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            str = dateFormat.format(new Date());
        }
        byte[] dateBuf = GPMethods.str2bytes(str);
        buf[index++] = dateBuf[1];//日期
        buf[index++] = dateBuf[2];
        buf[index++] = dateBuf[3];
        return index;
    }

    /**
     * Uses a six-character caller time, else the current HHmmss; all three converted bytes are
     * written.
     */
    private int setTransTime(byte[] buf, int index, String time) {
        //设置时间
        String str;
        if (null != time && time.length() == 6) {
            str = time;
        } else {
            DateFormat dateFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
            str = dateFormat.format(new Date());
        }
        byte timeBytes[] = GPMethods.str2bytes(str);
        buf[index++] = timeBytes[0];//时间
        buf[index++] = timeBytes[1];
        buf[index++] = timeBytes[2];
        return index;

    }

    /**
     * Only a 30-character value is copied, filling the 15-byte slot; any other length leaves
     * zeros. The offset advances by 15 either way.
     */
    private int setMerNo(byte[] buf, int index, String merNo) {
        if (null != merNo && merNo.length() == 30) {
            byte[] merNoBuf = GPMethods.str2bytes(merNo);
            System.arraycopy(merNoBuf, 0, buf, index, merNoBuf.length);
        }
        index += 15;
        return index;
    }

    /**
     * Only a 16-character value is copied into the 8-byte slot; the offset advances by 8 either
     * way.
     */
    private int setTerNo(byte[] buf, int index, String terNo) {
        if (null != terNo && terNo.length() == 16) {
            byte[] terNoBuf = GPMethods.str2bytes(terNo);
            System.arraycopy(terNoBuf, 0, buf, index, terNoBuf.length);
        }
        index += 8;
        return index;
    }


    /**
     * Packs every map entry except the four fixed-slot tags as TLV hex and stops at the first
     * entry that would bring the hex length to 320 or more, so at most 159 bytes are added. Key
     * order comes from the map, so which entries survive the cap depends on that order. A
     * non-empty result is written as one length byte (40 hex characters give 20) followed by the
     * bytes; an empty one writes nothing.
     */
    private int setExtField(byte[] buf, int index, Map<String, Object> mapTransParam) {
        StringBuilder sb = new StringBuilder();

        Set<String> set = mapTransParam.keySet();
        for (String tag1 : set) {
            if ("5F2A".equals(tag1)) {
                continue;
            }
            if ("5F36".equals(tag1)) {
                continue;
            }
            if ("9F16".equals(tag1)) {
                continue;
            }
            if ("9F1C".equals(tag1)) {
                continue;
            }
            // Values have to be Strings; any other type throws ClassCastException here.
            String value = (String) mapTransParam.get(tag1);
            String tlv = TlvUtils.packet(tag1, value);
            if ((tlv.length() + sb.length()) < 320) {//扩展域不能超过160字节
                sb.append(tlv);
            } else {
                break;
            }
        }

        if (sb.length() > 0) {
            buf[index++] = (byte) (sb.length() / 2);
            byte[] extBuf = GPMethods.str2bytes(sb.toString());
            if (extBuf != null && extBuf.length > 0) {
                System.arraycopy(extBuf, 0, buf, index, extBuf.length);
                index += extBuf.length;
            }
        }
        return index;
    }

    /**
     * Maps contactless kernel errors to fixed codes from error level 2, the failed command and the
     * status word; -999 means no mapping matched.
     */
    private int getQUICSRes(int ucErrL2, int ucCmd, int aucSw1Sw2) {
        int ret = -999;
        if (ucErrL2 == 1) {
            if (ucCmd == 3) {
                // Checks five tags in a fixed order and reports the first one the kernel lacks; if
                // all five are present the result stays -999.
                if (emv.emvGetTlv(0x82) == null) {
                    ret = -4045;
                } else if (emv.emvGetTlv(0x9F36) == null) {
                    ret = -4044;
                } else if (emv.emvGetTlv(0x57) == null) {
                    ret = -4043;
                } else if (emv.emvGetTlv(0x9F10) == null) {
                    ret = -4042;
                } else if (emv.emvGetTlv(0x9F26) == null) {
                    ret = -4041;
                }
            }
        } else if (ucErrL2 == 3) {
            // Commands 2, 3 and 4 each have their own status-word table; any other command keeps
            // -999.
            if (ucCmd == 2) {
                ret = getCmd02(aucSw1Sw2);
            } else if (ucCmd == 3) {
                ret = getCmd03(aucSw1Sw2);
            } else if (ucCmd == 4) {
                ret = getCmd04(aucSw1Sw2);
            }
        } else if (ucErrL2 == 4) {
            if (ucCmd == 3) {
                ret = -4000;
            }
        } else if (ucErrL2 == 5) {
            ret = -4095;
        } else if (ucErrL2 == 17) {
            ret = -4030;
        }
        return ret;
    }

    /**
     * Status-word lookup for command 2; for example 0x6A82 gives -4073 here, -4058 in getCmd03 and
     * -4015 in getCmd04. Unlisted words give -999.
     */
    private int getCmd02(int aucSw1Sw2) {
        int ret = -999;
        switch (aucSw1Sw2) {
            case 0x6283:
                ret = -4077;
                break;
            case 0x6300:
                ret = -4090;
                break;
            case 0x63C1:
                ret = -4089;
                break;
            case 0x6400:
                ret = -4076;
                break;
            case 0x6500:
                ret = -4075;
                break;
            case 0x6983:
                ret = -4088;
                break;
            case 0x6984:
                ret = -4087;
                break;
            case 0x6985:
                ret = -4080;
                break;
            case 0x6A81:
                ret = -4097;
                break;
            case 0x6A82:
                ret = -4073;
                break;
            case 0x6A83:
                ret = -4079;
                break;
            case 0x6A88:
                ret = -4078;
                break;
            case 0x9001:
                ret = -4074;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Maps the same status words as getCmd02 plus 0x6986 and 0x9408, which only this table
     * handles.
     */
    private int getCmd03(int aucSw1Sw2) {
        int ret = -999;
        switch (aucSw1Sw2) {
            case 0x6283:
                ret = -4071;
                break;
            case 0x6300:
                ret = -4064;
                break;
            case 0x63C1:
                ret = -4063;
                break;
            case 0x6400:
                ret = -4048;
                break;
            case 0x6500:
                ret = -4055;
                break;
            case 0x6983:
                ret = -4062;
                break;
            case 0x6984:
                ret = -4047;
                break;
            case 0x6985:
                ret = -4046;
                break;
            case 0x6986:
                ret = -4061;
                break;
            case 0x6A81:
                ret = -4059;
                break;
            case 0x6A82:
                ret = -4058;
                break;
            case 0x6A83:
                ret = -4057;
                break;
            case 0x6A88:
                ret = -4056;
                break;
            case 0x9001:
                ret = -4060;
                break;
            case 0x9408:
                ret = -4031;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Maps the same status-word set as getCmd02 to different codes; 0x9001 gives -4010 here.
     */
    private int getCmd04(int aucSw1Sw2) {
        int ret = -999;
        switch (aucSw1Sw2) {
            case 0x6283:
                ret = -4028;
                break;
            case 0x6300:
                ret = -4027;
                break;
            case 0x63C1:
                ret = -4026;
                break;
            case 0x6400:
                ret = -4012;
                break;
            case 0x6500:
                ret = -4011;
                break;
            case 0x6983:
                ret = -4025;
                break;
            case 0x6984:
                ret = -4024;
                break;
            case 0x6985:
                ret = -4023;
                break;
            case 0x6A81:
                ret = -4016;
                break;
            case 0x6A82:
                ret = -4015;
                break;
            case 0x6A83:
                ret = -4014;
                break;
            case 0x6A88:
                ret = -4013;
                break;
            case 0x9001:
                ret = -4010;
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public int emvApplicationSelection(EMVTransData transData, EMVTransListener listener) {
        setListener(listener);//添加侦听

        transData.isSupportCVM();
        Map<String, Object> mapTransParam = transData.getExtField();
        if (mapTransParam == null) {
            mapTransParam = new HashMap<>();
        }
        emv.emvKernelInit();

        byte[] tradeData = new byte[256];
        int index = 0;

        // Same cardMode rule as in emvProcess; it has to run before setTradeProcess.
        if (PosEvent.eventType == 5) {
            cardMode = 1;
        } else if (PosEvent.eventType == 3) {
            cardMode = 0;
        }
        //IC/QPBOC交易
        index = setTradeProcess(tradeData, index, transData.getFlow());
        //联机/脱机交易
        index = setCardAuth(tradeData, index, transData.isCardAuth());
        //是否支持电子现金
        index = setEcSupport(tradeData, index, transData.isSupportEC());
        //是否强制联机
        index = setForceOnline(tradeData, index, transData.isForceOnline());
        //强制联机PIN
        index = setForceOnlinePin(tradeData, index);
        //是否持卡人确认
        index = setCardConfirm(tradeData, index);
        //IC脚本是否重做
        index = setKernelRestart(tradeData, index);

        //交易类型
        index = setTransType(tradeData, index, transData.getTransType());
        //交易币种指数
        index = setTransCurrExp(tradeData, index, (String) mapTransParam.get("5F36"));
        //商户名称
        index = setMerName(tradeData, index);
        //流水号
        index = setTraceNo(tradeData, index, transData.getTraceNo());
        //授权/消费金额
        index = setAmount(tradeData, index, transData.getAmount());
        //其他金额
        index = setOtherAmount(tradeData, index, transData.getOtherAmount());
        //交易币种代码
        index = setTransCurrCode(tradeData, index, (String) mapTransParam.get("5F2A"));
        //交易日期
        index = setTransDate(tradeData, index, transData.getTransDate());
        //交易时间
        index = setTransTime(tradeData, index, transData.getTransTime());
        //商户号
        index = setMerNo(tradeData, index, (String) mapTransParam.get("9F16"));
        //终端号
        index = setTerNo(tradeData, index, (String) mapTransParam.get("9F1C"));
        //前8域后的扩展域
        setExtField(tradeData, index, mapTransParam);

        // Returns the kernel code unchanged; no result bytes are decoded on this path.
        return emv.emvApplicationSelection(tradeData);
    }

    @Override
    public int emvApplicationInit() {
        return emv.emvApplicationInit();
    }

    @Override
    public int emvReadApplicationData() {
        return emv.emvReadApplicationData();
    }

    @Override
    public int emvOfflineDataAuthentication() {
        return emv.emvOfflineDataAuthentication();
    }

    @Override
    public int emvProcessingRestrictions() {
        return emv.emvProcessingRestrictions();
    }

    @Override
    public int emvCardholderVerification() {
        return emv.emvCardholderVerification();
    }

    @Override
    public int emvTerminalRiskManagement() {
        return emv.emvTerminalRiskManagement();
    }

    @Override
    public int emvTerminalActionAnalysis() {
        return emv.emvTerminaAacionAnalysis();
    }

    @Override
    public int emvIssuerAuthentication(String field39, String field55) {
        StringBuilder sb = new StringBuilder();
        String tlv_39 = TlvUtils.packet("8A", field39.getBytes());
        sb.append(tlv_39);

        if (!TextUtils.isEmpty(field55)) {
            List<Tlv> tlvs = TlvUtils.builderTlvList(field55);
            int tag;
            Tlv tlv;
            for (Tlv tLv : tlvs) {
                tlv = tLv;
                tag = Integer.parseInt(tlv.getTag(), 16);
                switch (tag) {
                    case 0x71:
                        String tlv_71 = TlvUtils.packet("71", tlv.getValue());
                        sb.append(tlv_71);
                        break;
                    case 0x72:
                        String tlv_72 = TlvUtils.packet("72", tlv.getValue());
                        sb.append(tlv_72);
                        break;
                    case 145:
                        int tagLen = tlv.getLength();
                        String value = tlv.getValue();
                        if (tagLen == 8) {//需要将39域内容附上
                            value += GPMethods.str2HexStr(field39);
                        }
                        String tlv_91 = TlvUtils.packet("91", value);
                        sb.append(tlv_91);
                        break;
                    default:
                        break;
                }

            }
        }
        TYLog.i(TAG, "tlv :" + sb.toString());

        return emv.emvIssuerAuthentication(GPMethods.str2bytes(sb.toString()));
    }

    @Override
    public int emvScriptProcessing1() {
        return emv.emvScriptProcessing1();
    }

    @Override
    public int emvCompletion() {
        return emv.emvCompletion();
    }

    @Override
    public int emvScriptProcessing2() {
        return emv.emvScriptProcessing2();
    }


}
