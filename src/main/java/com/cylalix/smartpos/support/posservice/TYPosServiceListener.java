/*
 * Receives callbacks from the POS service through the PosServiceListener binder interface and
 * passes the card-search and security-chip callbacks on to listeners registered through the
 * setters. The confirmation, certificate, cardholder-password, online-processing and
 * application-selection prompts get fixed answers of 0 or null. The remaining notifications do
 * nothing. The RF and smart-card callbacks also record the event in the static fields of PosEvent,
 * and the security-chip callback sets the static TYUpdate.isSecurityChipStart flag, so other code
 * can read the latest state without registering a listener. A listener can be set or replaced at
 * any time, and a null listener only skips the forwarding.
 */
package com.cylalix.smartpos.support.posservice;

import android.os.RemoteException;

import com.cylalix.smartpos.service.OnlineResult;
import com.cylalix.smartpos.service.PINResult;
import com.cylalix.smartpos.service.PosServiceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYHceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate.TYUpdate;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.List;

public class TYPosServiceListener extends PosServiceListener.Stub {
    private final String TAG = TYPosServiceListener.class.getSimpleName();

    /**
     * Listener fields start as null, and each callback checks for null before forwarding. An event
     * that arrives before its setter is called is still logged, and for RF and smart cards still
     * recorded in PosEvent, but no listener hears of it.
     */
    private TYSecurityChipStartedListener mSecurityChipStartedListener;
    private TYCardSearchedListener mCardSearchedListener;
    private TYHceListener mHceListener;

    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
        mSecurityChipStartedListener = listener;
    }

    public void setCardSearchedListener(TYCardSearchedListener listener) {
        mCardSearchedListener = listener;
    }

    public void setHceListener(TYHceListener listener) {
        mHceListener = listener;
    }

    @Override
    public int onConfirmEC() throws RemoteException {
        return 0;
    }

    @Override
    public int onConfirmCardNo(String cardNo) throws RemoteException {
        return 0;
    }

    @Override
    public int onCertVerfiy(String certType, String certNo) throws RemoteException {
        return 0;
    }

    /**
     * This callback returns null instead of a PINResult, so this side supplies no PIN;
     * onOnlineProc below likewise supplies no OnlineResult.
     */
    @Override
    public PINResult onCardHolderPwd(boolean isOnlinePin, int offlinePinLeftTimes)
            throws RemoteException {
        return null;
    }

    @Override
    public OnlineResult onOnlineProc() throws RemoteException {
        return null;
    }

    @Override
    public int onWaitAppSelect(List<String> appList, boolean isFirstSelect)
            throws RemoteException {
        return 0;
    }

    @Override
    public void onGetPinBlock(byte[] pinBlock) throws RemoteException {
    }

    @Override
    public void onSearchMagCard(byte[] magCardData) throws RemoteException {
        TYLog.i(TAG, ">>> onSearchMagCard <<<");
        // Only the length of the magnetic card data goes to the log before it reaches the listener.
        TYLog.i(TAG, "arg0 length : " + (magCardData == null ? 0 : magCardData.length));
        if (mCardSearchedListener != null) {
            mCardSearchedListener.onMAGCardSearched(magCardData);
        }
    }

    @Override
    public void onSearchRFCard(byte[] status) throws RemoteException {
        TYLog.d(TAG, ">>> onSearchRFCard <<<");
        TYLog.i(TAG, "status : " + GPMethods.bytesToHexString(status));
        // Types 5 here and 3 in onSearchSmartCard are the same numbers that
        // TYPosServiceListenerV30 assigns in its RF and smart-card branches, so code reading
        // PosEvent sees one numbering for both service versions.
        PosEvent.eventType = 5;
        // Only the first status byte is stored and forwarded, and the whole array is only logged.
        // For example, a status of {0x01, 0x00} stores and forwards 1.
        PosEvent.nfcStatus = status[0];
        if (mCardSearchedListener != null) {
            mCardSearchedListener.onRFCardSearched(status[0]);
        }
    }

    @Override
    public void onSearchSmartCard(int status) throws RemoteException {
        TYLog.i(TAG, ">>> onSearchSmartCard <<<");
        TYLog.i(TAG, "status : " + status);
        PosEvent.eventType = 3;
        // Unlike the V30 listener, the smart-card status arrives as an int and is stored and
        // forwarded unchanged, with no byte extraction.
        PosEvent.icStatus = status;
        if (mCardSearchedListener != null) {
            mCardSearchedListener.onICCardSearched(status);
        }
    }

    @Override
    public void onSecurityChipStarted(byte[] data) throws RemoteException {
        TYLog.i(TAG, ">>> onSecurityChipStarted <<<");
        TYLog.i(TAG, "arg0 : " + GPMethods.bytesToHexString(data));
        // The flag is set before the listener runs, so a listener that reads
        // TYUpdate.isSecurityChipStart already sees true.
        TYUpdate.isSecurityChipStart = true;
        if (mSecurityChipStartedListener != null) {
            mSecurityChipStartedListener.onSecurityChipStarted(data);
        }
    }

    @Override
    public void onTransResult(int result, String message) throws RemoteException {

    }

    @Override
    public void getChannelType(int channelType) throws RemoteException {

    }

    @Override
    public void onPbocTerGetInputDisp(byte[] data) throws RemoteException {

    }

}
