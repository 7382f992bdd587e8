/*
 * Singleton wrapper over DeviceApi for card reading. It opens and closes the magnetic stripe, IC
 * and contactless channels, and drives IC, RF and PSAM cards with power and APDU calls. It also
 * handles Mifare block and value operations, and reads and encrypts track data. Most methods
 * forward to DeviceApi, narrowing int arguments to single bytes. openReader and closeReader judge
 * each channel by the status word 0x9000. A static CardAtr keeps the ATR taken from a raw power-on
 * response, and getAtr returns it as hex.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import com.cylalix.smartpos.emv.function.EmvTerminalImpl;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.ATR;
import com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.Arrays;

/**
 * 刷卡相关工具类
 */

public class CardReaderHelper {

    private final String TAG = this.getClass().getSimpleName();
    private final DeviceApi mDeviceApi;
    private static CardReaderHelper mCardReaderHelper;
    private final TerminalApi mTerminalApi;

    private CardReaderHelper(DeviceApi api, TerminalApi terminalApi) {
        this.mDeviceApi = api;
        this.mTerminalApi = terminalApi;
    }

    /**
     * Double-checked singleton; the DeviceApi and TerminalApi passed on later calls are ignored
     * once the instance exists.
     */
    public static CardReaderHelper getInstance(DeviceApi api, TerminalApi terminalApi) {
        if (mCardReaderHelper == null) {
            synchronized (CardReaderHelper.class) {
                if (mCardReaderHelper == null) {
                    mCardReaderHelper = new CardReaderHelper(api, terminalApi);
                }
            }
        }
        return mCardReaderHelper;
    }

