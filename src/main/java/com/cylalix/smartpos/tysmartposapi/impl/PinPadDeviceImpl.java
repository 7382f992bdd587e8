/*
 * Exposes the pin-pad API by turning each call into a request to one PinPadHelper and mapping the
 * device reply back to simple codes. Most methods follow one pattern. Bad input is rejected with
 * 2, the result starts at 1 for "no reply", and that becomes 0 when the reply status is 0x9000 or
 * the raw status otherwise. Methods returning OperationResult also carry the returned text in its
 * data. PIN entry on screen is asynchronous: startPinPad registers a broadcast receiver and
 * launches the keyboard activity, and the receiver passes key counts and the final result to the
 * stored listener before unregistering itself.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.helper.PinPadHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.tysecuritypin.customkeyboard.model.KeyInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lazily created singleton. The helper, the current PIN listener and the current receiver all live
 * on this one instance, so every caller in the process shares them.
 */
public class PinPadDeviceImpl extends BasePos implements PinPadDevice {

    /**
     * Class Name
     */
    private final String TAG = "PinPadDeviceImpl";

    /**
     * 密码键盘操作实例
     */
    private final PinPadHelper mPinPadHelper;

    /**
     * 安全键盘广播消息
     */
    public final String PINPAD = "com.cylalix.tysecuritypin.keyboard.result";

    /**
     * Private, so getInstance is the only way to get an instance. The helper is obtained once here
     * from the device and terminal APIs the base class supplies, and every later call reuses it.
     */
    private PinPadDeviceImpl() {
        mPinPadHelper = PinPadHelper.getInstance(this.getDeviceApi(), this.getTerminalApi());
    }

    /**
     * Double-checked creation: the first test, outside the lock, skips locking once the instance
     * exists. The second test, inside the lock, stops two racing threads from both constructing
     * one.
     */
    public static PinPadDeviceImpl getInstance() {
        if (pinPadDevice == null) {
            synchronized (PinPadDeviceImpl.class) {
                if (pinPadDevice == null) {
                    pinPadDevice = new PinPadDeviceImpl();
                }
            }
        }
        return pinPadDevice;
    }

    /**
     * Backing field for getInstance; it stays null until the first call.
     */
    private static PinPadDeviceImpl pinPadDevice = null;

