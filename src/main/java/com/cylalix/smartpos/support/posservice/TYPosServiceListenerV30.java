/*
 * Receives every event from the newer POS service interface through the single onPosEvent callback
 * and dispatches on the numeric event type. Each type is first recorded in PosEvent. A card event
 * then reads a status byte from the payload, stores it in PosEvent, marks the card kind in
 * EmvTerminalImpl, updates the shared ATR held by CardReaderHelper and notifies the card listener.
 * Type 11 first asks the DeviceApi given to the constructor to start the sub-application, then
 * sets TYUpdate.isSecurityChipStart and notifies the security-chip listener. Type 9 payloads go
 * unchanged to the TYHceListener.
 */
package com.cylalix.smartpos.support.posservice;

import android.os.RemoteException;

import com.cylalix.smartpos.emv.function.EmvTerminalImpl;
import com.cylalix.smartpos.service.v30.PosServiceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYHceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.helper.CardReaderHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate.TYUpdate;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

public class TYPosServiceListenerV30 extends PosServiceListener.Stub {
    private final String TAG = TYPosServiceListenerV30.class.getSimpleName();
    
    /**
     * Only startSubApp uses this field. It may be null, and in that case the sub-application start
     * is skipped and an error is logged.
     */
    private final DeviceApi mDeviceApi;
    private TYSecurityChipStartedListener mSecurityChipStartedListener;
    private TYCardSearchedListener mCardSearchedListener;
    private TYHceListener mHceListener;

    public TYPosServiceListenerV30(DeviceApi deviceApi) {
        this.mDeviceApi = deviceApi;
    }

    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
        this.mSecurityChipStartedListener = listener;
    }

    public void setCardSearchedListener(TYCardSearchedListener listener) {
        this.mCardSearchedListener = listener;
    }

    public void setHceListener(TYHceListener listener) {
        this.mHceListener = listener;
    }

    @Override
    public void onPosEvent(int eventType, byte[] eventData) throws RemoteException {
        TYLog.d(TAG, "type : " + eventType);
        TYLog.d(TAG, "data : " + GPMethods.bytesToHexString(eventData));

        // This is set for every type, including types that no branch below handles, so
        // PosEvent.eventType always holds the most recent event received here.
        PosEvent.eventType = eventType;

        if (eventType == 11) {
            TYLog.d(TAG, ">>> security chip started <<<");

            // The sub-application start runs synchronously before the flag is set and the listener
            // is called. A failed start is only logged, so the flag is set and the listener
            // notified whether or not the start succeeded.
            startSubApp();
            TYUpdate.isSecurityChipStart = true;

            if (mSecurityChipStartedListener != null) {
                this.mSecurityChipStartedListener.onSecurityChipStarted(eventData);
            }
        } else if (eventType == 9) {
            TYLog.d(TAG, ">>> hce <<<");
            if (mHceListener != null) {
                mHceListener.onDataReported(eventData);
            }
        } else if (eventType == 2) {
            TYLog.d(TAG, ">>> onSearchMagCard <<<");
            // A magnetic card brings no ATR, so the stored ATR is cleared. Otherwise the ATR of an
            // earlier chip or contactless card would stay in place.
            CardReaderHelper.cardAtr.setAtr(null);
            if (mCardSearchedListener != null) {
                this.mCardSearchedListener.onMAGCardSearched(eventData);
            }
        } else if (eventType == 5) {
            TYLog.d(TAG, ">>> onSearchRFCard <<<");
            // The status is the third payload byte, so the payload needs at least three bytes or
            // this index throws. The whole payload, not only the status, is kept as the ATR.
            int nfcStatus = eventData[2];
            EmvTerminalImpl.isRF = true;
            PosEvent.nfcStatus = nfcStatus;
            CardReaderHelper.cardAtr.setAtr(eventData);
            if (mCardSearchedListener != null) {
                this.mCardSearchedListener.onRFCardSearched(nfcStatus);
            }
        } else if (eventType == 3) {
            TYLog.d(TAG, ">>> onSearchSmartCard <<<");
            // For non-negative bytes, % 16 keeps the low four bits, so 0x23 (35) gives 3. Java
            // bytes are signed, so 0x83 (-125) gives -13.
            int icStatus = eventData[2] % 16;
            EmvTerminalImpl.isIC = true;
            PosEvent.icStatus = icStatus;
            CardReaderHelper.cardAtr.setAtr(eventData);
            if (mCardSearchedListener != null) {
                this.mCardSearchedListener.onICCardSearched(icStatus);
            }
        }
    }

    private void startSubApp() {
        // A start command is sent only when both the injected DeviceApi and the static
        // CURRENT_SUBAPP_ID are set.
        if (mDeviceApi != null && DeviceApi.CURRENT_SUBAPP_ID != null) {
            TYLog.d(TAG, "try to start sub app:" + DeviceApi.CURRENT_SUBAPP_ID);
            CommandResponseData cd = mDeviceApi.startSubApplication(DeviceApi.CURRENT_SUBAPP_ID);
            TYLog.i(TAG, cd.toString());
            TYLog.i(TAG, cd.getStatusCode() + "");
            if (cd.getStatusCode() == 0x9000) {// 通过0x9000判断是否启动成功。
                TYLog.d(TAG, "sub app started success");
                // 获取通信模块基础参数。
                mDeviceApi.getCommonSubAppConfigParam();
            } else {
                TYLog.e(TAG, "sub app started fail");
            }
        } else {
            TYLog.e(TAG, "mDeviceApi is null or CURRENT_SUBAPP_ID is null");
        }
    }
}