    /**
     * Opens the channels in order MSR, IC, RF after clearing the EMV isRF/isIC flags. The first
     * response whose status is not 0x9000 closes all three channels and returns false, without
     * trying the remaining channels. A null response, or a null mDeviceApi, counts as success.
     * Example: with MSR and IC requested, if openIC returns 0x6A82, all channels are closed and
     * the result is false.
     */
    public boolean openReader(boolean isOpenMSR, boolean isOpenIc, boolean isOpenRF) {
        EmvTerminalImpl.isRF = false;
        EmvTerminalImpl.isIC = false;
        CommandResponseData crd = null;
        if (isOpenMSR) {
            if (mDeviceApi != null) {
                crd = mDeviceApi.openMsc();
                TYLog.d(TAG, "打开磁条卡通道:" + (crd == null ? "null" : crd.getStatusCode()));
            }
            if (crd != null && crd.getStatusCode() != 0x9000) {
                closeReader(true, true, true);
                return false;
            }
        }
        if (isOpenIc) {
            if (mDeviceApi != null) {
                crd = mDeviceApi.openIC();
                TYLog.d(TAG, "打开IC卡通道:" + (crd == null ? "null" : crd.getStatusCode()));
            }
            if (crd != null && crd.getStatusCode() != 0x9000) {
                closeReader(true, true, true);
                return false;
            }
        }
        if (isOpenRF) {
            if (mDeviceApi != null) {
                crd = mDeviceApi.openNFC();
                TYLog.d(TAG, "打开NFC通道:" + (crd == null ? "null" : crd.getStatusCode()));
            }
            if (crd != null && crd.getStatusCode() != 0x9000) {
                closeReader(true, true, true);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取上一次上电获取到的ATR
     *
     * @return
     */
    public String getAtr() {
        // Reads the shared static ATR, not per-instance state; null means no ATR has been stored
        // since the last clear.
        byte[] atr = cardAtr.getAtr();
        if (atr == null) {
            return null;
        }
        return GPMethods.bytesToHexString(atr);
    }

    /**
     * Static and shared by every caller of this class, so the ATR stored from one power-on is
     * visible everywhere until replaced.
     */
    public static final CardAtr cardAtr = new CardAtr();

    public static class CardAtr {
        private final ATR atr;

        public CardAtr() {
            atr = new ATR();
        }

        public byte[] getAtr() {
            return atr.getAtr();
        }

        /**
         * Byte 4 of the buffer is the ATR length and the ATR starts at byte 5. Example: {x, x, x,
         * x, 0x03, A, B, C} stores {A, B, C}. A null buffer, a buffer shorter than 5 bytes, or a
         * length byte of zero or negative clears the ATR. Because Java bytes are signed, any
         * length of 0x80 or more clears it too. A length beyond the buffer end is zero-padded by
         * copyOfRange.
         */
        public void setAtr(byte[] _buffer) {
            if (_buffer != null && _buffer.length >= 5) {
                if (_buffer[4] > 0) {
                    atr.setAtr(Arrays.copyOfRange(_buffer, 5, _buffer[4] + 5));
                } else {
                    atr.setAtr(null);
                }
            } else {
                atr.setAtr(null);
            }
        }
    }

    /**
     * Every requested channel is closed even if an earlier one fails. The result is true if any
     * requested channel answered 0x9000, not only when all did. Example: MSR returns 0x9000 and IC
     * fails, so the result is true with a failure logged for IC. If mDeviceApi is null, crd stays
     * null and each requested channel logs a failure.
     */
    public boolean closeReader(boolean isCloseMSR, boolean isCloseIc, boolean isCloseRF) {
        boolean result = false;
        CommandResponseData crd = null;
        if (isCloseMSR) {
            if (mDeviceApi != null) {
                crd = mDeviceApi.closeMsc();
                TYLog.d(TAG, "关闭磁条卡通道:" + (crd == null ? "null" : crd.getStatusCode()));
            }
            if (crd != null && crd.getStatusCode() == 0x9000) {
                result = true;
            } else {
                TYLog.e(TAG, "关闭磁条卡通道失败");
            }
        }
        if (isCloseIc) {
            if (mDeviceApi != null) {
                crd = mDeviceApi.closeIC();
                TYLog.d(TAG, "关闭IC卡通道:" + (crd == null ? "null" : crd.getStatusCode()));
            }
            if (crd != null && crd.getStatusCode() == 0x9000) {
                result = true;
            } else {
                TYLog.e(TAG, "关闭IC卡通道失败");
            }
        }
        if (isCloseRF) {
            if (mDeviceApi != null) {
                crd = mDeviceApi.closeNFC();
                TYLog.d(TAG, "关闭NFC通道:" + (crd == null ? "null" : crd.getStatusCode()));
            }
            if (crd != null && crd.getStatusCode() == 0x9000) {
                result = true;
            } else {
                TYLog.e(TAG, "关闭非接卡通道失败");
            }
        }
        return result;
    }

    public void setCardSearchedListener(TYCardSearchedListener cardSearchedListener) {
        mTerminalApi.setCardSearchedListener(cardSearchedListener);
    }

    public CardInfo subCommonGetMscData() {
        // Derives the magnetic stripe key index from the current key group: group 2 gives 2 * 5 +
        // 1 = 11.
        int index = mDeviceApi.getKeyGroup() * 5 + 1;
        return subCommonGetMscData(index);
    }

    public CardInfo subCommonGetMscData(int keyID_msc) {
        return mDeviceApi.getMscDataEx(keyID_msc);
    }

    public CommandResponseData powerOn() {
        // Powers the IC card in slot 0x00; powerOff and isCardExists use the same slot.
        return mDeviceApi.icPowerOn((byte) 0x00);
    }

    public CommandResponseData powerOff() {
        return mDeviceApi.icPowerOff(((byte) 0x00));
    }

    public CommandResponseData halt() {
        return mDeviceApi.nfcHalt();
    }

    public CommandResponseData active() {
        return mDeviceApi.nfcActive();
    }

    public CommandResponseData isCardExists() {
        return mDeviceApi.isCardExists((byte) 0x00);
    }

    public CommandResponseData getRfCardATR() {
        return mDeviceApi.getRfCardATR();
    }

    public CommandResponseData transmitIC(byte[] apdu) {
        return mDeviceApi.transmitIC(apdu);
    }

    public CommandResponseData transmitRF(byte[] apdu) {
        return mDeviceApi.transmitRF(apdu);
    }

    public CommandResponseData openPSAMCard(int index) {
        return mDeviceApi.openPSAMCard(index);
    }

    public CommandResponseData closePSAMCard(int index) {
        return mDeviceApi.closePSAMCard(index);
    }

    public CommandResponseData transmitPSAM(int index, byte[] apdu) {
        return mDeviceApi.transmitPSAM(index, apdu);
    }

    /**
     * DeviceApi takes the arguments in a different order, so model is passed before key here, both
     * indices narrowed to bytes.
     */
    public CommandResponseData verifyKey(int sectorIndex, byte[] key, int model) {
        return mDeviceApi.verifyKey((byte) sectorIndex, (byte) model, key);
    }

    public CommandResponseData readBlock(int sectorIndex, int index) {
        return mDeviceApi.readBlock((byte) sectorIndex, (byte) index);
    }

    public CommandResponseData writeBlock(int sectorIndex, int index, byte[] data) {
        return mDeviceApi.writeBlock((byte) sectorIndex, (byte) index, data);
    }

    public CommandResponseData readValue(int sectorIndex, int index) {
        return mDeviceApi.readValue((byte) sectorIndex, (byte) index);
    }

    public CommandResponseData writeValue(int sectorIndex, int index, byte[] data) {
        return mDeviceApi.writeValue((byte) sectorIndex, (byte) index, data);
    }

    /**
     * Only the low 8 bits of value are sent as a one-byte array: 300 becomes 44, and decreaseValue
     * narrows the same way.
     */
    public CommandResponseData increaseValue(int sectorIndex, int index, int value) {
        return mDeviceApi.increaseValue((byte) sectorIndex, (byte) index, new byte[]{(byte) value});
    }

    public CommandResponseData decreaseValue(int sectorIndex, int index, int value) {
        return mDeviceApi.decreaseValue((byte) sectorIndex, (byte) index, new byte[]{(byte) value});
    }

    public CommandResponseData readMifareUltralightCard(int index) {
        return mDeviceApi.readMifareUltralightCard((byte) index);
    }

    public CommandResponseData writeMifareUltralightCard(int index, byte[] data) {
        return mDeviceApi.writeMifareUltralightCard((byte) index, data);
    }

    public CommandResponseData subCommonEncTrack2Data(String data) {
        // Uses the same key-group formula as subCommonGetMscData, so both pick the same key index
        // for a given group.
        int index = mDeviceApi.getKeyGroup() * 5 + 1;
        return subCommonEncTrack2Data(index, data);
    }

    public CommandResponseData subCommonEncTrack2Data(int keyid, String data) {
        return mDeviceApi.encryptTrack2Data(keyid, data);
    }
}