    /**
     * 切换密钥索引位置
     * @param index 密钥索引
     * @return 0：成功
     *         2：不支持的密钥索引
     *         其他：失败状态码
     */
    @Override
    public int selectKeyGroup(int index) {
        // Negative indexes are refused before any device traffic, while zero and above go to the
        // helper unchecked. The result is 1 when the helper or its reply is absent, 0 on status
        // 0x9000 and otherwise the raw status, so a reply status of 0x6A80 comes back as the int
        // 27264.
        if (index < 0) {
            TYLog.d(TAG, "不支持的密钥索引");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.selectKeyGroup(index);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    /**
     * 下装主密钥
     * @param mainKey 待更新主密钥
     * @param checkValue 校验值
     * @return 0：成功
     *         2：待更新主密钥有误
     *         其他：失败状态码
     */
    @Override
    public int updateMainKey(final String mainKey, String checkValue) {
        // The length rule is applied to the trimmed text, so "" passes, a 16-character key is
        // accepted and a 15-character one returns 2. The string sent to the helper is the
        // original, untrimmed value.
        if (mainKey == null || mainKey.trim().length() % 8 != 0) {
            TYLog.d(TAG, "待更新主秘钥有误");
            return 2;
        }
        // Stays 1 if the helper is null or gives no reply.
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.updateMainKey(mainKey, checkValue);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    @Override
    public int updatePlainMainKey(String mainKey) {
        // Same length rule as updateMainKey: null, or a trimmed length that is not a multiple of
        // 8, returns 2.
        if (mainKey == null || mainKey.trim().length() % 8 != 0) {
            TYLog.d(TAG, "待更新主秘钥有误");
            return 2;
        }
        // Talks to the terminal directly instead of the helper and sends four commands in a fixed
        // order. Each must report status 0 or the method stops at once with 1, so a failure
        // partway leaves the later commands unsent.
        String cmdStr = GPMethods.bytesToHexString(new byte[]{});
        OperationResult operationResult = getPosTerminal().transceive(cmdStr);
        if (operationResult.getStatusCode() != 0) {
            return 1;
        }

        cmdStr = GPMethods.bytesToHexString(new byte[]{});
        if (getPosTerminal().transceive(cmdStr).getStatusCode() != 0) {
            return 1;
        }

        // The third command is a header followed by the key's bytes, copied into one array of
        // their combined length before hex encoding.
        byte[] cmdHead = {};
        byte[] mainKeyByte = GPMethods.str2bytes(mainKey);
        byte[] wholeCmd = new byte[cmdHead.length + mainKeyByte.length];
        System.arraycopy(cmdHead, 0, wholeCmd, 0, cmdHead.length);
        System.arraycopy(mainKeyByte, 0, wholeCmd, cmdHead.length, mainKeyByte.length);
        cmdStr = GPMethods.bytesToHexString(wholeCmd);
        if (getPosTerminal().transceive(cmdStr).getStatusCode() != 0) {
            return 1;
        }

        cmdStr = GPMethods.bytesToHexString(new byte[]{});
        if (getPosTerminal().transceive(cmdStr).getStatusCode() != 0) {
            return 1;
        }

        // Reached only after all four exchanges reported status 0.
        return 0;
    }

    /**
     * 下装工作密钥
     * @param type 工作密钥类型
     * @param key 待更新工作密钥
     * @param checkValue 校验值
     * @return 0：成功
     *         2：待更新工作密钥有误
     *         其他：失败状态码
     */
    @Override
    public int updateWorkKey(int type, String key, String checkValue) {
        // A null key, or one whose trimmed length is not a multiple of 8, returns 2. The type and
        // checkValue go on unchecked.
        if (key == null || key.trim().length() % 8 != 0) {
            TYLog.d(TAG, "待更新工作秘钥有误");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.updateWorkKey(type, key, checkValue);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    /**
     * 下装传输密钥
     * @param transKey 待更新传输密钥
     * @return 0：成功
     *         2：待更新传输密钥有误
     *         其他：失败状态码
     */
    @Override
    public int updateTransKey(String transKey) {
        // Null, or a trimmed length that is not a multiple of 8, returns 2 before the helper is
        // called.
        if (transKey == null || transKey.trim().length() % 8 != 0) {
            TYLog.d(TAG, "");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.updateTransKey(transKey);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    /**
     * 设置加解密算法标识
     * @param algorithm 加解密算法标识
     * @return 0：成功
     *         其他：失败状态码
     */
    @Override
    public int setEnAlgorithm(int algorithm) {
        // No local validation: the algorithm id goes straight to the helper and only its reply is
        // mapped, to 0 for 0x9000, the raw status otherwise and 1 for no reply.
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.setEnAlgorithm(algorithm);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    /**
     * 计算MAC<br>
     * @param data 待计算数据
     * @param calMode 计算算法
     * @param otherParams 第一个参数：初始向量，String或byte[]类型
     */
    @Override
    public OperationResult calculateMac(byte[] data, int calMode, Object... otherParams) {
        // Null or empty data gives status 2 without touching the device. If the helper is null or
        // returns nothing, the result keeps whatever status a new OperationResult holds.
        OperationResult operationResult = new OperationResult();
        if (data == null || data.length == 0) {
            TYLog.e(TAG,"待计算数据为空");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        String random = null;

        // Only the first extra argument is read. A String is passed through as the vector and a
        // byte[] is hex-encoded first; any other type, or no argument, leaves the vector null.
        if (otherParams != null && otherParams.length > 0) {
            if (otherParams[0] instanceof String) {
                random = (String) otherParams[0];
            } else if(otherParams[0] instanceof byte[]){
                random = GPMethods.bytesToHexString((byte[]) otherParams[0]);
            }
        }
        CommandResponseData comRes = null;

        if (mPinPadHelper != null) {
            // calMode is narrowed to a byte, so only its low eight bits reach the helper; 0x101
            // would be sent as 0x01.
            comRes = mPinPadHelper.calculateMac(GPMethods.bytesToHexString(data), (byte) calMode, random);
        }
        if (comRes != null) {
            int statusCode = comRes.getStatusCode();
            String mac = (String) comRes.getData();
            // On success the MAC text is stored only when non-empty, so a successful call can
            // return status 0 with no data set.
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                if (mac != null && mac.length() > 0) {
                    operationResult.setData(mac);
                }
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    /**
     * 生成随机数
     */
    @Override
    public OperationResult getRandom() {
        // Takes no input. On 0x9000 the returned text is logged and stored if non-empty; otherwise
        // the raw status is copied into the result.
        OperationResult operationResult = new OperationResult();
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.getRandom();
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            String data = (String) commandResponseData.getData();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                if (data != null && data.length() > 0) {
                    TYLog.d(TAG, "getRandom = " + data);
                    operationResult.setData(data);
                }
            } else {
                operationResult.setStatusCode(statusCode);
            }

        }
        return operationResult;
    }

    /**
     * 加密数据
     * @param keyId 密钥索引
     * @param data 被加密数据，长度不是8的倍数时补0x80及0x00
     * @param calMode 计算模式
     * @param vector 向量
     */
    @Override
    public OperationResult encryptData(int keyId, byte[] data, int calMode, byte[]... vector) {
        OperationResult operationResult = new OperationResult();
        if (data == null || data.length == 0) {
            TYLog.e(TAG, "encryptData params error!");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        // Pads to the next multiple of 8 by appending 0x80 and then zeros. For 5 bytes, newLen = 8
        // - 5 + 5 = 8, so byte 5 becomes 0x80 and bytes 6 and 7 become 0x00. For 7 bytes only the
        // single 0x80 is added, and a length that is already a multiple of 8, such as 16, is sent
        // unpadded.
        if (data.length % 8 != 0) {
            int oldLen = data.length;
            int newLen = 8 - oldLen % 8 + oldLen;
            // copyOf builds a new array, so the caller's array is left unchanged.
            data = Arrays.copyOf(data, newLen);
            Arrays.fill(data, oldLen, oldLen + 1, (byte) 0x80);
            if (newLen > oldLen + 1) {
                Arrays.fill(data, oldLen + 1, newLen, (byte) 0x00);
            }
        }

        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            // vector is forwarded as the varargs array, which is empty when the caller gives none.
            commandResponseData = mPinPadHelper.encryptData(keyId, data, calMode, vector);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            String encryptData = (String) commandResponseData.getData();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                if (encryptData != null && encryptData.length() > 0) {
                    operationResult.setData(encryptData);
                }
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    /*****************************************************************************************
     * ---------------------------------------key injection---------------------------------<br>
     * 加密KSN<br>
     * @param KSN 序列号
     * @param scatterFactor 产品分散因子
     * @return 新的sn
     */
    @Override
    public OperationResult encryptKSN(String KSN, String scatterFactor) {
        OperationResult operationResult = new OperationResult();
        // Both strings must be non-null and non-empty, or the status is 2.
        if (KSN == null || KSN.length() == 0 || scatterFactor == null || scatterFactor.length() == 0) {
            TYLog.e(TAG, "");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        // Converted with the platform default charset, so each character becomes bytes as text
        // rather than being read as hex.
        byte[] ksnBytes = KSN.getBytes();
        byte[] scatterFactorBytes = scatterFactor.getBytes();

        CommandResponseData comRes = null;
        if (mPinPadHelper != null) {
            comRes = mPinPadHelper.getEncryptedUnionDefinedTerminalSN(ksnBytes, scatterFactorBytes);
        }
        if (comRes != null) {
            int statusCode = comRes.getStatusCode();
            String data = (String) comRes.getData();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                if (data != null && data.length() > 0) {
                    operationResult.setData(data);
                }
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }


    /**
     * 启动安全键盘
     *
     * @param listener 接收键盘输入结果
     */
    @Override
    public void startPinPad(Bundle bundle, PinPadResultListener listener) {
        // The listener and receiver go into shared fields that TYBroadcastReceiver reads. A new
        // receiver is registered on the application context on each call, so it is not tied to the
        // calling activity's lifetime.
        mListener = listener;
        receiver = new TYBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PINPAD);
        getContext().getApplicationContext().registerReceiver(receiver, intentFilter);

        // The keyboard is started by an implicit action and receives the caller's bundle as
        // extras.
        Intent it = new Intent("com.cylalix.tysecuritypin.keyboard.main");
        it.putExtras(bundle);

        // From an Activity the keyboard is started for result with request code 101. Any other
        // context must add FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
        // activity from outside an Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).startActivityForResult(it, 101);
        }else {
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
        }

    }

    /**
     * 启动自定义按键布局的安全键盘
     *
     * @param keyInfos 按键信息
     * @param listener 接收键盘输入结果
     */
    @Override
    public void startPinPad(Bundle bundle, ArrayList<KeyInfo> keyInfos, PinPadResultListener listener) {
        // Same flow as the other startPinPad, but it launches a different keyboard action and adds
        // the key layout list.
        mListener = listener;
        receiver = new TYBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PINPAD);
        getContext().getApplicationContext().registerReceiver(receiver, intentFilter);

        Intent it = new Intent("com.cylalix.tysecuritypin.keyboard.custom.main");
        // putExtras runs after this, so a "keyInfo" entry in the bundle would replace this list.
        it.putParcelableArrayListExtra("keyInfo", keyInfos);
        it.putExtras(bundle);

        if (getContext() instanceof Activity) {
            ((Activity) getContext()).startActivityForResult(it, 101);
        }else {
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
        }
    }

    /**
     * An inner class, so it can read the outer listener and receiver fields. It translates the
     * keyboard's type codes into PinPadResult codes, and the two numbering schemes differ: type -1
     * (CONFIRM_WITH_PIN) becomes result 0, and type 22 (TIME_OUT) becomes -2.
     */
    class TYBroadcastReceiver extends BroadcastReceiver {
        /**
         * onReceive tests only CONFIRM_WITH_PIN, CONFIRM_WITHOUT_PIN, CANCEL, CANCEL_BROADCAST,
         * TIME_OUT and ON_CLICK. PINPAD_SWITCH_FAILURE and EXCEPTION fall into the catch-all
         * result -3.
         */
        public final int PINPAD_SWITCH_FAILURE = -2;
        public final int CONFIRM_WITH_PIN = -1;
        public final int CONFIRM_WITHOUT_PIN = 20;
        public final int CANCEL = 21;
        public final int TIME_OUT = 22;
        public final int ON_CLICK = 23;
        public final int CANCEL_BROADCAST = 24;
        public final int EXCEPTION = -255;
        public final String TYPE = "type";
        public final String PIN_BLOCK = "pinblock";
        public final String COUNT = "count";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PINPAD.equals(action)) {
                // A missing type extra reads as 0, which matches no constant and ends as result
                // -3.
                int type = intent.getIntExtra(TYPE, 0);

                // A key press only reports the digit count and returns early, so the receiver
                // stays registered for further presses and for the final result.
                if (type == ON_CLICK) {
                    int count = intent.getIntExtra(COUNT, 0);
                    TYLog.i(TAG, "count : " + count);
                    if (mListener != null) {
                        mListener.onKeyDown(count);
                    }
                    return;
                }

                // 结果码：0 带PIN确认，1 无PIN确认，-1 取消，-2 超时，-3 其他
                PinPadResult pinPadResult = new PinPadResult();
                if (type == CONFIRM_WITH_PIN) {
                    // Only this branch fills the PIN block; every other outcome leaves it unset.
                    String encPin = intent.getStringExtra(PIN_BLOCK);
                    pinPadResult.setResultCode(0);
                    pinPadResult.setPinBlock(encPin);
                } else if (type == CONFIRM_WITHOUT_PIN) {
                    pinPadResult.setResultCode(1);
                } else if(type == CANCEL || type == CANCEL_BROADCAST){
                    pinPadResult.setResultCode(-1);
                } else if (type == TIME_OUT) {
                    pinPadResult.setResultCode(-2);
                } else {
                    pinPadResult.setResultCode(-3);
                }
                TYLog.i(TAG, "PinPadResult : " + pinPadResult.toString());

                if (mListener != null) {
                    mListener.onGetPinPadResult(pinPadResult);
                }
                // Unregisters through the shared field after the listener has run, so no later
                // broadcast reaches this receiver; the next startPinPad registers a fresh one.
                if(receiver != null) {
                    context.getApplicationContext().unregisterReceiver(receiver);
                }
            }
        }
    }

    /**
     * The receiver registered by the most recent startPinPad call; TYBroadcastReceiver unregisters
     * whatever this holds once a final result arrives.
     */
    private BroadcastReceiver receiver;
    /**
     * Listener from the latest startPinPad call; it gets both the key counts and the final result.
     */
    private PinPadResultListener mListener;

    @Override
    public void cancelPinPad() {
        // Only sends a broadcast on the context. It neither unregisters the receiver nor notifies
        // the listener itself.
        Intent intent = new Intent();
        intent.setAction("com.cylalix.tysecuritypin.cancel");
        getContext().sendBroadcast(intent);
    }

    /**************************************** DUKPT support ***************************************************/
    /**
     * DUKPT参数灌装
     * @param mode DUKPT模式
     * @param data 需灌装数据
     *
     */
    @Override
    public OperationResult dukptUpdateKSN(int mode, String... data) {
        // Only a non-empty data array whose first element is null or empty is refused with 2. A
        // null or empty array is passed to the helper as is, and later elements are not checked.
        OperationResult operationResult = new OperationResult();
        if (data != null && data.length > 0 && (data[0] == null || data[0].length() == 0)) {
            TYLog.e(TAG, "dukptUpdateKSN params error !");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.dukptUpdateKSN(mode, data);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                // Unlike most methods here, the reply data is stored even when it is null or
                // empty.
                operationResult.setData((String) commandResponseData.getData());

            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    /**
     * DUKPT BDK灌装
     * @param mode DUKPT模式
     * @param data 需灌装数据
     *
     */
    @Override
    public int dukptUpdateBDK(int mode, String data) {
        // Null or empty data returns 2; the length of the text is not checked.
        if (data == null || data.length() == 0) {
            TYLog.e(TAG, "dukptUpdateBDK params error !");
            return 2;
        }
        CommandResponseData commandResponseData = null;
        int res = 1;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.dukptUpdateBDK(mode, data);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    /**
     * DUKPT IPEK灌装
     * @param mode DUKPT模式
     * @param data 需灌装数据
     *
     */
    @Override
    public int dukptUpdateIPEK(int mode, String data) {
        if (data == null || data.length() == 0) {
            TYLog.e(TAG, "dukptUpdateIPEK params error !");
            return 2;
        }
        // For any mode other than 0, a 32-character value gets eight '0' characters appended, so
        // it becomes 40 characters long. Mode 0, or any other length, goes through unchanged.
        if (mode != 0x00 && data.length() == 32) {
            data = data + "00000000";
        }

        CommandResponseData commandResponseData = null;
        int res = 1;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.dukptUpdateIPEK(mode, data);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    /**
     * This and the key-pair and certificate methods that follow pass straight to the helper and
     * return its answer unchanged, with no input checks or status mapping here.
     */
    @Override
    public void generateKeyPair(String aliasPrivateKey, int algorithm, int keySize) {
        mPinPadHelper.generateKeyPair(aliasPrivateKey,algorithm,keySize);
    }

    @Override
    public boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int dataFormat) {
        return mPinPadHelper.injectPublicKeyCertificate(alias,aliasPrivateKey,bufCert,dataFormat);
    }

    @Override
    public boolean injectPrivateKey(byte[] keyBuffer, int dataFormat) {
        return mPinPadHelper.injectPrivateKey(keyBuffer,dataFormat);
    }

    @Override
    public boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat) {
        return mPinPadHelper.injectRootCertificate(certType, alias, bufCert, dataFormat);
    }

    @Override
    public byte[] getCertificate(int certType, String alias, int dataFormat) {
        return mPinPadHelper.getCertificate(certType,alias,dataFormat);
    }

    @Override
    public boolean deleteCertificate(int certType, String alias) {
        return mPinPadHelper.deleteCertificate(certType,alias);
    }

    @Override
    public String[] queryCertificates(int certType) {
        return mPinPadHelper.queryCertificates(certType);
    }

    @Override
    public boolean deleteKeyPair(String aliasPrivateKey) {
        return mPinPadHelper.deleteKeyPair(aliasPrivateKey);
    }

    @Override
    public byte[] generateCSR(String aliasPrivateKey, final X500Principal subject) {
        return mPinPadHelper.generateCSR(aliasPrivateKey,subject);
    }

    @Override
    public byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain) {
        return mPinPadHelper.encrypt(algorithm,aliasPrivateKey,bufPlain);
    }

    @Override
    public byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher) {
        return mPinPadHelper.decrypt(algorithm,aliasPrivateKey,bufCipher);
    }

    /**
     * Passes the screen positions, timeout and PIN length bounds to the helper unchanged and
     * returns its boolean; releaseK21ScreenControl is its counterpart.
     */
    @Override
    public boolean switchScreenControlToK21(String[] position, int timeout, int minLen, int maxLen) {
        return mPinPadHelper.switchScreenControlToK21(position,timeout,minLen,maxLen);
    }

    @Override
    public GetSignResponseEntity getSignNum() {
        return mPinPadHelper.getSignNum();
    }

    @Override
    public boolean releaseK21ScreenControl() {
        return mPinPadHelper.releaseK21ScreenControl();
    }

    @Override
    public OperationResult getEncPinBlock(String pin, int mode, int pinFormat, String random, String pan) {
        // No input checks: pin, mode, format, random and pan go to the helper as given. On success
        // the PIN block is stored only when non-empty.
        OperationResult operationResult = new OperationResult();
        CommandResponseData comRes = null;
        if (mPinPadHelper != null) {
            comRes = mPinPadHelper.getEncPinBlock(pin,mode,pinFormat,random,pan);
        }
        if (comRes != null) {
            int statusCode = comRes.getStatusCode();
            String pinblock = (String) comRes.getData();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                if (pinblock != null && pinblock.length() > 0) {
                    operationResult.setData(pinblock);
                }
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public int updateTransKey(int transferKeyIndex, String clearTransferKey) {
        // Index-based form of updateTransKey with the same trimmed-length rule; the index itself
        // is not checked.
        if (clearTransferKey == null || clearTransferKey.trim().length() % 8 != 0) {
            TYLog.e(TAG, "");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.updateTransKey(transferKeyIndex, clearTransferKey);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    @Override
    public int updateMainKey(int transferKeyIndex, int mainKeyIndex, String mainKey, String checkValue) {
        // Neither index is checked here. Only the key's trimmed length must be a multiple of 8, or
        // the result is 2.
        if (mainKey == null || mainKey.trim().length() % 8 != 0) {
            TYLog.e(TAG, "待更新主秘钥有误");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.updateMainKey(transferKeyIndex, mainKeyIndex, mainKey, checkValue);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    @Override
    public int updateMainKey(int mainKeyIndex, String mainKey) {
        // Same length rule as the other main-key loaders, without a transfer key index or check
        // value.
        if (mainKey == null || mainKey.trim().length() % 8 != 0) {
            TYLog.e(TAG, "待更新主秘钥有误");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.updateMainKey(mainKeyIndex, mainKey);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    @Override
    public int updateWorkKey(int mainKeyIndex, int workKeyIndex, String workKey, String checkValue) {
        // Only the work key's trimmed length is checked; the indexes and checkValue pass through.
        if (workKey == null || workKey.trim().length() % 8 != 0) {
            TYLog.e(TAG,"待更新工作秘钥有误");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.updateWorkKey(mainKeyIndex, workKeyIndex, workKey, checkValue);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    @Override
    public int updateWorkKey(int workKeyIndex, String workKey) {
        // Same rule again: null, or a trimmed length that is not a multiple of 8, returns 2 before
        // the helper is called.
        if (workKey == null || workKey.trim().length() % 8 != 0) {
            TYLog.e(TAG,"待更新工作秘钥有误");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.updateWorkKey(workKeyIndex, workKey);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    @Override
    public OperationResult encryptData(int keyIndex, int calMode, byte[] data) {
        // Same validation and padding as the other encryptData, with the arguments sent to the
        // helper in a different order. For 13 bytes, newLen = 8 - 5 + 13 = 16, with 0x80 at index
        // 13 and zeros at 14 and 15.
        OperationResult operationResult = new OperationResult();
        if (data == null || data.length == 0) {
            TYLog.e(TAG, "encryptData params error!");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        if (data.length % 8 != 0) {
            int oldLen = data.length;
            int newLen = 8 - oldLen % 8 + oldLen;
            data = Arrays.copyOf(data, newLen);
            Arrays.fill(data, oldLen, oldLen + 1, (byte) 0x80);
            if (newLen > oldLen + 1) {
                Arrays.fill(data, oldLen + 1, newLen, (byte) 0x00);
            }
        }

        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.encryptData(keyIndex, calMode, data);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            String encryptData = (String) commandResponseData.getData();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                if (encryptData != null && encryptData.length() > 0) {
                    operationResult.setData(encryptData);
                }
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public OperationResult getEncPinBlock(int keyIndex, String pin, String pan, int pinFormat) {
        // The index, pin, pan and format go to the helper unchecked, and a non-empty PIN block is
        // stored only on 0x9000.
        OperationResult operationResult = new OperationResult();
        CommandResponseData comRes = null;
        if (mPinPadHelper != null) {
            comRes = mPinPadHelper.getEncPinBlock(keyIndex,pin,pan,pinFormat);
        }
        if (comRes != null) {
            int statusCode = comRes.getStatusCode();
            String pinBlock = (String) comRes.getData();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                if (pinBlock != null && pinBlock.length() > 0) {
                    operationResult.setData(pinBlock);
                }
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public OperationResult calculateMac(int keyIndex, byte[] data, int algorithm) {
        OperationResult operationResult = new OperationResult();
        // Null or empty data returns 2. The algorithm is narrowed to a byte as in the other
        // calculateMac, and no vector is passed.
        if (data == null || data.length == 0) {
            TYLog.e(TAG,"待计算数据为空");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData comRes = null;
        if (mPinPadHelper != null) {
            comRes = mPinPadHelper.calculateMac(keyIndex, GPMethods.bytesToHexString(data), (byte)algorithm);
        }
        if (comRes != null) {
            int statusCode = comRes.getStatusCode();
            String mac = (String) comRes.getData();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                if (mac != null && mac.length() > 0) {
                    operationResult.setData(mac);
                }
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public int dukptUpdateKey(int transferKeyIndex, int keyIndex, int keyType, String keyData, String ksn) {
        // Both the key data and the KSN must be non-empty; the indexes and the key type are not
        // checked.
        if (keyData == null || keyData.length() == 0 || ksn == null || ksn.length() == 0) {
            TYLog.d(TAG, "待更新秘钥为空");
            return 2;
        }
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.dukptUpdateKey(transferKeyIndex,keyIndex,keyType,keyData,ksn);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    @Override
    public int dukptKsnIncrease(int keyIdx) {
        // Starts at 1, so a missing helper or reply reports failure; keyIdx is not checked
        // locally.
        int res = 1;

        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.dukptKsnIncrease(keyIdx);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    @Override
    public OperationResult dukptGetKsn(int keyIndex) {
        // On success the KSN text is stored even when it is null or empty.
        OperationResult operationResult = new OperationResult();
        CommandResponseData comRes = null;
        if (mPinPadHelper != null) {
            comRes = mPinPadHelper.dukptGetKsn(keyIndex);
        }
        if (comRes != null) {
            int statusCode = comRes.getStatusCode();
            String ksn = (String) comRes.getData();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData(ksn);
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public OperationResult dukptEncrypt(int keyIndex, int calMode, byte[] data) {
        // Unlike the encryptData methods, data is neither checked nor padded here. It goes to the
        // helper exactly as given, including a null array.
        OperationResult operationResult = new OperationResult();
        CommandResponseData comRes = null;
        if (mPinPadHelper != null) {
            comRes = mPinPadHelper.dukptEncrypt(keyIndex, calMode, data);
        }
        if (comRes != null) {
            int statusCode = comRes.getStatusCode();
            String encryptData = (String) comRes.getData();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData(encryptData);
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;

    }

    @Override
    public int setCipherMode(int cipherMode) {
        // Plain status mapping: 0 for 0x9000, the raw status otherwise and 1 with no reply.
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.setCipherMode(cipherMode);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }

    @Override
    public int setInitVector(byte iv[]) {
        // The vector array is handed over as given, and its length is not checked here.
        int res = 1;
        CommandResponseData commandResponseData = null;
        if (mPinPadHelper != null) {
            commandResponseData = mPinPadHelper.setInitVector(iv);
        }
        if (commandResponseData != null) {
            int statusCode = commandResponseData.getStatusCode();
            if (statusCode == 0x9000) {
                res = 0;
            } else {
                res = statusCode;
            }
        }
        return res;
    }
}
