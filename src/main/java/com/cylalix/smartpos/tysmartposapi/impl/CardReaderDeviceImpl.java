/*
 * Implements the card-reader API as one shared instance that hands work to CardReaderHelper,
 * EmvHelper and the device API and turns their results into plain codes. Card detection is
 * asynchronous: openReader arms the channels, the inner MyCardSearchedListener records the first
 * detected card into the shared mCardInfo and sets mCardFound, and readCardInfo or startSearchCard
 * poll those flags every 10 ms alongside the cancel flag raised by cancelReadCard or
 * stopSearchCard. Once a card is found, readCardInfo reads the magnetic tracks or runs the EMV
 * flow and fills mCardInfo with a response code and status. Direct card commands (power, APDU
 * transmit, Mifare blocks, PSAM) mostly return 0 when the helper reports 36864 (0x9000), 2 for bad
 * arguments and otherwise the raw status. PSAM slots 3 and 4 instead go over a local socket as
 * text AT commands.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.inner.helper.CardReaderHelper;
import com.cylalix.smartpos.tysmartposapi.inner.helper.EmvHelper;
import com.cylalix.smartpos.tysmartposapi.inner.helper.PinPadHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderDevice;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * @desc 读卡器设备
 */

public class CardReaderDeviceImpl extends BasePos implements CardReaderDevice {
    private static final String TAG = "CardReaderDeviceImpl";

    /**
     * Result object shared by the search flows and the listener. startSearchCard and readCardInfo
     * replace it with a fresh CardInfo, and the listener writes the detected type and status into
     * it. getMagCardData fills this same object, so one of those search calls must run first or
     * there is no object to write to.
     */
    private CardInfo mCardInfo;

    /**
     * Helpers are taken once in the constructor. Every method still checks mCardReaderHelper for
     * null and then falls back to a failure code, null or an untouched result.
     */
    private final CardReaderHelper mCardReaderHelper;
    private final EmvHelper mEmvHelper;
    private final PinPadHelper mPinPadHelper;

    /**
     * Lazily created single instance; see getInstance.
     */
    private static CardReaderDeviceImpl cardReaderDevice = null;

    /**
     * Channel permissions read only by readCardInfo when it opens and closes the reader. All three
     * default to true, and startSearchCard ignores them in favour of its own arguments.
     */
    private boolean mAllowMsr = true;
    private boolean mAllowIc = true;
    private boolean mAllowRf = true;

    /**
     * Raised by cancelReadCard, stopSearchCard and at the start and end of readCardInfo. The
     * polling loops stop once it is true, so a cancel issued from another thread ends a wait
     * within about one 10 ms sleep.
     */
    private boolean mIsReadCardCanceled = false;
    /**
     * Set only by MyCardSearchedListener under cardDetectLock and cleared at the start of each
     * search. Once it is true, later detections are ignored until the next search clears it.
     */
    private boolean mCardFound = false;
    /**
     * Serializes the three listener callbacks so that only the first detected card is recorded.
     */
    private final Object cardDetectLock = new Object();


    // 默认超时时间10s
    private final int TIME_OUT = 1000 * 10;

