/*
 * Gives callers one place to drive the pin pad's secure module: key loading, encryption, MAC and
 * PIN blocks are passed to DeviceApi, and RSA key pairs and certificates are kept as files through
 * TerminalApi. Calls that take a logical key type first read the device's current key group with
 * getKeyGroup, then turn it into a slot with group * KEY_COUNT + offset before calling the
 * index-based overload. When an initial vector is given, setCipherMode(1) and then setInitVector
 * are sent before the encrypt or MAC command. Key pairs are saved as alias.pub and alias.priv, and
 * certificates as alias.crt.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.util.Log;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 类说明   密码键盘模组实现类
 */
public class PinPadHelper {
    /**
     * Each key group owns five consecutive work-key slots, so slot = group * KEY_COUNT + type; for
     * example group 2, type 3 gives slot 13.
     */
    public static final int KEY_COUNT = 5;//每组密钥的个数

    private static PinPadHelper mPinPadHelper;
    private final String TAG = getClass().getSimpleName();

    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;

    private PinPadHelper(DeviceApi deviceApi, TerminalApi terminalApi) {
        mDeviceApi = deviceApi;
        mTerminalApi = terminalApi;
    }

    /**
     * Double-checked lazy singleton: only the first call's deviceApi and terminalApi are stored,
     * and every later call returns that same instance whatever arguments it passes.
     */
    public static PinPadHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi) {
        if (mPinPadHelper == null) {
            synchronized (PinPadHelper.class) {
                if (mPinPadHelper == null) {
                    mPinPadHelper = new PinPadHelper(deviceApi, terminalApi);
                }
            }
        }
        return mPinPadHelper;
    }

    public CommandResponseData selectKeyGroup(int number) {
        return mDeviceApi.selectKeyGroup(number);
    }


    public int getKeyGroup() {
        return mDeviceApi.getKeyGroup();
    }


    public CommandResponseData updateMainKey(String mk, String key_check) {
        // The current key group is passed as both the transfer-key index and the main-key index of
        // the four-argument overload.
        int index = getKeyGroup();
        return updateMainKey(index, index, mk, key_check);
    }

    public CommandResponseData updateWorkKey(int keyType, String workKey, String key_check) {
        //主密钥和工作密钥索引对应关系： 主密钥索引*5+工作密钥类型 = 工作密钥索引

        int mainKey_index = getKeyGroup();
        // For example, current group 1 and keyType 4 give 1 * 5 + 4 = 9.
        int workKey_index = mainKey_index * KEY_COUNT + keyType;
        return updateWorkKey(mainKey_index, workKey_index, workKey, key_check);
    }


    public CommandResponseData getRandom() {
        return mDeviceApi.getRandom();
    }

    /**
     * @param keyType 用于区别用哪个工作密钥来加密，为了区别逻辑上的主密钥和工作密钥
     * @param mode    加密和解密模式
     */
    public CommandResponseData encryptData(int keyType, byte[] buff, int mode, byte[]... iv_data) {
        // Only the first varargs element is used as the vector, and cipher mode 1 is set before
        // the vector is sent; this runs before the keyType checks below, so it also happens for
        // key types 0 and 1.
        if (iv_data != null && iv_data.length > 0) {
            setCipherMode(1);
            setInitVector(iv_data[0]);
        }
        // Key types 0 and 1 get a fixed response code without any device command.
        if (keyType == 1) {
            return new CommandResponseData(27904, null);
        } else if (keyType == 0) {
            return new CommandResponseData(27904, null);
        }

        //假设只有这5组密钥，而且顺序和主密钥索引*5+工作密钥类型 = 工作密钥索引顺序是一致的
        int index;
        // Logical type to slot offset: 3→2, 2→1, 4→0, 5→3, and any other value, negative ones
        // included, →4.
        if (keyType == 3) {
            index = 2;
        } else if (keyType == 2) {
            index = 1;
        } else if (keyType == 4) {
            index = 0;
        } else if (keyType == 5) {
            index = 3;
        } else {
            index = 4;
        }

        int masterKeyIndex = getKeyGroup();
        // For example, current group 1 and keyType 3 give offset 2 and slot 1 * 5 + 2 = 7.
        int index2 = masterKeyIndex * KEY_COUNT + index;

        // This overload takes (index, mode, data), a different order from the public method's
        // (keyType, buff, mode).
        return encryptData(index2, mode, buff);
    }


    public CommandResponseData updateTransKey(String transKey) {
        // The current key group number is used as the transfer-key index.
        int index = getKeyGroup();
        return updateTransKey(index, transKey);


    }

    public CommandResponseData setEnAlgorithm(int workKeyEnType) {
        return mDeviceApi.setEnAlgorithm(workKeyEnType);
    }

    public CommandResponseData dukptUpdateKSN(int keyGroupIndex, String... ksn) {
        return mDeviceApi.dukptUpdateKSN(keyGroupIndex, ksn);
    }

    public CommandResponseData dukptUpdateIPEK(int keyGroupIndex, String ipek) {
        return mDeviceApi.dukptUpdateIPEK(keyGroupIndex, ipek);
    }

    public CommandResponseData dukptUpdateBDK(int keyGroupIndex, String bdk) {
        return mDeviceApi.dukptUpdateBDK(keyGroupIndex, bdk);
    }

    /**
     * 用当前密钥组的mac密钥计算mac值。
     * 传入初始化向量时先切换到向量模式并设置初始化向量
     */
    public CommandResponseData calculateMac(String msg, int algorithmType, String initVector) {
        int is1MacKey = 0;
        // The MAC key sits at offset 0 of the group, so group 3 gives slot 15.
        int macKeyIndex = getKeyGroup() * KEY_COUNT + is1MacKey;//mac这个类型是固定的
        // A null or empty vector skips the IV setup, and the MAC is computed in whatever cipher
        // mode the device is already in.
        if (initVector != null && initVector.length() > 0) {
            byte[] iv_data = GPMethods.str2bytes(initVector);
            setCipherMode(1);
            setInitVector(iv_data);
        }
        return calculateMac(macKeyIndex, msg, algorithmType);
    }


    public CommandResponseData getEncryptedUnionDefinedTerminalSN(byte[] UnionDefinedTerminalSN, byte[] scatterFactor) {
        return mDeviceApi.getEncryptedUnionDefinedTerminalSN(UnionDefinedTerminalSN, scatterFactor);
    }


    /**
     * 生成RSA密钥对并保存，覆盖同名的老密钥对
     *
     * @param aliasPrivateKey 密钥对别名，后续以此作为唯一标识
     * @param keySize         密钥长度，非2048时只打印警告
     */
    public void generateKeyPair(String aliasPrivateKey, int algorithmType, int keySize) {
        // Both checks only log: RSA is generated in every case, with the keySize as given, so
        // whether a value is accepted depends on KeyPairGenerator.initialize.
        if (keySize != 2048) {
            TYLog.w(TAG, "Unsupport keySize=" + keySize);
        }
        if (algorithmType != 1) {
            TYLog.e(TAG, "Unsupport algorithm=" + algorithmType);
        }

        try {
            KeyPairGenerator keyGen = KeyPairGenerator
                    .getInstance("RSA");
            keyGen.initialize(keySize);
            KeyPair keyPair = keyGen.generateKeyPair();
            // Saving with append false replaces any earlier alias.pub and alias.priv.
            saveKeyPair(aliasPrivateKey, keyPair);

        } catch (Exception e) {
            // Failures are only printed, and the void return gives the caller no sign of them.
            e.printStackTrace();
        }
    }

    /**
     * 保存公钥证书
     * 覆盖老的
     *
     * @param alias   证书别名
     * @param bufCert 服务器公钥证书或CA签名后的公钥证书
     */
    public boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int format) {
        String fileName = alias + ".crt";
        // The certificate bytes are turned into text with the platform default charset before
        // being written to alias.crt.
        String certStr = new String(bufCert);
        return mTerminalApi.saveSystemFile(fileName, certStr, false);
    }


    /**
     * 保存私钥
     * 覆盖老的
     */
    public boolean injectPrivateKey(byte[] keyBuffer, int format) {
        // The file name is fixed, so each call replaces the private key saved by the call before
        // it.
        String fileName = "client2048" + ".pem";
        String keyStr = new String(keyBuffer);
        return mTerminalApi.saveSystemFile(fileName, keyStr, false);
    }


    /**
     * 保存根证书
     * 覆盖老的
     *
     * @param aliasCert 根证书别名
     * @param bufCert   根证书
     */
    public boolean injectRootCertificate(int algType, String aliasCert, byte[] bufCert, int format) {
        // This uses the same alias.crt naming as injectPublicKeyCertificate, so a root and a
        // public certificate with the same alias replace each other.
        String fileName = aliasCert + ".crt";
        String certStr = new String(bufCert);
        return mTerminalApi.saveSystemFile(fileName, certStr, false);
    }

    /**
     * 获取证书
     *
     * @param aliasCert 证书别名
     */
    public byte[] getCertificate(int algorithmType, String aliasCert, int format) {
        // The file text is turned back into bytes with the platform default charset.
        String result = mTerminalApi.loadSystemFile(aliasCert + ".crt");
        return result.getBytes();
    }


    /**
     * 删除证书
     *
     * @param aliasCert 证书别名
     */
    public boolean deleteCertificate(int algorithmType, String aliasCert) {
        String fileName = aliasCert + ".crt";
        return mTerminalApi.deleteSystemFile(fileName);
    }


    /**
     * 查询证书列表
     *
     * @return 后缀为crt的文件列表
     */
    public String[] queryCertificates(int algorithmType) {
        // Lists files by the "crt" suffix that the certificates saved above end in.
        String fileSuffix = "crt";
        return mTerminalApi.querySystemFile(fileSuffix);
    }


    /**
     * 从文件系统删除密钥对
     */
    public boolean deleteKeyPair(String aliasPrivateKey) {
        try {
            String filePathPublic = aliasPrivateKey + ".pub";
            String filePathPrivate = aliasPrivateKey + ".priv";

            // The results of both deletes are ignored, so this returns false only when a call
            // throws.
            mTerminalApi.deleteSystemFile(filePathPublic);
            mTerminalApi.deleteSystemFile(filePathPrivate);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * 生成证书请求文件，暂未实现，返回空数组
     */
    public byte[] generateCSR(String aliasPrivateKey, X500Principal principal) {
        return new byte[]{};
    }


    /**
     * 加密数据
     *
     * @param aliasPrivateKey 密钥对别名
     * @param bufPlain        待加密数据
     */
    public byte[] encrypt(int algorithmType, String aliasPrivateKey, byte[] bufPlain) {
        // The device input is built as hex text and then turned into bytes: alias length (width
        // argument 2), alias, plaintext length (width argument 4), then the plaintext.
        String LenOfAliasKeyStr = GPMethods.Int2HexStr(aliasPrivateKey.length(), 2);
        String LenOfBufPlainStr = GPMethods.Int2HexStr(bufPlain.length, 4);
        final String indataString = LenOfAliasKeyStr + GPMethods.str2HexStr(aliasPrivateKey) + LenOfBufPlainStr + GPMethods.bytesToHexString(bufPlain);
        byte[] indata = GPMethods.str2bytes(indataString);
        return mDeviceApi.encrypt(algorithmType, indata);
    }



    /**
     * 解密数据
     *
     * @param aliasPrivateKey 密钥对别名，用来选择不同密钥文件
     * @param bufCipher       待解密数据
     */
    public byte[] decrypt(int algorithmType, String aliasPrivateKey, byte[] bufCipher) {
        // Returns null when the stored pair can't be loaded or parsed.
        KeyPair keyPair = loadKeyPair(aliasPrivateKey);
        if (null == keyPair) {
            return null;
        }
        try {
            // Decrypts with the stored private key using PKCS#1 v1.5 padding, and returns null if
            // any step throws.
            Cipher pkcEngine = Cipher.getInstance("RSA/ECB/PKCS1Padding");// 创建Cipher对象或指定加密算法
            pkcEngine.init(Cipher.DECRYPT_MODE, keyPair.getPrivate()); // 初始化Cipher对象，设置为解密模式
            byte[] bufPlain = pkcEngine.doFinal(bufCipher);
            TYLog.d(TAG, "decrypt: " + bufPlain.length + " bytes");
            return bufPlain;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 交出屏幕控制权给K21
     *
     * @return true/false 成功/失败
     */
    public boolean switchScreenControlToK21(String[] vendorDatas, int timeout, int minLen, int maxLen) {
        StringBuilder sb = new StringBuilder();
        // A null vendorDatas array throws a NullPointerException in the for-each loop; each
        // element is appended unchanged, before the three one-byte fields.
        for (String vendorData : vendorDatas) {
            sb.append(vendorData);
        }
        byte[] timeout_bt = new byte[1];
        // The cast keeps only the low 8 bits, so timeout 300 is sent as 44; minLen and maxLen
        // below are cut the same way.
        timeout_bt[0] = (byte) timeout;
        sb.append(GPMethods.bytesToHexString(timeout_bt));
        //密码长度
        byte[] minLen_bt = new byte[1];
        minLen_bt[0] = (byte) minLen;
        sb.append(GPMethods.bytesToHexString(minLen_bt));
        byte[] maxLen_bt = new byte[1];
        maxLen_bt[0] = (byte) maxLen;
        sb.append(GPMethods.bytesToHexString(maxLen_bt));
        return mDeviceApi.switchScreenControlToK21(GPMethods.str2bytes(sb.toString()));
    }

    //用当前密钥组的pin密钥获取加密的pin block
    public CommandResponseData getEncPinBlock(String plain, int algorithmType, int pinFormat, String mixKey, String pan) {

        int masterKeyIndex = getKeyGroup();
        // The PIN key is at offset 2 of the current group, so group 1 gives slot 7.
        int index = masterKeyIndex * KEY_COUNT + 2;
        return getEncPinBlock(index, plain, pan, pinFormat);
    }

    public GetSignResponseEntity getSignNum() {
        GetSignResponseEntity getSignResponseEntity = new GetSignResponseEntity();
        byte[] data = mDeviceApi.getSignNum();
        // A null or empty reply returns a fresh entity with no fields set.
        if (data == null || data.length == 0) {
            return getSignResponseEntity;
        }

        // Each byte becomes two hex characters, so in a 4-byte reply the status code is characters
        // 4 to 7.
        String signResp = GPMethods.bytesToHexString(data);
        Log.e("TAG", "command response: " + signResp);

        if (data.length == 4) {   //  [步骤数][按键序号][状态码2字节]
            getSignResponseEntity.setButtonID(data[1]);
            getSignResponseEntity.setResCode(signResp.substring(4, 8));
            // Finished, not-open, timeout and cancel replies leave needLoop unset; any other
            // status, including unlisted ones, sets it to 1 so the caller polls again.
            if (signResp.startsWith("9000", 4)) {   //输入完成
                Log.d(TAG, "输入完成");
            } else if (signResp.startsWith("6985", 4)) {
                Log.d(TAG, "使用条件不满足，还未打开键盘");
            } else if (signResp.startsWith("8004", 4)) {
                Log.d(TAG, "输入超时");
            } else if (signResp.startsWith("8005", 4)) {
                Log.d(TAG, "取消");
            } else {           //输入中
                getSignResponseEntity.setNeedLoop(1);
                if (signResp.startsWith("8900", 4)) {
                    Log.d(TAG, "输入中");
                } else if (signResp.startsWith("8902", 4)) {
                    Log.d(TAG, "输入超过最大长度");
                } else if (signResp.startsWith("8903", 4)) {
                    Log.d(TAG, "输入不足最小长度");
                }
            }
        } else if (data.length == 2) {  //设备只返回了状态码
            // In a 2-byte reply the whole hex string is the status code, and needLoop is never set
            // here.
            getSignResponseEntity.setResCode(signResp);
            Log.d(TAG, "设备只返回了状态码");
            if (signResp.equals("6985")) {
                Log.d(TAG, "使用条件不满足，还未打开键盘");
            } else if (signResp.equals("8004")) {
                Log.d(TAG, "输入超时");
            } else if (signResp.equals("8005")) {
                Log.d(TAG, "取消");
            }
        } else {
            Log.d(TAG, "未知的指令回复");
        }

        // Runs for every non-empty reply, including the 2-byte and unknown-length cases.
        getSignResponseEntity.setSignCount(data[0]);
        return getSignResponseEntity;
    }

    /**
     * 释放设备
     */
    public boolean releaseK21ScreenControl() {
        return mDeviceApi.releaseK21ScreenControl();
    }

    /**
     * 保存密钥对到文件系统中
     */
    private void saveKeyPair(String aliasPrivateKey, KeyPair keyPair) {
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        // Store Public Key.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                publicKey.getEncoded());
        String filePath = aliasPrivateKey + ".pub";
        String publicKeyStr = new String(x509EncodedKeySpec.getEncoded());
        mTerminalApi.saveSystemFile(filePath, publicKeyStr, false);


        // Store Private Key.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                privateKey.getEncoded());

        filePath = aliasPrivateKey + ".priv";
        String privateKeyStr = new String(pkcs8EncodedKeySpec.getEncoded());
        mTerminalApi.saveSystemFile(filePath, privateKeyStr, false);


    }


    /**
     * load keypair from file system
     */
    private KeyPair loadKeyPair(String aliasPrivateKey) {
        try {
            //load public
            String filePath = aliasPrivateKey + ".pub";
            // A missing file, a decoding error or a bad key spec is caught below and gives null.
            String publicStr = mTerminalApi.loadSystemFile(filePath);
            byte[] publicBuf = publicStr.getBytes();

            //load private
            filePath = aliasPrivateKey + ".priv";
            String privateStr = mTerminalApi.loadSystemFile(filePath);
            byte[] privateBuf = privateStr.getBytes();

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicBuf);
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateBuf);
            PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

            // 读入公私钥对
            KeyPair keyPair = new KeyPair(publicKey, privateKey);
            return keyPair;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public CommandResponseData updateTransKey(int transferKeyIndex, String transferKey) {
        return mDeviceApi.updateTransKey(transferKeyIndex, transferKey);
    }

    /**
     * The checkData value is passed on so the device can verify the loaded key.
     */
    public CommandResponseData updateMainKey(int transferKeyIndex, int mainKeyIndex, String mainKey, String checkData) {
        return mDeviceApi.updateMainKey(transferKeyIndex, mainKeyIndex, mainKey, checkData);
    }

    public CommandResponseData updateMainKey(int keyGroupIndex, String mainKey) {
        return mDeviceApi.updateMainKey(keyGroupIndex, mainKey);
    }

    public CommandResponseData updateWorkKey(int mainKeyIndex, int workKeyIndex, String workKey, String checkData) {
        //主密钥和工作密钥索引对应关系： 主密钥索引*5+工作密钥类型 = 工作密钥索引

        return mDeviceApi.updateWorkKey(mainKeyIndex, workKeyIndex, workKey, checkData);
    }

    public CommandResponseData updateWorkKey(int workKeyIndex, String workKey) {
        return mDeviceApi.updateWorkKey(workKeyIndex, workKey);
    }

    public CommandResponseData encryptData(int keyGroupIndex, int mode, byte[] dataIn) {
        return mDeviceApi.encryptData(keyGroupIndex, mode, dataIn);
    }

    public CommandResponseData getEncPinBlock(int workKey_index, String plain, String pan, int pinFormat) {
        return mDeviceApi.getEncPinBlock(workKey_index, plain, pan, pinFormat);
    }

    public CommandResponseData calculateMac(int keyIndex, String data, int macMode) {
        return mDeviceApi.calculateMac(keyIndex, data, macMode);
    }

    public CommandResponseData dukptUpdateKey(int keyGroupIndex, int keyIndex, int keyType, String data, String ksn) {
        return mDeviceApi.dukptUpdateKey(keyGroupIndex, keyIndex, keyType, data, ksn);
    }

    public CommandResponseData dukptKsnIncrease(int keyGroupNumber) {
        return mDeviceApi.dukptKsnIncrease(keyGroupNumber);
    }

    /**
     * @param keyGroupIndex 密钥组号
     */
    public CommandResponseData dukptGetKsn(int keyGroupIndex) {
        return mDeviceApi.dukptGetKsn(keyGroupIndex);
    }

    /**
     * @param keyGroupIndex 密钥组号
     * @param data          加密数据
     */
    public CommandResponseData dukptEncrypt(int keyGroupIndex, int encryptMode, byte[] data) {
        return mDeviceApi.dukptEncrypt(keyGroupIndex, encryptMode, data);
    }

    public CommandResponseData setCipherMode(int mode) {
        return mDeviceApi.setCipherMode(mode);
    }

    public CommandResponseData setInitVector(byte[] data) {
        return mDeviceApi.setInitVector(data);
    }


}