    /**
     * Runs once from getInstance; the helpers come from the device, terminal and context accessors
     * inherited from BasePos.
     */
    private CardReaderDeviceImpl() {
        mCardReaderHelper = CardReaderHelper.getInstance(getDeviceApi(), getTerminalApi());
        mEmvHelper = EmvHelper.getInstance(getDeviceApi(), getTerminalApi(), getContext());
        mPinPadHelper = PinPadHelper.getInstance(getDeviceApi(), getTerminalApi());
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building an instance.
     */
    public static CardReaderDeviceImpl getInstance() {
        if (null == cardReaderDevice) {
            synchronized (CardReaderDeviceImpl.class) {
                if (null == cardReaderDevice) {
                    cardReaderDevice = new CardReaderDeviceImpl();
                }
            }
        }
        return cardReaderDevice;
    }

    /**
     * 配置读卡器允许读哪些物理通道的卡
     *
     * @param allowMsr   true-允许磁条卡
     * @param allowIc    true-允许接触式卡
     * @param allowRfcpu true-允许非接触式IC卡
     */
    @Override
    public void setReadCardConfig(boolean allowMsr, boolean allowIc, boolean allowRfcpu) {
        // readCardInfo reads these flags again when it closes the reader at its end, so changing
        // them while a read is running changes which channels that final close touches.
        mAllowMsr = allowMsr;
        mAllowIc = allowIc;
        mAllowRf = allowRfcpu;
    }

    @Override
    public CardInfo readCard(String amount, String tradeTime, byte tradeType, byte timeout, CardReaderListener callback, Object... param) {
        // Delegates to the synchronized readCardInfo, so concurrent calls run one after another,
        // each blocking until a result, a timeout or a cancel.
        return readCardInfo(amount, tradeTime, tradeType, timeout, callback, param);
    }

    @Override
    public boolean cancelReadCard() {
        // The flag is raised before the reader is closed so that a polling readCardInfo or
        // startSearchCard loop exits on its next pass. This returns true even when there is no
        // helper, and false only if closing throws.
        try {
            if (mCardReaderHelper != null) {
                mIsReadCardCanceled = true;
                mCardReaderHelper.closeReader(true, true, true);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int startSearchCard(boolean msr, boolean ic, boolean contactlessIc, int timeout) {
        // Starts with a fresh result and clears both flags before opening, so an earlier found
        // card or cancel cannot end this search at once. A new listener is attached so detections
        // land in this result.
        mCardInfo = new CardInfo();
        if (mCardReaderHelper != null) {
            mCardReaderHelper.setCardSearchedListener(new MyCardSearchedListener());
        }
        mCardFound = false;
        mIsReadCardCanceled = false;

        if (null != mCardReaderHelper) {
            // The openReader result is not examined here, so if opening fails the loop ends only
            // by timeout or cancel.
            mCardReaderHelper.openReader(msr, ic, contactlessIc);
        }

        // timeout is in seconds and is measured on the elapsed-time clock; zero or a negative
        // value disables the limit. For example, timeout 30 stops after 30000 ms and returns 48.
        long startTime = SystemClock.elapsedRealtime();
        while (true) {
            long currentTime = SystemClock.elapsedRealtime();
            // The checks run in the order timeout, found, cancel. A card that arrives after the
            // limit has passed still yields 48, and a card found together with a cancel returns
            // the card status.
            if (timeout > 0 && currentTime - startTime >= timeout * 1000) {
                return 48;
            }
            if (mCardFound) {
                // Turns the listener's recorded type and raw status into the codes from
                // checkCardStatus.
                return checkCardStatus(mCardInfo.getCardType(), mCardInfo.getCardStatus());
            }
            if (mIsReadCardCanceled) {
                return 64;
            }
            try {
                // An interrupt is only printed and the loop carries on, so interrupting the thread
                // does not end the search.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getAtr() {
        String result = null;
        if (mCardReaderHelper != null) {
            result = mCardReaderHelper.getAtr();
        }
        return result;
    }

    @Override
    public int stopSearchCard() {
        // The cancel flag is raised before closing so that a polling loop exits. The method
        // returns 0 only when closeReader reports true, and 1 otherwise, including when there is
        // no helper.
        mIsReadCardCanceled = true;
        int result = 1;
        boolean cancel = false;
        if (mCardReaderHelper != null) {
            cancel = mCardReaderHelper.closeReader(true, true, true);
        }
        if (cancel) {
            result = 0;
        }
        return result;
    }

    @Override
    public CardInfo getMagCardData() {
        // Copies the magnetic data the helper captured into mCardInfo, the object returned by the
        // last search. A null result or a missing card number sets 01/04 and leaves any earlier
        // fields untouched.
        com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo commCardInfo = null;
        if (mCardReaderHelper != null) {
            commCardInfo = mCardReaderHelper.subCommonGetMscData();
        }
        if (commCardInfo == null || commCardInfo.getCardNumber() == null) {
            TYLog.e(TAG, "磁条卡信息读取失败");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("04");
        } else {
            TYLog.d(TAG, "成功获取磁条卡数据");
            mCardInfo.setCardNo(commCardInfo.getCardNumber());
            mCardInfo.setCardValidThru(commCardInfo.getExpiryDate());

            // Only the encrypted track values from the Ex getters are copied into the result.
            mCardInfo.setEncTrack1(commCardInfo.getEncTrack1Ex());
            mCardInfo.setEncTrack2(commCardInfo.getEncTrack2Ex());
            mCardInfo.setEncTrack3(commCardInfo.getEncTrack3Ex());

            mCardInfo.setResponseCode("00");
            mCardInfo.setResponseStatus("00");
            mCardInfo.setServiceCode(commCardInfo.getServiceCode());
        }
        return mCardInfo;
    }

    @Override
    public CardInfo getMagCardData(int keyIndex) {
        // Same as the no-argument version except that the helper receives keyIndex. readCardInfo
        // uses this form when a key index is passed in param[0].
        com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo commCardInfo = null;
        if (mCardReaderHelper != null) {
            commCardInfo = mCardReaderHelper.subCommonGetMscData(keyIndex);
        }
        if (commCardInfo == null || commCardInfo.getCardNumber() == null) {
            TYLog.e(TAG, "磁条卡信息读取失败");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("04");
        } else {
            TYLog.d(TAG, "成功获取磁条卡数据");
            mCardInfo.setCardNo(commCardInfo.getCardNumber());
            mCardInfo.setCardValidThru(commCardInfo.getExpiryDate());

            mCardInfo.setEncTrack1(commCardInfo.getEncTrack1Ex());
            mCardInfo.setEncTrack2(commCardInfo.getEncTrack2Ex());
            mCardInfo.setEncTrack3(commCardInfo.getEncTrack3Ex());

            mCardInfo.setResponseCode("00");
            mCardInfo.setResponseStatus("00");
            mCardInfo.setServiceCode(commCardInfo.getServiceCode());
        }
        return mCardInfo;
    }

    @Override
    public OperationResult powerOn() {
        // The OperationResult is returned as constructed when there is no helper or no response.
        // On 36864 (0x9000) the status becomes 0 and the data carries the ATR text; any other
        // status is kept with no data.
        OperationResult result = new OperationResult();
        CommandResponseData commonResult = null;
        if (mCardReaderHelper != null) {
            commonResult = mCardReaderHelper.powerOn();
        }
        if (commonResult != null) {
            int statusCode = commonResult.getStatusCode();
            if (statusCode == 36864) {
                String atr = (String) commonResult.getData();
                TYLog.d(TAG, "atr = " + atr);
                result.setStatusCode(0);
                result.setData(atr);
            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }

    @Override
    public int powerOff() {
        CommandResponseData commResult = null;
        // The default 1 covers a missing helper or a null response, 36864 maps to 0 and any other
        // status is returned unchanged. halt, active and the PSAM and Mifare write methods repeat
        // this mapping.
        int result = 1;

        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.powerOff();
        }

        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public int halt() {
        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.halt();
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public int active() {
        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.active();
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public int isCardExists() {
        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.isCardExists();
            if (commResult != null) {
                int code = commResult.getStatusCode();
                // When the first probe returns 0x6a81, the contact channel alone is opened, probed
                // a second time and closed again, and the second response replaces the first. Any
                // other first response is used as it is.
                if (code == 0x6a81) {
                    mCardReaderHelper.openReader(false, true, false);
                    commResult = mCardReaderHelper.isCardExists();
                    mCardReaderHelper.closeReader(false, true, false);
                }
            }
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }

        return result;
    }

    @Override
    public int isRfCardExists() {
        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            // The contactless channel is open only for the ATR request and is closed right after,
            // whatever the response. A 36864 response counts as a card present (0).
            mCardReaderHelper.openReader(false, false, true);
            commResult = mCardReaderHelper.getRfCardATR();
            mCardReaderHelper.closeReader(false, false, true);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public OperationResult transmitIC(byte[] data) {
        OperationResult result = new OperationResult();
        // A null or empty command returns 2 without reaching the helper.
        if (data == null || data.length == 0) {
            result.setStatusCode(2);
            return result;
        }

        CommandResponseData commResult = null;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.transmitIC(data);
        }
        // On 36864 the status becomes 0 and the response data is passed back as a string; other
        // statuses carry no data.
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result.setStatusCode(0);
                result.setData((String) commResult.getData());
            } else {
                result.setStatusCode(code);
            }
        }
        return result;
    }


    /**
     * Same flow as transmitIC, but over the contactless channel.
     */
    @Override
    public OperationResult transmitRF(byte[] data) {
        OperationResult result = new OperationResult();
        if (data == null || data.length == 0) {
            result.setStatusCode(2);
            return result;
        }
        CommandResponseData commResult = null;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.transmitRF(data);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result.setStatusCode(0);
                result.setData((String) commResult.getData());
            } else {
                result.setStatusCode(code);
            }
        }

        return result;
    }

    @Override
    public int openPSAMCard(int slotNum) {
        // Slots 3 and 4 are served by an AT command over the local socket and count as success
        // only if the reply text contains OK. Slots 1 and 2 go to the helper, and any other slot
        // returns 2.
        if (slotNum == 3 || slotNum == 4) {
            String psamRes = operatePSAMCard(slotNum, CMD_SET);
            return (psamRes != null && psamRes.contains("OK")) ? 0 : 1;
        }
        if (slotNum != 1 && slotNum != 2) {
            TYLog.e(TAG, "openPSAMCard param error !");
            return 2;
        }

        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.openPSAMCard(slotNum);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public int closePSAMCard(int slotNum) {
        // Mirror of openPSAMCard that sends CMD_EXIT on the socket slots.
        if (slotNum == 3 || slotNum == 4) {
            String psamRes = operatePSAMCard(slotNum, CMD_EXIT);
            return (psamRes != null && psamRes.contains("OK")) ? 0 : 1;
        }
        if (slotNum != 1 && slotNum != 2) {
            TYLog.e(TAG, "closePSAMCard param error !");
            return 2;
        }

        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.closePSAMCard(slotNum);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public OperationResult transmitPSAM(int slotNum, byte[] data) {
        OperationResult result = new OperationResult();
        // The data check comes before the slot check, so empty data returns 2 for every slot
        // number.
        if (data == null || data.length == 0) {
            TYLog.e(TAG, "transmitPSAM param error !");
            result.setStatusCode(2);
            return result;
        }
        if (slotNum == 3 || slotNum == 4) {
            // On socket slots the bytes are decoded as UTF-8 text and appended after CMD_TRANS, so
            // the command must be supplied as text characters. For example, the bytes of
            // "00A40400" on slot 3 send miscserver sendAt 0 AT+CSIM=00A40400.
            String dataStr = new String(data, StandardCharsets.UTF_8);
            TYLog.d(TAG, "dataStr = " + dataStr);

            String transmitRes = operatePSAMCard(slotNum, CMD_TRANS + dataStr);
            if (transmitRes != null && transmitRes.contains("OK")) {
                result.setStatusCode(0);
            } else {
                result.setStatusCode(1);
            }
            // The whole reply text, or null when the socket step failed, is returned as data on
            // both success and failure.
            result.setData(transmitRes);
            return result;
        }
        if (slotNum != 1 && slotNum != 2) {
            TYLog.e(TAG, "transmitPSAM param error !");
            result.setStatusCode(2);
            return result;
        }

        CommandResponseData commResult = null;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.transmitPSAM(slotNum, data);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result.setStatusCode(0);
                result.setData((String) commResult.getData());
            } else {
                result.setStatusCode(code);
            }
        }
        return result;
    }

    @Override
    public int verifyKeyA(int nSector, byte[] mifareKey) {
        // A negative sector or an empty key returns 2. The helper's third argument selects the
        // key: 0 here, and 1 in verifyKeyB.
        if (nSector < 0 || mifareKey == null || mifareKey.length == 0) {
            TYLog.e(TAG, "verifyKeyA params error !");
            return 2;
        }
        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.verifyKey(nSector, mifareKey, 0);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public int verifyKeyB(int nSector, byte[] mifareKey) {
        if (nSector < 0 || mifareKey == null || mifareKey.length == 0) {
            TYLog.e(TAG, "verifyKeyA params error !");
            return 2;
        }

        CommandResponseData commResult = null;
        int result = 1;

        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.verifyKey(nSector, mifareKey, 1);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public OperationResult readBlock(int nSector, int nBlock) {
        OperationResult result = new OperationResult();
        // Unlike the write methods, the helper status is copied as it is, so a successful read
        // reports 36864 rather than 0, together with the block data.
        if (nSector < 0 || nBlock < 0) {
            TYLog.e(TAG, "readBlock params error !");
            result.setStatusCode(2);
            return result;
        }

        CommandResponseData commResult = null;

        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.readBlock(nSector, nBlock);
        }

        if (commResult != null) {
            result.setStatusCode(commResult.getStatusCode());
            result.setData((String) commResult.getData());
        }
        return result;
    }

    @Override
    public int writeBlock(int nSector, int nBlock, byte[] data) {
        // A negative sector or block, or empty data, returns 2 before any helper call.
        if (nSector < 0 || nBlock < 0 || data == null || data.length == 0) {
            TYLog.e(TAG, "writeBlock params error !");
            return 2;
        }

        CommandResponseData commResult = null;
        int result = 1;

        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.writeBlock(nSector, nBlock, data);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public int writeValue(int nSector, int nBlock, byte[] value) {
        // Same checks and status mapping as writeBlock, applied to the value-block helper call.
        if (nSector < 0 || nBlock < 0 || value == null || value.length == 0) {
            TYLog.e(TAG, "writeValue params error !");
            return 2;
        }
        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.writeValue(nSector, nBlock, value);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public OperationResult readValue(int nSector, int nBlock) {
        OperationResult result = new OperationResult();
        if (nSector < 0 || nBlock < 0) {
            TYLog.e(TAG, "readValue params error !");
            result.setStatusCode(2);
            return result;
        }
        CommandResponseData commResult = null;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.readValue(nSector, nBlock);
        }
        if (commResult != null) {
            // As in readBlock, the status and data pass through unconverted.
            result.setStatusCode(commResult.getStatusCode());
            result.setData((String) commResult.getData());
        }
        return result;
    }

    @Override
    public int increaseValue(int nSector, int nBlock, int dValue) {
        // A negative amount is rejected with 2, while zero is passed on to the helper.
        if (nSector < 0 || nBlock < 0 || dValue < 0) {
            TYLog.e(TAG, "increaseValue params error !");
            return 2;
        }
        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.increaseValue(nSector, nBlock, dValue);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public int decreaseValue(int nSector, int nBlock, int dValue) {
        if (nSector < 0 || nBlock < 0 || dValue < 0) {
            TYLog.e(TAG, "decreaseValue params error !");
            return 2;
        }
        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.decreaseValue(nSector, nBlock, dValue);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    @Override
    public OperationResult readMifareUltralightCard(int nBlock) {
        OperationResult result = new OperationResult();
        // Only the block number is checked; the status and data pass through unconverted, as in
        // readBlock.
        if (nBlock < 0) {
            TYLog.e(TAG, "readMifareUltralightCard params error !");
            result.setStatusCode(2);
            return result;
        }
        CommandResponseData commResult = null;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.readMifareUltralightCard(nBlock);
        }
        if (commResult != null) {
            result.setStatusCode(commResult.getStatusCode());
            result.setData((String) commResult.getData());
        }
        return result;
    }

    @Override
    public int writeMifareUltralightCard(int nBlock, byte[] data) {
        if (nBlock < 0 || data == null || data.length == 0) {
            TYLog.e(TAG, "writeMifareUltralightCard params error !");
            return 2;
        }
        CommandResponseData commResult = null;
        int result = 1;
        if (mCardReaderHelper != null) {
            commResult = mCardReaderHelper.writeMifareUltralightCard(nBlock, data);
        }
        if (commResult != null) {
            int code = commResult.getStatusCode();
            if (code == 36864) {
                result = 0;
            } else {
                result = code;
            }
        }
        return result;
    }

    /**
     * Constants for the socket PSAM path: slot 3 uses phone id 0, slot 4 uses phone id 1, and
     * CMD_FORMAT builds the text sent to SOCKET_NAME.
     */
    private static final int PHONE_ID_FIRST = 0;
    private static final int PHONE_ID_SECOND = 1;
    private static final String CMD_PARAM = "miscserver";
    private static final String CMD_FORMAT = "%s sendAt %d %s";
    private static final String CMD_TRANS = "AT+CSIM=";
    private static final String CMD_SET = "AT+SPBPSAP=1";
    private static final String CMD_EXIT = "AT+SPBPSAP=0";
    private static final String SOCKET_NAME = "hidl_common_socket";

    /**
     * Picks the phone id from the slot and sends the formatted command. Slots other than 3 or 4
     * return null without opening a socket.
     */
    private String operatePSAMCard(int slotNum, String atCmd) {
        String cmd;
        String result;
        if (slotNum == 3) {
            cmd = getAtCmd(atCmd, PHONE_ID_FIRST);
        } else if (slotNum == 4) {
            cmd = getAtCmd(atCmd, PHONE_ID_SECOND);
        } else {
            cmd = null;
        }

        if (cmd == null) {
            Log.e(TAG,"cmd is null, ERROR ID");
            return null;
        }

        result = openPSAMCard(SOCKET_NAME, cmd);
        return result;
    }

    private String getAtCmd(String atCmd, int phoneId) {
        // For example, CMD_SET with phone id 1 yields "miscserver sendAt 1 AT+SPBPSAP=1".
        return String.format(CMD_FORMAT, CMD_PARAM, phoneId, atCmd);
    }

    /**
     * Connects to the named socket in the abstract namespace, writes the command and waits up to
     * TIME_OUT (10 s) for a single read of at most 2048 bytes, returned as UTF-8 text. It returns
     * null when the connect fails, when the read hits end of stream, or on any I/O error,
     * including a read timeout.
     */
    private String openPSAMCard(String socketName, String mCmd) {
        Log.d(TAG, "cmd = " + mCmd);
        LocalSocket mSocketClient = new LocalSocket();
        LocalSocketAddress mSocketAddress = new LocalSocketAddress(socketName,
                LocalSocketAddress.Namespace.ABSTRACT);
        String result = null;
        try {
            mSocketClient.connect(mSocketAddress);
        } catch (IOException ex) {
            Log.e(TAG, "connect to " + socketName + " failed", ex);
            try {
                mSocketClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        OutputStream ops = null;
        InputStream ins = null;
        byte[] buf = new byte[2048];
        try {
            Log.d(TAG, "connect " + socketName + " success");
            ops = mSocketClient.getOutputStream();
            ins = mSocketClient.getInputStream();
            ops.write((mCmd).getBytes(StandardCharsets.UTF_8));
            ops.flush();
            Log.d(TAG, " write cmd and flush done");
            // The timeout is set after the write, so it bounds only the wait for the reply.
            mSocketClient.setSoTimeout(TIME_OUT);
            // Only one read is taken, so a reply split across several writes, or longer than 2048
            // bytes, is returned only up to what that read delivers.
            int size = ins.read(buf, 0, buf.length);
            Log.d(TAG, " result read done");
            if (size != -1) {
                byte[] counterData = new byte[size];
                System.arraycopy(buf, 0, counterData, 0, size);
                String counter = new String(counterData, StandardCharsets.UTF_8);
                result = counter;
            } else {
                Log.e(TAG, " read failed");
            }
            Log.d(TAG, "count = " + size + ", result is: " + result);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ops != null) {
                    ops.close();
                }
                if (ins != null) {
                    ins.close();
                }
                // Streams and socket are closed on every path once the connect has succeeded.
                mSocketClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "handle over");
        return result;
    }

    /**
     * Synchronized, so only one read runs at a time on this instance, while the unsynchronized
     * cancel methods can end it from another thread. Each outcome is a response code (00 success,
     * 01 failure) plus a status that tells the failures apart, and most paths also pass mCardInfo
     * to callback.onReadCard.
     */
    private synchronized CardInfo readCardInfo(String amount, String tradeTime, byte tradeType, byte timeout, CardReaderListener callback, Object... param) {
        mCardInfo = new CardInfo();
        // amount may have up to 12 characters (else 01/06) and tradeTime exactly 14 (else 01/07).
        // Both checks return before the reader is touched and without calling the callback, and a
        // null argument throws here, outside the try.
        if (amount.length() > 12) {
            TYLog.e(TAG, "传入的交易金额长度不对！");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("06");
            return mCardInfo;
        }
        if (tradeTime.length() != 14) {
            TYLog.e(TAG, "传入的交易时间不对！");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("07");
            return mCardInfo;
        }
        try {
            mCardFound = false;
            // Raising the cancel flag and closing the allowed channels first ends any
            // startSearchCard loop still polling and resets the reader before a fresh listener is
            // attached.
            mIsReadCardCanceled = true;

            if (mCardReaderHelper != null) {
                mCardReaderHelper.closeReader(mAllowMsr, mAllowIc, mAllowRf);
            }

            if (mCardReaderHelper != null) {
                mCardReaderHelper.setCardSearchedListener(new MyCardSearchedListener());
            }

            // A failed open reports 01/08 and returns without the reader close at the end of the
            // method. Without a helper this check is skipped, and the wait below can end only by
            // timeout or cancel.
            if (mCardReaderHelper != null && !mCardReaderHelper.openReader(mAllowMsr, mAllowIc, mAllowRf)) {
                mCardInfo.setResponseCode("01");
                mCardInfo.setResponseStatus("08");
                if (callback != null) {
                    callback.onReadCard(mCardInfo);
                }
                return mCardInfo;
            }

            // Cleared only once the reader is open; from here on, cancelReadCard ends the wait.
            mIsReadCardCanceled = false;

            long startTime = System.currentTimeMillis();
            boolean isTimeout = false;
            // timeout is a byte of seconds, so the limit is at most 127 s; for example, 60 gives
            // 60000 ms. Zero ends after the first 10 ms sleep, and a negative value ends on the
            // first pass.
            long timeOut = timeout * 1000l;
            while (isTimeout == false && mCardFound == false && mIsReadCardCanceled == false) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - startTime > timeOut) {
                    isTimeout = true;
                    // continue re-tests the loop condition, which now fails on isTimeout.
                    continue;
                }
                Thread.sleep(10);
            }

            // A timeout takes precedence over a cancel, and a cancel over a found card, when
            // several flags are set at once.
            if (isTimeout == true) {
                TYLog.e(TAG, "刷卡超时");
                mCardInfo.setResponseCode("01");
                mCardInfo.setResponseStatus("01");
                if (callback != null) {
                    callback.onReadCard(mCardInfo);
                }
            } else if (mIsReadCardCanceled == true) {
                TYLog.e(TAG, "刷卡取消");
                mCardInfo.setResponseCode("01");
                mCardInfo.setResponseStatus("02");
                if (callback != null) {
                    callback.onReadCard(mCardInfo);
                }
            } else {
                if (mCardFound == true) {
                    int iMkIndex = -1;//默认是刷写卡主密钥
                    // If param[0] is an Integer, it selects the key index for the magnetic data
                    // and the track 2 encryption. Otherwise -1 selects the helpers' calls without
                    // an index.
                    if (param != null && param.length > 0 && param[0] instanceof Integer) {
                        iMkIndex = (Integer) param[0];
                    }
                    // Type codes come from the listener: 01 magnetic, 02 contact IC, 03
                    // contactless. A null type is reported as 01/03.
                    String detectedCardType = mCardInfo.getCardType();

                    TYLog.i(TAG, "寻到卡");
                    if (callback != null) {
                        callback.onReadCardType(mCardInfo);
                    }

                    // The callback can cancel after seeing the card type. A cancel here reports
                    // 01/02 and returns without the reader close at the end.
                    if (mIsReadCardCanceled == true) {
                        TYLog.e(TAG, "刷卡取消");
                        mCardInfo.setResponseCode("01");
                        mCardInfo.setResponseStatus("02");
                        if (callback != null) {
                            callback.onReadCard(mCardInfo);
                        }
                        return mCardInfo;
                    }

                    if (detectedCardType == null) {
                        TYLog.e(TAG, "获取卡片类型失败");
                        mCardInfo.setResponseCode("01");
                        mCardInfo.setResponseStatus("03");
                        if (callback != null) {
                            callback.onReadCard(mCardInfo);
                        }
                    } else if(detectedCardType.equals("01")) {
                        TYLog.i(TAG, "准备读取磁条卡信息");
                        com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo commCardInfo1 = null;
                        // Magnetic branch: success copies the number, expiry, encrypted tracks and
                        // service code and sets 00/00, while a null result or a missing number
                        // sets 01/04. The callback receives mCardInfo in both cases.
                        if (mCardReaderHelper != null) {
                            if (iMkIndex != -1) {
                                commCardInfo1 = mCardReaderHelper.subCommonGetMscData(iMkIndex);
                            } else {
                                commCardInfo1 = mCardReaderHelper.subCommonGetMscData();
                            }
                        }

                        if (commCardInfo1 == null || commCardInfo1.getCardNumber() == null) {
                            TYLog.e(TAG, "磁条卡信息读取失败");
                            mCardInfo.setResponseCode("01");
                            mCardInfo.setResponseStatus("04");
                        } else {
                            TYLog.i(TAG, "成功获取磁条卡数据");
                            mCardInfo.setCardNo(commCardInfo1.getCardNumber());
                            mCardInfo.setCardValidThru(commCardInfo1.getExpiryDate());

                            mCardInfo.setEncTrack1(commCardInfo1.getEncTrack1Ex());
                            mCardInfo.setEncTrack2(commCardInfo1.getEncTrack2Ex());
                            mCardInfo.setEncTrack3(commCardInfo1.getEncTrack3Ex());

                            mCardInfo.setResponseCode("00");
                            mCardInfo.setResponseStatus("00");
                            mCardInfo.setServiceCode(commCardInfo1.getServiceCode());
                        }

                        if (callback != null) {
                            callback.onReadCard(mCardInfo);
                        }
                    } else {
                        // Type codes other than 01, 02 and 03 set no response status and call no
                        // callback; the method then only closes the reader and returns.
                        if (detectedCardType.equals("02")||detectedCardType.equals("03")) {
                            if (detectedCardType.equals("02")) {
                                TYLog.i(TAG, "准备读取IC卡信息");
                            } else if (detectedCardType.equals("03")) {
                                TYLog.i(TAG, "准备读取非接卡信息");
                            }
                            TYLog.i(TAG,"before process");
                            TYLog.i(TAG,"cardType:"+detectedCardType+"\namount:"+amount+"\ntradeTime:"+tradeTime);
                            int result1=-1;
                            if(mEmvHelper!=null){

                                // Contact cards run the EMV flow in mode 0 and contactless cards
                                // in mode 1. The amount is parsed as an int, so it must be all
                                // digits and at most 2147483647; 999999999999, for example, passes
                                // the length check, throws here and ends as 01/10.
                                result1 = mEmvHelper.emvProcess(detectedCardType.equals("02") ? 0 : 1, Integer.parseInt(amount), tradeTime);

                            }else{
                                TYLog.e(TAG,"EmvHelper is null!");
                            }
                            TYLog.i(TAG,"emv result:"+result1);
                            TYLog.i(TAG,"after process");
                            // EMV results 0 and 1 both count as success. Anything else, including
                            // -1 when there is no EmvHelper, gives 01/05.
                            if (result1 == 0||result1==1) {

                                // The listed tags are fetched as one block, and its hex form is
                                // stored as IC data 55 in this tag order.
                                byte[] tagData = getEMVDevice().getTlvList(new int[]{0x9f26, 0x9f37, 0x9f36,
                                        0x82, 0x9f10, 0x95, 0x9f33, 0x9f02, 0x9a, 0x9c, 0x5f2a, 0x9f27, 0x9f1a, 0x9f03});

                                byte[] tlvData = getEMVDevice().getTlv(0x57);
                                byte[] tlvCardSq = getEMVDevice().getTlv(0x5f34);
                                //卡号
                                byte[] tlvCardNo = getEMVDevice().getTlv(0x5A);
                                //卡主姓名
                                byte[] tlvCardHolderName = getEMVDevice().getTlv(0x5F20);

                                // substring(4) drops the first four hex characters (two bytes) of
                                // the returned data before the text is used as track 2.
                                String tracks = GPMethods.bytesToHexString(tlvData).substring(4);
                                TYLog.i(TAG, "tracks2 length:" + tracks.length());
                                if (tracks != null) {
                                    CommandResponseData cardInfoData = null;
                                    if (mCardReaderHelper != null) {
                                        if (iMkIndex != -1) {
                                            // The helper encrypts the track text with the given
                                            // key index or its default. encTrack2 is set only when
                                            // the reply status is 0x9000 and is otherwise left
                                            // unset.
                                            cardInfoData = mCardReaderHelper.subCommonEncTrack2Data(iMkIndex, tracks);
                                        } else {
                                            cardInfoData = mCardReaderHelper.subCommonEncTrack2Data(tracks);
                                        }
                                    }
                                    TYLog.i(TAG, "statusCode:" + cardInfoData.getStatusCode());
                                    if (cardInfoData != null && cardInfoData.getStatusCode() == 0x9000) {
                                        String encTracks2 = (String) cardInfoData.getData();
                                        TYLog.i(TAG, "encTracks2:" + encTracks2);

                                        mCardInfo.setEncTrack2(encTracks2);
                                    }
                                }
                                String cardNo = GPMethods.bytesToHexString(tlvCardNo).substring(4);
                                TYLog.i(TAG, "original card number length:" + cardNo.length());
                                if (cardNo != null) {
                                    // A single trailing F is dropped from the card number; for
                                    // example, "6212345678901234567F" becomes
                                    // "6212345678901234567".
                                    if (cardNo.toUpperCase(Locale.getDefault()).endsWith("F")) {
                                        cardNo = cardNo.substring(0, cardNo.length() - 1);
                                    }
                                }
                                mCardInfo.setCardNo(cardNo);

                                String icData55 = GPMethods.bytesToHexString(tagData);

                                mCardInfo.setIcData55(icData55);

                                // The bytes after the first three are read as a number and written
                                // in decimal, left-padded to an even length; a value of 1, for
                                // example, becomes "01". Data of three bytes or fewer leaves the
                                // sequence unset.
                                if (tlvCardSq != null && tlvCardSq.length > 3) {
                                    byte[] data = Arrays.copyOfRange(tlvCardSq, 3, tlvCardSq.length);
                                    String cardSq = "" + GPMethods.bytes2Int(data);
                                    if (cardSq.length()%2 == 1) {
                                        cardSq = "0" + cardSq;
                                    }
                                    mCardInfo.setCardSequence(cardSq);
                                }

                                // The expiry is the four characters after the first lowercase d in
                                // the track hex. Track text without a d makes the index-1 access
                                // throw, which ends as 01/10.
                                String cardValidTime = tracks.split("d")[1].substring(0, 4);
                                mCardInfo.setCardValidThru(cardValidTime);
                                TYLog.i(TAG,"card type:"+mCardInfo.getCardType());
                                mCardInfo.setResponseCode("00");
                                mCardInfo.setResponseStatus("00");
                                if (tlvCardHolderName != null) {
                                    // The holder name bytes are decoded as GBK.
                                    mCardInfo.setCardHolderName(new String(tlvCardHolderName, "GBK"));
                                }
                            } else {
                                TYLog.e(TAG, "emv流程失败");
                                mCardInfo.setResponseCode("01");
                                mCardInfo.setResponseStatus("05");
                            }
                            if (callback != null) {
                                callback.onReadCard(mCardInfo);
                            }
                        }
                    }
                } else {
                    TYLog.d(TAG, "未知情况");
                    mCardInfo.setResponseCode("01");
                    mCardInfo.setResponseStatus("09");
                    if (callback != null) {
                        callback.onReadCard(mCardInfo);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the flow, such as a parse failure, reports 01/10 and still reaches
            // the reader close below.
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("10");
            if (callback != null) {
                callback.onReadCard(mCardInfo);
            }
            e.printStackTrace();
        }
        // Shared end of every path that did not return early. The cancel flag is raised, which
        // also stops any other poll, and the channels are closed according to the current mAllow
        // flags.
        mIsReadCardCanceled = true;
        if (mCardReaderHelper != null) {
            mCardReaderHelper.closeReader(mAllowMsr, mAllowIc, mAllowRf);
        }
        return mCardInfo;
    }

    /**
     * Receives detections from the helper. Each callback records only the first card, closes the
     * other channels and sets mCardFound for the polling loop.
     */
    class MyCardSearchedListener implements TYCardSearchedListener {

        @Override
        public void onICCardSearched(int result) {
            synchronized (cardDetectLock) {
                if (mCardFound) {
                    return;
                }
                TYLog.i(TAG, "found ic card!!!");

                // closeChannel takes its flags in the order IC, RF, MAG, so an IC card closes RF
                // and magnetic and leaves only the contact channel untouched.
                closeChannel(false, true, true);
                mCardFound = true;
                if (null != mCardInfo) {
                    mCardInfo.setCardType("02");
                    mCardInfo.setCardStatus(result);
                }
            }
        }

        @Override
        public void onRFCardSearched(int result) {
            synchronized (cardDetectLock) {
                if (mCardFound) {
                    return;
                }
                TYLog.i(TAG, "found rf card!!!");

                // A contactless card closes the contact and magnetic channels and leaves RF
                // untouched.
                closeChannel(true, false, true);
                mCardFound = true;
                if (null != mCardInfo) {
                    mCardInfo.setCardType("03");
                    mCardInfo.setCardStatus(result);
                }
            }
        }

        @Override
        public void onMAGCardSearched(byte[] info) {
            synchronized (cardDetectLock) {
                if (mCardFound) {
                    return;
                }
                TYLog.i(TAG, "found mag card!!!");

                // A swiped card closes all three channels and stores no status; its data is read
                // afterwards through subCommonGetMscData.
                closeChannel(true, true, true);
                mCardFound = true;
                if (null != mCardInfo) {
                    mCardInfo.setCardType("01");
                }
            }
        }
    }

    /**
     * Maps the raw detect status to a search result using status % 16. For IC (02), 0 gives 17, 1
     * gives 16 and 3 gives 18; for RF (03), 0 gives 33 and 2 gives 32; anything else, and every
     * magnetic card, gives 0. For example, IC status 0x11 has 0x11 % 16 = 1 and returns 16, while
     * a negative status never matches because Java's % keeps the sign.
     */
    private int checkCardStatus(String cardType, int cardStatus) {
        int nStatus = 0;
        if ("01".equals(cardType)) {
        }
        if ("02".equals(cardType)) {
            if (cardStatus % 16 == 0) {
                nStatus = 17;
            }
            if (cardStatus % 16 == 1) {
                nStatus = 16;
            }
            if (cardStatus % 16 == 3) {
                nStatus = 18;
            }
        }
        if ("03".equals(cardType)) {
            if (cardStatus % 16 == 0) {
                nStatus = 33;
            }
            if (cardStatus % 16 == 2) {
                nStatus = 32;
            }
        }
        return nStatus;
    }


    /**
     * 关闭指定的读卡通道
     */
    private void closeChannel(boolean ICExist, boolean RFExist, boolean MAGExist) {
        // Does nothing when no device API is available. Each true flag closes its channel directly
        // on the device API rather than through the helper.
        if (getDeviceApi() != null) {
            if (ICExist) {
                TYLog.i(TAG, "Close IC");
                getDeviceApi().closeIC();
            }
            if (RFExist) {
                TYLog.i(TAG, "Close RF");
                getDeviceApi().closeNFC();
            }
            if (MAGExist) {
                TYLog.i(TAG, "Close MAG");
                getDeviceApi().closeMsc();
            }
        }
    }
}
