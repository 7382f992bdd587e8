package com.cylalix.smartpos.tysmartposapi.inner.api;

import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.ccid.model.CommandApdu;
import com.cylalix.smartpos.tysmartposapi.ccid.model.ResponseApdu;
import com.cylalix.smartpos.tysmartposapi.ccid.port.CommonSubAppConfigParams;
import com.cylalix.smartpos.tysmartposapi.ccid.port.PrivateCmd;
import com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * sdk与设备通信的接口，所有操作直接转发到底层，DeviceApi中只做指令数据构造和返回数据解析
 * */
public class DeviceApi {
    /**
     * Tag under which every log line of this class is written through TYLog.
     */
    private static final String TAG = "DeviceApi";

    /**
     * P1 and P2 default to zero for commands that carry no selector or index in those header
     * bytes; methods that need one pass their own byte in that position instead.
     */
    private static final byte P1 = 0x00;
    private static final byte P2 = 0x00;

    /**
     * Single transport for the whole class: cmdResponse, transmit and the hand-built key-download
     * frames in updateTDK, updatePIK and updateMAK all end in its transceive, and cancel is
     * forwarded to it as well.
     */
    private final PosServiceSupport mPosServiceSupport;

    /**
     * The support object is stored as given; a null one surfaces as a NullPointerException on the
     * first command rather than here.
     */
    public DeviceApi(PosServiceSupport posServiceSupport) {
        mPosServiceSupport = posServiceSupport;
    }

    // ************************************************** basic transfer
    // ************************************************** //

    /**
     * low-level data sending and receiving
     *
     * @param cmd
     *            command send to device
     * @return command response data to caller
     * */
    public byte[] transceive(byte[] cmd) {
        // Lowest layer: the reply bytes are returned exactly as the support object gives them,
        // with the two status bytes still at the end, and the helpers below treat a null reply as
        // no answer from the device.
        TYLog.i(TAG, "--->>> call transceive");
        return this.mPosServiceSupport.transceive(cmd);
    }

    /**
     * middle-level data sending and receiving which using APDU protocol
     *
     * @param cmd
     *            command send to device
     * @return command response data to caller
     * */
    public CommandResponseData transmit(byte[] cmd) {
        TYLog.i(TAG, "--->>> call transmit");
        // Wraps the raw reply through getCommandResponseData, so the result carries the status
        // word whenever any bytes came back and a hex data string only when that status reports
        // success.
        return getCommandResponseData(transceive(cmd));
    }

    /**
     * 取消或终止当前正在进行中的操作
     */
    public void cancel() {
        // Forwarded straight to the support object without building any APDU.
        this.mPosServiceSupport.cancel();
    }

    // ************************************************ basic implement
    // ************************************************ //
    /**
     * 【查询终端是否被开盖】
     *
     * @return 响应中状态字前的一个字节；响应为空或长度不足时返回-1
     */
    public byte getTamperStatus() {
        // Asks for one response byte through the trailing 0x01, so a good reply is that byte
        // followed by the two status bytes.
        CommandApdu cmd = new CommandApdu(PrivateCmd.TamperStatus.getCls(), PrivateCmd.TamperStatus.getIns(),
                (byte) 0x00, (byte) 0x00, 0x01);
        byte[] response = cmdResponse(cmd);
        if (response == null || response.length == 0) {
            TYLog.d(TAG, "getTamperStatus:response null");
            return -1;
        }
        // A reply holding just the two status bytes has no data byte in front of them and also
        // ends here.
        if (response.length < 3) {
            TYLog.d(TAG, "getTamperStatus:length error");
            return -1;
        }
        // Example: a reply 01 90 00 has length 3, so index 0 is read and 0x01 is returned; the
        // status word itself is not looked at.
        return response[response.length - 3];
    }

    /**
     * Search IC、M1、cpu card
     *
     * @param cardType
     *            card type
     * @param timeout
     *            wait timeout
     * @return true table
     * */
    public boolean readCard(byte cardType, int timeout) {

        TYLog.i(TAG, "call readCard ");
        // cardType goes into P2 and the timeout becomes the data field; timeout2HexByte asks
        // Int2HexStr for four hex digits, so a timeout of 30 travels as the two bytes 00 1E.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdSearchCard.getCls(), PrivateCmd.CmdSearchCard.getIns(), P1,
                cardType, timeout2HexByte(timeout));
        TYLog.i(TAG, "final cmd send to K81:" + GPMethods.bytesToHexString(cmd.toByteArray()));
        byte[] data = cmdResponse(cmd);
        TYLog.i(TAG, "K81 response data：" + GPMethods.bytesToHexString(data));

        // A null reply means nothing came back; it is turned into false before ResponseApdu is
        // built from it.
        if (data == null) {
            TYLog.e(TAG, "cmd receive is null");
            return false;
        }
        ResponseApdu resp = new ResponseApdu(data);
        // Only the status word decides the result; the card data in the reply is logged and then
        // dropped, so callers learn whether a card was found, not what it returned.
        if (resp.isSuccess()) {
            TYLog.i(TAG, "ResponseApdu getData：" + GPMethods.bytesToHexString(resp.getData()));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 【Magnetic stripe card reader open
     * interface】Open the magnetic card reader。
     */
    public boolean mscOpen() {
        TYLog.i(TAG, "call mscOpen ");
        // isCmdExcuteSuccess compares the whole reply with 90 00, so this returns true only when
        // the reader answers with a bare success status and no data bytes.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdMscOpen.getCls(), PrivateCmd.CmdMscOpen.getIns(), P1, P2, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【Magnetic stripe card reader Close the interface】Close the
     * magnetic card reader.
     *
     * */
    public boolean mscClose() {
        TYLog.i(TAG, "call mscClose ");
        // Mirror of mscOpen with the close instruction; the boolean has the same exact 90 00
        // meaning.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdMscClose.getCls(), PrivateCmd.CmdMscClose.getIns(), P1, P2, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【获取磁道错误】
     */
    public byte[] mscGetTrackError(byte trackNum) {
        TYLog.i(TAG, "call mscGetTrackError ");
        // The track number is carried in P2. getValidDataFromResponse passes the reply through
        // untouched, so the returned bytes still end with the two status bytes and callers have to
        // cut them off and check them themselves.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdMscGetTrackError.getCls(), PrivateCmd.CmdMscGetTrackError.getIns(),
                P1, trackNum, 0);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * 【获取磁道数据长度】
     */
    public byte[] mscGetTrackDataLenth(byte trackNum) {
        TYLog.i(TAG, "call mscGetTrackDataLenth ");
        // Same shape as mscGetTrackError: track in P2, raw reply with status word returned, null
        // when nothing came back.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdMscGetTrackDataLenth.getCls(), PrivateCmd.CmdMscGetTrackDataLenth.getIns(),
                P1, trackNum, 0);
        return getValidDataFromResponse(cmdResponse(cmd));
    }


    /**
     * 【Magnetic stripe card reader access to track
     * data】Execute this command if the magnetic strip card read is successful.
     */
    public byte[] mscGetTrackData(byte trackNum) {
        TYLog.i(TAG, "call mscGetTrackData ");
        // Returns the raw reply for the given track, status word included; the javadoc's condition
        // that a swipe has already succeeded is not checked here.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdMscGetTrackData.getCls(), PrivateCmd.CmdMscGetTrackData.getIns(),
                P1, trackNum, 0);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * 【Check the card in or not】(IC、M1、cpu)
     *
     * @param cardType
     *            0: ic 1:rf card 2:check if mifare RF card is inside
     * @return CommandResponseData
     * */
    public CommandResponseData isCardExists(byte cardType) {
        TYLog.i(TAG, "call isCardExists ");
        // cardType in P2 selects which reader is asked, per the javadoc values; the answer is
        // carried by the status code of the returned object, with hex data attached only on
        // success.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdIsCardExists.getCls(), PrivateCmd.CmdIsCardExists.getIns(), P1,
                cardType, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 获取NFC卡复位应答信息
     *
     * @return CommandResponseData
     */
    public CommandResponseData getRfCardATR() {
        // card type 1 is the RF card (see isCardExists); 0 would ask about the contact IC card
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdIsCardExists.getCls(), PrivateCmd.CmdIsCardExists.getIns(), P1,
                (byte) 1, 0);
        // Reuses the presence-check instruction, so the hex data returned on success is whatever
        // that command answers for the RF card.
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【Initialize the contact IC-card.】
     *
     * 功能说明：
     *
     * 控制服务端上电复位所有已经存在的IC卡卡座。
     */
    public boolean initIcReader() {
        TYLog.i(TAG, "call initIcReader ");
        // No data and no selector; success again means an exact 90 00 reply.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdInitIcReader.getCls(), PrivateCmd.CmdInitIcReader.getIns(), P1, P2,
                0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【查询最大卡槽数】
     */
    public byte[] queryMaxNumber() {
        TYLog.i(TAG, "call queryMaxNumber ");
        // Raw reply including the status word; the slot count, if any, is in the bytes before it.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdQueryMaxNumber.getCls(), PrivateCmd.CmdQueryMaxNumber.getIns(), P1,
                P2, 0);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * Open the contact IC-card.
     *
     * @return true table
     * */
    public boolean icOpen(byte index) {
        TYLog.i(TAG, "call icOpen ");
        // The reader index is sent in P2, as in icClose.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdIcOpen.getCls(), PrivateCmd.CmdIcOpen.getIns(), P1, index, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【Close the contact IC-card.】
     *
     * @return true table
     * */
    public boolean icClose(byte index) {
        TYLog.i(TAG, "call icClose ");
        // Same frame as icOpen apart from the instruction, with the index again in P2.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdIcClose.getCls(), PrivateCmd.CmdIcClose.getIns(), P1, index, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【POWER ON IC Card】
     *
     * @param slot
     *            card slot
     * @return CommandResponseData
     * */
    public CommandResponseData icPowerOn(byte slot) {
        TYLog.i(TAG, "call icPowerOn ");
        // slot travels in P2; on success the data is the hex of the reply's data part, as produced
        // by getCommandResponseData.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdIcPowerOn.getCls(), PrivateCmd.CmdIcPowerOn.getIns(), P1, slot, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【POWER OFF IC Card】
     *
     * @param slot
     *            card slot
     * @return CommandResponseData
     * */
    public CommandResponseData icPowerOff(byte slot) {
        TYLog.i(TAG, "call icPowerOff ");
        // Same frame as icPowerOn with the power-off instruction.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdIcPowerOff.getCls(), PrivateCmd.CmdIcPowerOff.getIns(), P1, slot,
                0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【IC卡参数设置】
     *
     * @param slot
     *            card slot
     * @param indata 数据内容=参数个数（1byte）+参数1-Tag（1byte）+参数1-长度（1byte）+参数1-Value（多byte）+参数2-Tag（1byte）+参数2-长度（1byte）+参数2-Value（多byte)
     * @return true table
     * */
    public boolean icSet(byte slot, byte[] indata) {
        TYLog.i(TAG, "call icSet ");
        // indata is forwarded unchanged as the data field, so the count-tag-length-value layout
        // described above has to be assembled by the caller; nothing here checks it.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdIcSet.getCls(), PrivateCmd.CmdIcSet.getIns(), P1, slot, indata);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * __________【 透传命令（发送APDU命令到IC） 】__________
     *
     * @param indata
     *            指令内容
     * @return byte[]
     * */
    public byte[] icTransmit(byte[] indata) {
        TYLog.i(TAG, "call icTransmit ");
        // P2 stays zero here, so the frame names no slot; exchangeAPDUCmd is the variant that puts
        // a slot number in P2.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdIcTransmit.getCls(), PrivateCmd.CmdIcTransmit.getIns(), P1, P2,
                indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * exchangeAPDUCmd
     *
     * @param nCard
     *            card slot
     * @param indata
     *            card data
     * @return byte[]
     * */
    public byte[] exchangeAPDUCmd(byte nCard, byte[] indata) {
        TYLog.i(TAG, "call exchangeAPDUCmd ");
        // The inner APDU for the card is the data field and nCard selects the slot in P2; the
        // card's answer comes back raw with the device status word at the end.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdExchangeAPDUCmd.getCls(), PrivateCmd.CmdExchangeAPDUCmd.getIns(),
                P1, nCard, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * 【nfc card hibernation】Before hibernating the NFC card, make
     * sure that the card has been activated.
     *
     * @return CommandResponseData
     * */
    public CommandResponseData nfcHalt() {
        TYLog.i(TAG, "call nfcHalt ");
        // Uses the four-argument CommandApdu form, which builds the frame with neither data nor a
        // response-length argument.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdNfcHalt.getCls(), PrivateCmd.CmdNfcHalt.getIns(), P1, P2);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * nfcActive
     *
     * @return CommandResponseData
     * */
    public CommandResponseData nfcActive() {
        TYLog.i(TAG, "call nfcHalt ");
        // Header-only frame like nfcHalt, with the activation instruction.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdNfcActive.getCls(), PrivateCmd.CmdNfcActive.getIns(), P1, P2);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【Open NFC card reader】
     *
     * @param index
     *            cardReaderModel
     * @return true table
     * */
    public boolean nfcOpen(byte index) {
        TYLog.i(TAG, "call nfcOpen ");
        // The reader model index is sent in P2.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdNfcOpen.getCls(), PrivateCmd.CmdNfcOpen.getIns(), P1, index, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【Close the NFC card reader】
     *
     * @return true table
     * */
    public boolean nfcClose(byte index) {
        TYLog.i(TAG, "call nfcClose ");
        // Close counterpart of nfcOpen, with the index again in P2.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdNfcClose.getCls(), PrivateCmd.CmdNfcClose.getIns(), P1, index, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * __________【 NFC卡搜索 】__________
     *
     * @param wMode
     *            searchMode
     * @param cardtype
     *            cardtype
     * @param btn
     *            btn
     * @param timeout
     *            timeout
     * @return true table
     * */
    public boolean nfcSearch(byte wMode, byte cardtype, byte btn, int timeout) {
        TYLog.i(TAG, "call nfcSearch ");
        // Search parameters go in a four-byte data field rather than the header: card type, btn,
        // then the two timeout bytes from timeout2HexByte, while wMode is P2.
        byte[] res = timeout2HexByte(timeout);
        byte[] indata = new byte[4];
        indata[0] = cardtype;
        indata[1] = btn;
        // Only the first two timeout bytes are copied, so timeout2HexByte has to yield at least
        // two; with cardtype 1, btn 0 and a timeout of 60 the data field is 01 00 00 3C.
        indata[2] = res[0];
        indata[3] = res[1];
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdNfcSearch.getCls(), PrivateCmd.CmdNfcSearch.getIns(), P1, wMode,
                indata);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【NFC card Search Stop】
     *
     * @return boolean
     * */
    public boolean nfcStopSearch(byte wMode) {
        TYLog.i(TAG, " call nfcStopSearch ");
        // wMode goes in P2, the same position nfcSearch uses for it.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdNfcStopSearch.getCls(), PrivateCmd.CmdNfcStopSearch.getIns(), P1,
                wMode, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【NFC Card activation】
     *
     * @param index
     *            index
     * @return byte[]
     * */
    public byte[] nfcAttach(byte index) {
        TYLog.i(TAG, " call nfcAttach ");
        // Returns the raw activation reply with its status word; null when the device gave no
        // reply.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdNfcAttach.getCls(), PrivateCmd.CmdNfcAttach.getIns(), P1, index,
                0);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * 【NFC Card deactivation】
     *
     * @param index
     *            index
     * @return true table
     * */
    public boolean nfcDeAttach(byte index) {
        TYLog.i(TAG, " call nfcDeAttach ");
        // Deactivation reports success only as an exact 90 00 reply.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdNfcDeAttach.getCls(), PrivateCmd.CmdNfcDeAttach.getIns(), P1, index,
                0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【透传命令（发送APDU命令到NFC）】
     *
     * @param index
     *            index
     * @param indata
     *            indata
     * @return true table
     * */
    public boolean nfcSendCmd(byte index, byte[] indata) {
        TYLog.i(TAG, "call nfcSendCmd ");
        // The APDU for the card is sent as data with the index in P2, but only a boolean comes
        // back: a reply carrying any card data bytes besides 90 00 yields false, so callers
        // needing the card's answer have to use a method that returns the reply.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdNfcSendCmd.getCls(), PrivateCmd.CmdNfcSendCmd.getIns(), P1, index,
                indata);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【密钥校验】
     *
     * @param sector
     *            表示本次操作要校验的扇区
     * @param keytype
     *            表示验证的密码类型
     * @param indata
     *            密钥内容
     * @return CommandResponseData
     * */
    public CommandResponseData verifyKey(byte sector, byte keytype, byte[] indata) {
        TYLog.i(TAG, "call verifyKey");

        // Unlike most commands here, P1 is not zero: the sector goes in P1, the key type in P2 and
        // the key bytes in the data field.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdVerifyKey.getCls(), PrivateCmd.CmdVerifyKey.getIns(), sector,
                keytype, indata);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【读块】
     *
     * @param sector
     *            扇区号
     * @param block
     *            块号
     * @return CommandResponseData
     * */
    public CommandResponseData readBlock(byte sector, byte block) {
        TYLog.i(TAG, " call readBlock ");

        // Sector in P1 and block in P2, the same addressing used by writeBlock and the value-block
        // commands.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdReadBlock.getCls(), PrivateCmd.CmdReadBlock.getIns(), sector,
                block, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【写块】
     *
     * @param sector
     *            扇区号
     * @param block
     *            块号
     * @param indata
     *            写入块的数据
     * @return CommandResponseData
     * */
    public CommandResponseData writeBlock(byte sector, byte block, byte[] indata) {
        TYLog.i(TAG, "call writeBlock");
        // indata is written as given; its length is not checked here against any block size.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdWriteBlock.getCls(), PrivateCmd.CmdWriteBlock.getIns(), sector,
                block, indata);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【写值块】
     *
     * @param sector
     *            扇区号
     * @param block
     *            块号
     * @param indata
     *            操作的值
     * @return CommandResponseData
     * */
    public CommandResponseData writeValue(byte sector, byte block, byte[] indata) {
        TYLog.i(TAG, "call writeValue");
        // The value bytes are passed unchanged; any encoding the device expects for a value block
        // has to be done by the caller.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdWriteValue.getCls(), PrivateCmd.CmdWriteValue.getIns(), sector,
                block, indata);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【读值块】
     *
     * @param sector
     *            扇区号
     * @param block
     *            块号
     * @return CommandResponseData
     * */
    public CommandResponseData readValue(byte sector, byte block) {
        TYLog.i(TAG, " call readValue");
        // Header-only read addressed by sector and block; the value comes back as hex data on
        // success.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdReadValue.getCls(), PrivateCmd.CmdReadValue.getIns(), sector, block,
                0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【值块加】
     *
     * @param sector
     *            扇区号
     * @param block
     *            块号
     * @param indata
     *            操作的值
     * @return CommandResponseData
     * */
    public CommandResponseData increaseValue(byte sector, byte block, byte[] indata) {
        TYLog.i(TAG, "call increaseValue");
        // Increment amount in the data field, addressed like the other value-block commands.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdIncreaseValue.getCls(), PrivateCmd.CmdIncreaseValue.getIns(), sector,
                block, indata);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【值块减】
     *
     * @param sector
     *            扇区号
     * @param block
     *            块号
     * @param indata
     *            操作的值
     * @return CommandResponseData
     */
    public CommandResponseData decreaseValue(byte sector, byte block, byte[] indata) {
        TYLog.i(TAG, "call decreaseValue");
        // Decrement counterpart of increaseValue with the same addressing.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdDecreaseValue.getCls(), PrivateCmd.CmdDecreaseValue.getIns(), sector,
                block, indata);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【读卡】
     *
     * @param blockIndex
     *            块索引
     * @return CommandResponseData
     */
    public CommandResponseData readMifareUltralightCard(byte blockIndex) {
        TYLog.i(TAG, " call readMifareUltralightCard");
        // P1 stays zero and the block index goes in P2, unlike the sector-based commands that use
        // P1.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdUltralightRead.getCls(), PrivateCmd.CmdUltralightRead.getIns(), P1,
                blockIndex, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【写卡】
     *
     * @param blockIndex
     *            块索引
     * @param data
     *            数据
     * @return CommandResponseData
     */
    public CommandResponseData writeMifareUltralightCard(byte blockIndex, byte[] data) {
        TYLog.i(TAG, "call writeMifareUltralightCard");
        // Write counterpart of readMifareUltralightCard; data is sent unchanged.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdUltralightWrite.getCls(), PrivateCmd.CmdUltralightWrite.getIns(), P1,
                blockIndex, data);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 
     * 设备初始化
     *
     * @param keyId
     *            密钥组号
     * @return boolean
     * */
    public boolean initPinPad(byte keyId) {
        TYLog.i(TAG, " call initPinPad ");
        // The key group number travels in P2.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdInitPinPad.getCls(), PrivateCmd.CmdInitPinPad.getIns(), P1, keyId,
                0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 
     * 【选择密钥组】
     * 
     * @param index
     *            密钥索引
     * @return CommandResponseData
     * */
    public CommandResponseData selectKeyGroup(int index) {
        // The index is narrowed to one data byte, so values above 255 wrap, e.g. 257 is sent as
        // 0x01. This instruction also serves getKeyGroup, setEnAlgorithm and getEnAlgorithm: P1 0
        // or 1 picks key group or algorithm and P2 0 or 1 picks set or query, this method being P1
        // 0, P2 0.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdPinPadSelectKeyGroup.getCls(),
                PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), P1, P2, new byte[]{(byte) index});
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 
     * 【查询密钥组】
     * 
     * @return index 密钥组索引
     * */
    public int getKeyGroup() {
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdPinPadSelectKeyGroup.getCls(),
                PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), P1, (byte) 0x01, 0);
        // The hex data string of the reply is read as a base-16 int, e.g. "03" gives 3. When the
        // device reports failure no data string is set, and Integer.parseInt then throws
        // NumberFormatException on the null.
        return Integer.parseInt((String) getCommandResponseData(cmdResponse(cmd)).getData(), 16);
    }

    /**
     * 
     * 【计算MAC】数据超过1024字节时分包发送
     * 
     * @param index
     *            做MAC类型
     * @param indata
     *            输入数据
     * @return byte[]
     * */
    public byte[] calcMac(byte index, byte[] indata) {
        // The MAC type goes into P2, and sendSubpackageData chooses between one frame and a
        // numbered sequence of 1024-byte frames; the result is the raw last reply.
        return sendSubpackageData(PrivateCmd.CmdCalcMac.getCls(), PrivateCmd.CmdCalcMac.getIns(), index, indata);
    }

    /**
     * 【屏幕输入提示信息】
     *
     * @param row
     *            行号
     * @param soundFlag
     *            是否发出声音提示
     * @param indata
     *            数据内容
     * @return true table
     * */
    public boolean ppDispText(byte row, byte soundFlag, byte[] indata) {
        TYLog.i(TAG, "call ppDispText ");
        // Row number in P1, sound flag in P2, and the text bytes as data exactly as given.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdppDispText.getCls(), PrivateCmd.CmdppDispText.getIns(), row,
                soundFlag, indata);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【设置输入密码长度】
     *
     * @param minLength
     *            最小长度
     * @param maxLenght
     *            最大长度
     * @return true table
     * */
    public boolean setSupportPinLen(byte minLength, byte maxLenght) {
        TYLog.i(TAG, "call setSupportPinLen ");
        // Both limits ride in the header, minimum in P1 and maximum in P2, so each has to fit in a
        // byte; no data field is sent.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdSetSupportPinLen.getCls(), PrivateCmd.CmdSetSupportPinLen.getIns(),
                minLength, maxLenght, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * getSN
     *
     * @return byte[]
     * */
    public byte[] getSN() {
        // Raw serial-number reply with the status word still attached.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdGetSN.getCls(), PrivateCmd.CmdGetSN.getIns(), P1, P2, 0);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * getRandom
     *
     * @param indata
     *            随机ID
     * @return byte[]
     * */
    public byte[] getRandom(byte[] indata) {
        // This overload uses the pin-pad random instruction and sends indata as its data field; it
        // returns the raw reply, unlike the no-argument getRandom which returns a parsed object.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdPinPadGetRandom.getCls(), PrivateCmd.CmdPinPadGetRandom.getIns(), P1,
                P2, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * 【获取随机数】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData getRandom() {
        // Requests 8 response bytes with the general random instruction; on success the data is
        // the hex of those bytes, 16 hex characters for 8 bytes.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdGetRandom.getCls(), PrivateCmd.CmdGetRandom.getIns(), P1, P2, 0x08);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 
     * 【打开输密机】
     *
     * @return boolean
     * */
    public boolean pinPadOpen() {
        TYLog.i(TAG, "call pinPadOpen ");
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdPinPadOpen.getCls(), PrivateCmd.CmdPinPadOpen.getIns(), P1, P2, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 
     * 【关闭输密机接口】
     *
     * @return boolean
     * */
    public boolean pinPadClose() {
        TYLog.i(TAG, " call pinPadClose ");
        // Header-only close that pairs with pinPadOpen; success is an exact 90 00 reply.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdPinPadClose.getCls(), PrivateCmd.CmdPinPadClose.getIns(), P1, P2, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 
     * 【选择密钥】
     *
     * @param groupIndex
     *            密钥序号
     * @param keyIndex
     *            密钥索引
     * @param mode
     *            对称密钥模式
     *
     * @return boolean
     * */
    public boolean pinPadSelectKey(byte groupIndex, byte keyIndex, byte[] mode) {

        // Group index in P1 and key index in P2; the mode bytes form the data field and are passed
        // without length checks.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdPinPadSelectKey.getCls(), PrivateCmd.CmdPinPadSelectKey.getIns(), groupIndex,
                keyIndex, mode);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【更新传输密钥】
     *
     * @param transKey
     *            传输密钥
     * @return CommandResponseData
     * */
    public CommandResponseData updateTransKey(String transKey) {
        // transKey is a hex string turned into bytes by str2bytes, so 32 hex characters become a
        // 16-byte data field; P1 and P2 stay zero, unlike the indexed overload below.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateTransKey.getCls(),
                PrivateCmd.CommonSubCmdUpdateTransKey.getIns(), P1, P2, GPMethods.str2bytes(transKey));
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【明文更新传输密钥】
     *
     * @param transferKeyIndex
     *            传输密钥索引
     * @param clearTransferKey
     *            传输密钥明文
     * @return CommandResponseData
     * */
    public CommandResponseData updateTransKey(int transferKeyIndex, String clearTransferKey) {
        // Uses a separate instruction and places the transfer key index in P2, narrowed to one
        // byte.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateTransferKey.getCls(),
                PrivateCmd.CommonSubCmdUpdateTransferKey.getIns(), P1, (byte) transferKeyIndex,
                GPMethods.str2bytes(clearTransferKey));
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【设置加密算法】
     *
     * @param algorithm
     *            算法类型
     * @return CommandResponseData
     * */
    public CommandResponseData setEnAlgorithm(int algorithm) {
        // P1 = 1 switches the shared key-group instruction to algorithm selection; the algorithm
        // is one data byte, narrowed like selectKeyGroup's index.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdPinPadSelectKeyGroup.getCls(),
                PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), (byte) 0x01, P2, new byte[]{(byte) algorithm});
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【查询加密算法】
     *
     * @return 算法类型
     * */
    public int getEnAlgorithm() {
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdPinPadSelectKeyGroup.getCls(),
                PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), (byte) 0x01, (byte) 0x01);
        // P1 = 1 and P2 = 1 form the algorithm query, built without data or length.
        CommandResponseData crd = getCommandResponseData(cmdResponse(cmd));
        // No data string means either no reply or a non-success status; -1 is returned in both
        // cases instead of parsing.
        if (crd.getData() == null) {
            return -1;
        }
        // The hex data is read in base 16, e.g. "02" gives 2.
        return Integer.parseInt((String) crd.getData(), 16);
    }

    /**
     * 【数据加密】
     *
     * @param keyId
     *            密钥索引
     * @param data
     *            需要加密的数据
     * @param calMode
     *            计算模式
     * @param vector
     *            可选的初始向量，传入时使用CBC指令
     * @return CommandResponseData
     * */
    public CommandResponseData encryptData(int keyId, byte[] data, int calMode, byte[]... vector) {
        // Without a vector the plain encrypt instruction is used; passing any vector argument
        // switches to the CBC instruction.
        byte ins = PrivateCmd.CommonSubCmdEncryptData.getIns();
        if (vector != null && vector.length > 0) {
            // 数据区 = 初始向量 + 待加密数据
            ins = PrivateCmd.CommonSubCmdEncryptDataCbc.getIns();
            byte[] iv = vector[0];
            // The buffer reserves exactly 8 bytes for the vector, so the vector is expected to be
            // 8 bytes long: with 16 data bytes the field is 24 bytes. Only vector[0] is used.
            byte[] ivAndData = new byte[data.length + 8];
            System.arraycopy(iv, 0, ivAndData, 0, iv.length);
            System.arraycopy(data, 0, ivAndData, iv.length, data.length);
            data = ivAndData;
        }
        // Here keyId goes in P1 and calMode in P2, the reverse of the three-argument encryptData
        // below; the class byte comes from the non-CBC entry for both instructions.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdEncryptData.getCls(), ins, (byte) keyId,
                (byte) calMode, data);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【加密数据】
     *
     * @param keyIndex
     *            密钥索引
     * @param calMode
     *            计算模式
     * @param data
     *            需要加密的数据
     * @return CommandResponseData
     * */
    public CommandResponseData encryptData(int keyIndex, int calMode, byte[] data) {
        // calMode in P1 and keyIndex in P2. The MAC helpers reach this overload: their calls
        // encryptData(keyIndex, (byte) 0, block) match (int, int, byte[]) exactly, so each of
        // their blocks is encrypted with mode 0.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdEncrypt.getCls(), PrivateCmd.CommonSubCmdEncrypt.getIns(),
                (byte) calMode, (byte) keyIndex, data);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【DUKPT 更新密钥】
     *
     * @param transferKeyIndex
     *            传输密钥索引
     * @param keyIndex
     *            密钥索引
     * @param keyType
     *            密钥类型
     * @param keyData
     *            密钥数据
     * @param ksn
     *            KSN
     * @return CommandResponseData
     * */
    public CommandResponseData dukptUpdateKey(int transferKeyIndex, int keyIndex, int keyType, String keyData,
                                              String ksn) {
        // keyData and ksn are hex strings; str2bytes halves their lengths.
        byte[] keyBytes = GPMethods.str2bytes(keyData);
        byte[] ksnBytes = GPMethods.str2bytes(ksn);
        // 数据区 = 密钥索引(1byte) + KSN + 密钥数据
        byte[] bt = new byte[keyBytes.length + 1 + ksnBytes.length];
        // For a 10-byte KSN and a 16-byte key the field is 27 bytes: index at 0, KSN at 1 to 10,
        // key from offset 11.
        bt[0] = (byte) keyIndex;
        System.arraycopy(ksnBytes, 0, bt, 1, ksnBytes.length);
        System.arraycopy(keyBytes, 0, bt, ksnBytes.length + 1, keyBytes.length);
        // keyType goes in P1 and the transfer key index in P2 of the shared DUKPT instruction;
        // dukptKsnIncrease and dukptGetKsn use that same instruction with P1 fixed at 2 and 3.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateDukpt.getCls(),
                PrivateCmd.CommonSubCmdUpdateDukpt.getIns(), (byte) keyType, (byte) transferKeyIndex, bt);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【DUKPT KSN自增】
     *
     * @param keyIdx
     *            密钥索引
     * @return CommandResponseData
     * */
    public CommandResponseData dukptKsnIncrease(int keyIdx) {
        // P1 = 2 on the shared DUKPT instruction with the key index in P2 and no data.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateDukpt.getCls(),
                PrivateCmd.CommonSubCmdUpdateDukpt.getIns(), (byte) 0x02, (byte) keyIdx, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【DUKPT 获取KSN】
     *
     * @param keyIdx
     *            密钥索引
     * @return CommandResponseData
     * */
    public CommandResponseData dukptGetKsn(int keyIdx) {
        // P1 = 3 asks for the KSN of the key in P2; the KSN comes back as hex data on success.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateDukpt.getCls(),
                PrivateCmd.CommonSubCmdUpdateDukpt.getIns(), (byte) 0x03, (byte) keyIdx, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【DUKPT 加密】
     *
     * @param keyId
     *            密钥索引
     * @param calMode
     *            计算模式
     * @param data
     *            需要加密的数据
     * @return CommandResponseData
     * */
    public CommandResponseData dukptEncrypt(int keyId, int calMode, byte[] data) {
        // calMode in P1, key index in P2, plaintext as data; the ciphertext is the hex data on
        // success.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateDukptEncrypt.getCls(),
                PrivateCmd.CommonSubCmdUpdateDukptEncrypt.getIns(), (byte) calMode, (byte) keyId, data);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【设置加密模式】
     *
     * @param cipherMode
     *            加密模式
     * @return CommandResponseData
     * */
    public CommandResponseData setCipherMode(int cipherMode) {
        // The cipher mode is P1 with P2 zero; setInitVector shares this instruction with P1 and P2
        // both 1.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateCipher.getCls(),
                PrivateCmd.CommonSubCmdUpdateCipher.getIns(), (byte) cipherMode, P2, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【设置初始向量】
     *
     * @param iv
     *            初始向量
     * @return CommandResponseData
     * */
    public CommandResponseData setInitVector(byte[] iv) {
        // The vector is passed as data unchanged; its length is not checked here.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateCipher.getCls(),
                PrivateCmd.CommonSubCmdUpdateCipher.getIns(), (byte) 0x01, (byte) 0x01, iv);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【DUKPT 更新KSN】
     *
     * @param mode
     *            模式，为1或3时需传入数据
     * @param data
     *            KSN数据
     * @return CommandResponseData
     * */
    public CommandResponseData dukptUpdateKSN(int mode, String... data) {
        // Only modes 1 and 3 read data[0]; for those modes a call without any string argument
        // throws ArrayIndexOutOfBoundsException, and other modes ignore any strings passed.
        byte[] bt = null;
        if (mode == 1 || mode == 3) {
            bt = GPMethods.str2bytes(data[0]);
        }
        CommandApdu cmd;
        // When the conversion produced no bytes the frame is sent header-only, with the mode in P2
        // and P1 zero.
        if (bt != null && bt.length != 0) {
            cmd = new CommandApdu(PrivateCmd.CommonSubCmdDukptUpdate.getCls(), PrivateCmd.CommonSubCmdDukptUpdate.getIns(),
                    P1, (byte) mode, bt);
        } else {
            cmd = new CommandApdu(PrivateCmd.CommonSubCmdDukptUpdate.getCls(), PrivateCmd.CommonSubCmdDukptUpdate.getIns(),
                    P1, (byte) mode, 0);
        }
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【DUKPT 下载或更新BDK】
     *
     * @param mode
     *            模式
     * @param data
     *            BDK数据
     * @return CommandResponseData
     * */
    public CommandResponseData dukptUpdateBDK(int mode, String data) {
        TYLog.i(TAG, " call dukptUpdateBDK ");
        // P1 = 2 on the shared DUKPT-update instruction marks a BDK load, P1 = 3 in
        // dukptUpdateIPEK an IPEK load, and dukptUpdateKSN keeps P1 zero; in all three the mode
        // sits in P2.
        byte[] bt = GPMethods.str2bytes(data);
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdDukptUpdate.getCls(),
                PrivateCmd.CommonSubCmdDukptUpdate.getIns(), (byte) 0x02, (byte) mode, bt);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【DUKPT 下载或更新IPEK】
     *
     * @param mode
     *            模式
     * @param data
     *            IPEK数据
     * @return CommandResponseData
     * */
    public CommandResponseData dukptUpdateIPEK(int mode, String data) {
        TYLog.i(TAG, " call dukptUpdateIPEK ");
        // Same frame as dukptUpdateBDK except P1 = 3.
        byte[] bt = GPMethods.str2bytes(data);
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdDukptUpdate.getCls(),
                PrivateCmd.CommonSubCmdDukptUpdate.getIns(), (byte) 0x03, (byte) mode, bt);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 终端参数管理 】____________________________________________________
     *
     * @param p1
     *            p1
     * @param p2
     *            p2
     * @param indata
     *            data
     * @return byte[]
     */
    public byte[] emvTerParamManage(byte p1, byte p2, byte[] indata) {
        TYLog.d(TAG, "======emvTerParamManage======" + GPMethods.bytesToHexString(indata));
        // p1, p2 and indata are forwarded as given; createDiffCommandApduByDataField sends a
        // header-only frame when indata is null.
        CommandApdu cmd = createDiffCommandApduByDataField(PrivateCmd.CmdEmvTerParamManage.getCls(),
                PrivateCmd.CmdEmvTerParamManage.getIns(), p1, p2, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 应用程序管理 】____________________________________________________
     *
     * @param p1
     *            p1
     * @param p2
     *            p2
     * @param indata
     *            data
     * @return byte[]
     */
    public byte[] emvAidParamManage(byte p1, byte p2, byte[] indata) {
        // Same builder as emvTerParamManage, so a null indata again produces a frame without data;
        // the raw reply is returned.
        CommandApdu cmd = createDiffCommandApduByDataField(PrivateCmd.CmdEmvAidParamManage.getCls(),
                PrivateCmd.CmdEmvAidParamManage.getIns(), p1, p2, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 CA公钥管理 】____________________________________________________
     *
     * @param p1
     *            p1
     * @param p2
     *            p2
     * @param indata
     *            data
     * @return byte[]
     */
    public byte[] emvCapkParamManage(byte p1, byte p2, byte[] indata) {
        // Same pattern for the CA public key store: caller-chosen P1 and P2, optional data, raw
        // reply with status word.
        CommandApdu cmd = createDiffCommandApduByDataField(PrivateCmd.CmdEmvCapkParamManage.getCls(),
                PrivateCmd.CmdEmvCapkParamManage.getIns(), p1, p2, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 CA公钥黑名单管理 】____________________________________________________
     *
     * @param p1
     *            p1
     * @param p2
     *            p2
     * @param indata
     *            data
     * @return byte[]
     */
    public byte[] emvCapkBlackManage(byte p1, byte p2, byte[] indata) {
        // Same pattern for the CA key blacklist, again returning the raw reply.
        CommandApdu cmd = createDiffCommandApduByDataField(PrivateCmd.CmdEmvCapkBlackManage.getCls(),
                PrivateCmd.CmdEmvCapkBlackManage.getIns(), p1, p2, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 主账号黑名单管理 】____________________________________________________
     *
     * @param p1
     *            p1
     * @param p2
     *            p2
     * @param indata
     *            data
     * @return byte[]
     */
    public byte[] emvPanBlackManage(byte p1, byte p2, byte[] indata) {
        // Same pattern for the account-number blacklist.
        CommandApdu cmd = createDiffCommandApduByDataField(PrivateCmd.CmdEmvPanBlackManage.getCls(),
                PrivateCmd.CmdEmvPanBlackManage.getIns(), p1, p2, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 获取随机数 】____________________________________________________
     * 功能说明：
     * 获取随机数
     *
     */
    public byte[] emvGetRandom() {
        // Header-only request with the trailing 0x00 length argument; the raw reply, status word
        // included, is returned.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdEmvGetRandom.getCls(), PrivateCmd.CmdEmvGetRandom.getIns(), P1, P2,
                0x00);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 计算哈希值（SHA1） 】____________________________________________________
     * 功能说明：
     * 计算哈希值（SHA1）
     *
     * @param indata
     *            indata
     * @return byte[]
     */
    public byte[] emvGetSha1Hash(byte[] indata) {
        // The input is the data field as is; the digest sits in the returned raw reply ahead of
        // the status word.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdEmvGetSha1Hash.getCls(), PrivateCmd.CmdEmvGetSha1Hash.getIns(), P1,
                P2, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 计算哈希值（SM3） 】____________________________________________________
     * 功能说明：
     * 计算哈希值(SM3)
     *
     * @param indata
     *            indata
     * @return byte[]
     */
    public byte[] emvGetSm3Hash(byte[] indata) {
        // Same layout as emvGetSha1Hash with the SM3 instruction.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdEmvGetSm3Hash.getCls(), PrivateCmd.CmdEmvGetSm3Hash.getIns(), P1, P2,
                indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 RSA运算接口 】____________________________________________________
     * 功能说明：
     * RSA运算
     *
     * @param indata
     *            indata
     * @return byte[]
     */
    public byte[] emvGetRsaDecrypt(byte[] indata) {
        // The caller supplies the whole operand block as data; nothing here splits long input,
        // unlike calcMac's sendSubpackageData path.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdEmvGetRsaDecrypt.getCls(), PrivateCmd.CmdEmvGetRsaDecrypt.getIns(),
                P1, P2, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * ____________________________________________________【 SM2验签 】____________________________________________________ 功能说明：
     * SM2验签
     *
     * @param indata
     *            indata
     * @return boolean
     */
    public boolean emvGetSm2VerifySign(byte[] indata) {
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdEmvGetSm2VerifySign.getCls(), PrivateCmd.CmdEmvGetSm2VerifySign.getIns(),
                P1, P2, indata);
        // The verification outcome is reduced to whether the reply is exactly 90 00.
        return isCmdExcuteSuccess(cmd);
    }

    // ************************************************
    // HSM*******************************************

    /**
     * isTampered
     *
     * @return byte[]
     * */
    public byte[] isTampered() {
        // Raw reply with the status word; the meaning of the data bytes is left to the caller.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMIsTampered.getCls(), PrivateCmd.CmdHSMIsTampered.getIns(), P1, P2,
                0);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * generateRandom
     *
     * @param length 随机数长度
     * @return byte[]
     * */
    public byte[] generateRandom(byte length) {
        // The requested length rides in P2, so it is limited to one byte.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMGenerateRandom.getCls(), PrivateCmd.CmdHSMGenerateRandom.getIns(),
                P1, length, 0);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * generateKeyPair
     *
     * @param algorithm
     *            algorithm
     * @param indata
     *            密钥内容
     * @return byte[]
     * */
    public byte[] generateKeyPair(byte algorithm, byte[] indata) {
        // Algorithm selector in P2, key parameters as data; raw reply returned.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMGenerateKeyPair.getCls(), PrivateCmd.CmdHSMGenerateKeyPair.getIns(),
                P1, algorithm, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * injectPublicKeyCertificate
     *
     * @param dataFormat
     *            dataFormat
     * @param dataFlag
     *            dataFlag
     * @param indata
     *            indata
     * @return true table
     * */
    public boolean injectPublicKeyCertificate(int dataFormat, int dataFlag, byte[] indata) {
        // The arguments are swapped into the header: dataFlag becomes P1 and dataFormat P2, the
        // opposite order of the parameter list.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMInjectPublicKeyCertificate.getCls(),
                PrivateCmd.CmdHSMInjectPublicKeyCertificate.getIns(), (byte) dataFlag, (byte) dataFormat, indata);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * injectRootCertificate
     *
     * @param certType
     *            certType
     * @param dataFormat
     *            dataFormat
     * @param indata
     *            indata
     * @return true table
     * */
    public boolean injectRootCertificate(int certType, int dataFormat, byte[] indata) {
        // certType in P1 and dataFormat in P2, matching the parameter order here.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMInjectRootCertificate.getCls(),
                PrivateCmd.CmdHSMInjectRootCertificate.getIns(), (byte) certType, (byte) dataFormat, indata);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * getCertificate
     *
     * @param certType
     *            certType
     * @param dataFormat
     *            dataFormat
     * @param indata
     *            indata
     * @return byte[]
     * */
    public byte[] getCertificate(int certType, int dataFormat, byte[] indata) {
        // Same header as injectRootCertificate; the certificate comes back in the raw reply.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMGetCertificate.getCls(), PrivateCmd.CmdHSMGetCertificate.getIns(),
                (byte) certType, (byte) dataFormat, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * deleteCertificate
     *
     * @param type
     *         证书类型
     * @param indata
     *            内容
     * @return true table
     * */
    public boolean deleteCertificate(int type, byte[] indata) {
        // type in P1 with P2 zero; deleteKeyPair sends the same instruction with P1 zero, so type
        // 0 here produces the same header as a key-pair delete.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMDeleteCertificate.getCls(),
                PrivateCmd.CmdHSMDeleteCertificate.getIns(), (byte) type, (byte) 0x00, indata);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * queryCertificates
     *
     * @param certType
     *            certType
     * @return byte[]
     * */
    public byte[] queryCertificates(int certType) {
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMQueryCertificates.getCls(),
                PrivateCmd.CmdHSMQueryCertificates.getIns(), (byte) certType, (byte) 0x00);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * deleteKeyPair
     *
     * @return true table
     * */
    public boolean deleteKeyPair(byte[] indata) {
        // Reuses the certificate-delete instruction with both P1 and P2 zero; what is removed is
        // identified only by indata.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMDeleteCertificate.getCls(),
                PrivateCmd.CmdHSMDeleteCertificate.getIns(), (byte) 0x00, (byte) 0x00, indata);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * generateCSR
     *
     * @return byte[]
     * */
    public byte[] generateCSR() {
        return null;
    }

    /**
     * encrypt
     *
     * @param encryptAlgorithm 加密算法
     * @param indata           indata
     * @return rec 加密结果
     * */
    public byte[] encrypt(int encryptAlgorithm, byte[] indata) {
        // Algorithm in P1, P2 zero, plaintext as data; the raw reply with status word is the
        // result.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMEncrypt.getCls(), PrivateCmd.CmdHSMEncrypt.getIns(),
                (byte) encryptAlgorithm, (byte) 0x00, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * decrypt
     *
     * @param decryptAlgorithm 解密算法
     * @param indata           indata
     * @return rec 解密结果
     * */
    public byte[] decrypt(int decryptAlgorithm, byte[] indata) {
        // Decrypt counterpart of encrypt with the same layout.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMDecrypt.getCls(), PrivateCmd.CmdHSMDecrypt.getIns(),
                (byte) decryptAlgorithm, (byte) 0x00, indata);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * getFreeSpace
     *
     * @return byte[]
     * */
    public byte[] getFreeSpace() {
        // Header-only frame without data or length argument.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMGetFreeSpace.getCls(), PrivateCmd.CmdHSMGetFreeSpace.getIns(),
                (byte) 0x00, (byte) 0x00);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    /**
     * getAlgorithms
     *
     * @return byte[]
     * */
    public byte[] getAlgorithms() {
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdHSMGetAlgorithms.getCls(), PrivateCmd.CmdHSMGetAlgorithms.getIns(),
                (byte) 0x00, (byte) 0x00);
        return getValidDataFromResponse(cmdResponse(cmd));
    }

    // /屏幕授权****************

    /**
     * switchScreenControlToK21
     *
     * @param screenParm 屏幕设置参数
     * @return true table
     * */
    public boolean switchScreenControlToK21(byte[] screenParm) {
        // Screen parameters go as data unchanged; success is an exact 90 00 reply.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdSwitchScreenControlToK21.getCls(),
                PrivateCmd.CmdSwitchScreenControlToK21.getIns(), (byte) 0x00, (byte) 0x00, screenParm);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * releaseK21ScreenControl
     *
     * @return true table
     * */
    public boolean releaseK21ScreenControl() {
        // Header-only release, reported the same way.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdReleaseK21ScreenControl.getCls(),
                PrivateCmd.CmdReleaseK21ScreenControl.getIns(), (byte) 0x00, (byte) 0x00, 0);
        return isCmdExcuteSuccess(cmd);
    }

    // ************************************************
    // provided transfer
    // ************************************************ //

    /**
     * getSignNum
     *
     * @return byte[]
     * */
    public byte[] getSignNum() {
        // Unlike the other raw-reply methods this returns cmdResponse directly, without the
        // pass-through logging of getValidDataFromResponse.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdGetSignNum.getCls(), PrivateCmd.CmdGetSignNum.getIns(), (byte) 0x00,
                (byte) 0x00, 0);
        return cmdResponse(cmd);
    }

    /**
     * 【切换通信模式】
     *
     * @param index
     *            通信模式类型
     * @return CommandResponseData
     * */
    public CommandResponseData switchCommMode(int index) {
        // The mode index is narrowed into P1.
        CommandApdu cmd = new CommandApdu(PrivateCmd.SwitchCommMode.getCls(), PrivateCmd.SwitchCommMode.getIns(),
                (byte) index, (byte) 0x00, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【获取终端PN，终端设备编号】
     *
     * @return String
     * */
    public String getDevicePN() {
        String devicePN = "";
        // Sends the GetKSN instruction with P1 = 1 and P2 = 3 and reads tag 3 from the reply;
        // getUnionDefinedTerminalSN does the same with 9 for both.
        CommandApdu cmd = new CommandApdu(PrivateCmd.GetKSN.getCls(), PrivateCmd.GetKSN.getIns(), (byte) 0x01, (byte) 0x03,
                0);
        byte[] res = cmdResponse(cmd);
        ResponseApdu apdu = new ResponseApdu(res);
        if (apdu.isSuccess()) {
            // The reply data is turned into hex and parsed into a map keyed by integer tag; the
            // value bytes are then decoded with the platform default charset.
            Map<Integer, byte[]> map = TlvUtils.builderTlvMap(GPMethods.bytesToHexString(apdu.getData()));
            byte[] tlvBytes = map.get(3);
            if (tlvBytes != null && tlvBytes.length > 0) {
                devicePN = new String(tlvBytes);
            }
        }
        // An empty result stands for any failure: non-success status, missing tag or empty value.
        return devicePN;
    }

    /**
     * 【获取POS产商定义的终端KSN】
     *
     * @return String
     * */
    public String getUnionDefinedTerminalSN() {
        String terminalSN = "";
        // Same request as getDevicePN but with P2 = 9 and the value taken from tag 9.
        CommandApdu cmd = new CommandApdu(PrivateCmd.GetKSN.getCls(), PrivateCmd.GetKSN.getIns(), (byte) 0x01, (byte) 0x09,
                0);
        byte[] res = cmdResponse(cmd);
        ResponseApdu apdu = new ResponseApdu(res);
        if (apdu.isSuccess()) {
            Map<Integer, byte[]> map = TlvUtils.builderTlvMap(GPMethods.bytesToHexString(apdu.getData()));
            byte[] tlvBytes = map.get(9);
            if (tlvBytes != null && tlvBytes.length > 0) {
                terminalSN = new String(tlvBytes);
            }
        }
        return terminalSN;
    }

    /**
     * 【获取POS产商定义的终端KSN密文】
     *
     * @param terminalSN
     *            终端KSN
     * @param scatterFactor
     *            离散因子
     * @return CommandResponseData
     * */
    public CommandResponseData getEncryptedUnionDefinedTerminalSN(byte[] terminalSN, byte[] scatterFactor) {
        CommandResponseData commandResponseData = new CommandResponseData();
        // Both inputs are checked before any command is sent; a null or empty one yields
        // INVALID_ARGUMENT with no data.
        if (terminalSN == null || terminalSN.length == 0) {
            TYLog.e(TAG, "TerminalSN null.");
            commandResponseData.setStatusCode(INVALID_ARGUMENT);
            return commandResponseData;
        }
        if (scatterFactor == null || scatterFactor.length == 0) {
            TYLog.e(TAG, "scatterFactor null.");
            commandResponseData.setStatusCode(INVALID_ARGUMENT);
            return commandResponseData;
        } else {
            // The data field is the terminal SN bytes followed directly by the scatter factor,
            // e.g. 8 + 8 bytes give a 16-byte field; array() returns the whole backing array
            // because it was allocated to exactly that size.
            ByteBuffer byteBuffer = ByteBuffer.allocate(terminalSN.length + scatterFactor.length);
            byteBuffer.put(terminalSN).put(scatterFactor);
            byteBuffer.flip();
            CommandApdu cmd = new CommandApdu(PrivateCmd.GetEncryptedKSN.getCls(), PrivateCmd.GetEncryptedKSN.getIns(),
                    (byte) 0x00, (byte) 0x00, byteBuffer.array());
            byte[] res = cmdResponse(cmd);
            // On a reply shorter than two bytes getCmdResponseStatusCode gives -32, which skips
            // the data branch.
            int resCode = getCmdResponseStatusCode(res);
            commandResponseData.setStatusCode(resCode);
            if (resCode == EMV_RESULT_OK) {
                // The bytes before the status word are decoded as text with the default charset,
                // not converted to hex.
                byte[] cmdData = new byte[res.length - 2];
                System.arraycopy(res, 0, cmdData, 0, res.length - 2);
                commandResponseData.setData(new String(cmdData));
            }
            return commandResponseData;
        }
    }

    /**
     * 【获取商户号和终端号】
     * @return CommandResponseData
     * */
    public CommandResponseData getMerchantAndTerminalNo() {
        CommandResponseData commandResponseData = new CommandResponseData();
        // P1 = 1 with no data; the merchant and terminal numbers come back as text, decoded the
        // same way as the encrypted SN above.
        CommandApdu cmd = new CommandApdu(PrivateCmd.GetMerAndTerNum.getCls(), PrivateCmd.GetMerAndTerNum.getIns(), (byte) 0x01, (byte) 0x00, 0);
        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        commandResponseData.setStatusCode(resCode);
        if (resCode == EMV_RESULT_OK) {
            byte[] cmdData = new byte[res.length - 2];
            System.arraycopy(res, 0, cmdData, 0, res.length - 2);
            String data = new String(cmdData);
            commandResponseData.setData(data);
        }
        return commandResponseData;
    }
    /**
     * 【获取磁道密文】 描述：
     * 本接口为磁道加密接口，刷卡成功后获取密态的磁道数据，设备返回TLV数据结构。
     *
     * @param otherParams
     *            可选参数：随机数（String）、降级交易标识（Byte），按子应用配置决定是否需要
     * @return CardInfo
     * */
    public CardInfo getMscData(Object... otherParams) {
        // Each invalid-argument path below returns null; a CardInfo is returned only once a
        // command has been sent.
        CardInfo cardInfo = new CardInfo();
        StringBuilder dataStr = new StringBuilder();
        // Optional arguments are positional: when the sub-application config asks for a random,
        // slot 0 holds that random and the downgrade flag is in the next slot; otherwise the flag
        // is in slot 0.
        if (otherParams != null && otherParams.length > 0) {

            int paramIndex = 0;
            // A random is expected when the configured swipe-card random length is above zero.
            if (CommonSubAppConfigParams.getSwipeCardRandomLen() > 0) {
                // A non-String value in this slot is neither appended nor rejected; paramIndex
                // still advances past it below.
                if (otherParams[paramIndex] instanceof String) {
                    String random = (String) otherParams[paramIndex];
                    TYLog.d(TAG, "swipe card random is " + random);
                    if (random.trim().length() % 2 != 0) {
                        cardInfo.setStatusCode(INVALID_ARGUMENT);
                        TYLog.e(TAG, "input invalid:input random number length error.");
                        return null;
                    }
                    // The trimmed random has to be exactly twice the configured length in hex
                    // characters: for a length of 8 bytes, 16 characters pass and 18 fail.
                    if (random.trim().length() != CommonSubAppConfigParams.getSwipeCardRandomLen() * 2) {
                        TYLog.e(TAG, "input invalid:input random number length not consistent with cmd format");
                        cardInfo.setStatusCode(INVALID_ARGUMENT);
                        return null;
                    }
                    // The random is appended as given; dataStr collects hex text that str2bytes
                    // converts into the data field below.
                    dataStr.append(random);
                }
                TYLog.e(TAG, "detect valid random number input.");
                paramIndex++;
            }
            if (CommonSubAppConfigParams.getSwipeCardDownGradeTransactionLen() > 0) {
                // The downgrade flag may be left out even when configured; only a value that is
                // present but not a Byte is rejected.
                if (paramIndex + 1 > otherParams.length) {
                    TYLog.d(TAG, "user didn't input downgrade transaction flag");
                } else {

                    if (otherParams[paramIndex] instanceof Byte) {
                        // The flag becomes two hex characters, e.g. (byte) 1 appends "01" after
                        // the random.
                        dataStr.append(GPMethods.bytesToHexString(new byte[]{(byte) otherParams[paramIndex]}));
                        TYLog.e(TAG, "detect valid downgrade flag input.");
                    } else {
                        TYLog.e(TAG, "input downgrade transaction flag formate error,only byte is permitted.");
                        cardInfo.setStatusCode(INVALID_ARGUMENT);
                        return null;
                    }

                }
            }

        } else {
            // With no optional arguments at all, the call is rejected if the config expects either
            // item.
            if (CommonSubAppConfigParams.getSwipeCardRandomLen()
                    + CommonSubAppConfigParams.getSwipeCardDownGradeTransactionLen() > 0) {
                TYLog.e(TAG, "no random number or downgrade transaction flag input detected.");
                cardInfo.setStatusCode(INVALID_ARGUMENT);
                return null;
            }
        }

        CommandApdu cmd;
        // The instruction byte is the one stored by getCommonSubAppConfigParam, not a fixed
        // PrivateCmd value, so the config query has to have run for the frame to match the
        // sub-application.
        if (dataStr.length() > 0) {
            cmd = new CommandApdu(PrivateCmd.CommonSubCmdMscData.getCls(), CommonSubAppConfigParams.getSwipeCardIns(), P1,
                    P2, GPMethods.str2bytes(dataStr.toString()));
        } else {
            cmd = new CommandApdu(PrivateCmd.CommonSubCmdMscData.getCls(), CommonSubAppConfigParams.getSwipeCardIns(), P1,
                    P2, 0);
        }

        byte[] res = cmdResponse(cmd);
        int resCode;
        resCode = getCmdResponseStatusCode(res);
        cardInfo.setStatusCode(resCode);
        // On success the status word is cut off and the rest parsed as a TLV list from its hex
        // form.
        if (resCode == EMV_RESULT_OK) {
            byte[] cmdData = new byte[res.length - 2];
            System.arraycopy(res, 0, cmdData, 0, res.length - 2);
            List<Tlv> tlvListMsc = TlvUtils.builderTlvList(GPMethods.bytesToHexString(cmdData));
            // Fewer than four TLV entries leaves the CardInfo with only its status code set.
            if (tlvListMsc != null && tlvListMsc.size() >= 4) {

                for (Tlv currentTlv : tlvListMsc) {
                    // Entries with no value are skipped, so an absent field leaves the matching
                    // CardInfo property untouched.
                    if (currentTlv.getValue() == null || currentTlv.getValue().length() == 0) {
                        continue;
                    }
                    String value = currentTlv.getValue();

                    // The configured batch-flow tag is checked before the switch and wins over any
                    // case with the same number. Tags are parsed with radix 10, so a tag string
                    // holding hex letters throws NumberFormatException.
                    if (Integer.parseInt(currentTlv.getTag()) == CommonSubAppConfigParams.getBatchflowTag()) {
                        cardInfo.setBatchFlowNum(value);
                        TYLog.d(TAG, "checkCard batchFlowNum:" + value);
                        continue;
                    }

                    switch (Integer.parseInt(currentTlv.getTag())) {
                        case 1: {
                            String cardNumber = value;
                            // If an f appears anywhere after the first character, the last
                            // character is dropped: a number padded as "1234567890123456789f"
                            // comes back as its 19 digits.
                            if (cardNumber.indexOf("f") > 0) {
                                cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
                            }
                            cardInfo.setCardNumber(cardNumber);

                            TYLog.d(TAG, "checkCard cardNumber: ***");
                            break;
                        }
                        case 2: {
                            String encTrack2 = value;
                            // With track encryption type 1 a trailing f is removed from the
                            // ciphertext hex; other types keep it.
                            if (CommonSubAppConfigParams.getEncTrackType() == 1) {
                                if (encTrack2.endsWith("f")) {
                                    encTrack2 = encTrack2.substring(0, encTrack2.length() - 1);
                                }
                            }
                            TYLog.d(TAG, "checkCard encTrack2Ex:" + encTrack2);
                            cardInfo.setEncTrack2Ex(encTrack2);
                            break;
                        }
                        case 3: {
                            String encTrack3 = value;
                            // Track 3 gets the same trailing-f handling as track 2.
                            if (CommonSubAppConfigParams.getEncTrackType() == 1) {
                                if (encTrack3.endsWith("f")) {
                                    encTrack3 = encTrack3.substring(0, encTrack3.length() - 1);
                                }
                            }
                            cardInfo.setEncTrack3Ex(encTrack3);
                            TYLog.d(TAG, "checkCard encTrack3Ex:" + encTrack3);
                            break;
                        }
                        case 4:
                            // Expiry date, service code and random number are stored as the raw
                            // value strings from the TLV.
                            cardInfo.setExpiryDate(value);
                            TYLog.d(TAG, "checkCard expiryDate:" + value);
                            break;
                        case 5:
                            cardInfo.setServiceCode(value);
                            TYLog.d(TAG, "checkCard serviceCode:" + value);
                            break;
                        case 6:
                            cardInfo.setRandomNum(value);
                            TYLog.d(TAG, "checkCard randomNum:" + value);
                            break;
                        case 7:
                            // Tag 7 sets the batch flow number as well, which covers configs whose
                            // batch-flow tag is another number.
                            cardInfo.setBatchFlowNum(value);
                            TYLog.d(TAG, "checkCard batchFlowNum:" + value);
                            break;
                        case 8: {
                            String encTrack1 = value;
                            // For type 1 the hex value is converted to bytes and each byte is
                            // appended as the char with that code, e.g. "4142" becomes "AB"; other
                            // types keep the hex string.
                            if (CommonSubAppConfigParams.getEncTrackType() == 1) {
                                if (encTrack1 != null) {
                                    byte[] track1Bytes;
                                    track1Bytes = GPMethods.str2bytes(encTrack1);
                                    StringBuilder track1Str = new StringBuilder();

                                    for (byte b : track1Bytes) {
                                        char c = (char) b;
                                        track1Str.append(c);
                                    }
                                    encTrack1 = track1Str.toString();
                                }
                            }
                            cardInfo.setEncTrack1Ex(encTrack1);
                            TYLog.d(TAG, "checkCard encTrack1Ex:" + encTrack1);
                            break;
                        }
                    }
                }
            } else {
                TYLog.e(TAG, "track data back is not enough！");
            }
        }
        // Reached only after a command was sent; the status code reflects the device reply even
        // when no fields were filled.
        return cardInfo;
    }


    /**
     * 【获取磁道密文Ex】 描述：
     * 本接口为磁道加密接口，刷卡成功后获取密态的磁道数据，设备返回TLV数据结构。
     *
     * @param keyIndex
     *            密钥索引（ID）
     * @return CardInfo
     * */
    public CardInfo getMscDataEx(int keyIndex) {
        CardInfo cardInfo = new CardInfo();
        CommandApdu cmd;
        // Unlike getMscData this uses the fixed PrivateCmd instruction rather than the configured
        // one, sends no data, and places the key index in P2; the reply parsing below follows the
        // same rules.
        cmd = new CommandApdu(PrivateCmd.CommonSubCmdMscData.getCls(), PrivateCmd.CommonSubCmdMscData.getIns(), P1,
                (byte) keyIndex, 0);
        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        cardInfo.setStatusCode(resCode);
        // The TLV handling from here on is a separate copy of getMscData's, so tag handling
        // changed in one method is not picked up by the other.
        if (resCode == EMV_RESULT_OK) {
            byte[] cmdData = new byte[res.length - 2];
            System.arraycopy(res, 0, cmdData, 0, res.length - 2);
            List<Tlv> tlvListMsc = TlvUtils.builderTlvList(GPMethods.bytesToHexString(cmdData));
            if (tlvListMsc != null && tlvListMsc.size() >= 4) {

                for (Tlv currentTlv : tlvListMsc) {
                    if (currentTlv.getValue() == null || currentTlv.getValue().length() == 0) {
                        continue;
                    }
                    String value = currentTlv.getValue();

                    // The batch-flow tag still comes from CommonSubAppConfigParams here, even
                    // though the instruction does not.
                    if (Integer.parseInt(currentTlv.getTag()) == CommonSubAppConfigParams.getBatchflowTag()) {
                        cardInfo.setBatchFlowNum(value);
                        TYLog.d(TAG, "checkCard batchFlowNum:" + value);
                        continue;
                    }

                    switch (Integer.parseInt(currentTlv.getTag())) {
                        case 1: {
                            String cardNumber = value;
                            if (cardNumber.indexOf("f") > 0) {
                                cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
                            }
                            cardInfo.setCardNumber(cardNumber);

                            TYLog.d(TAG, "checkCard cardNumber: ***");
                            break;
                        }
                        case 2: {
                            String encTrack2 = value;
                            if (CommonSubAppConfigParams.getEncTrackType() == 1) {
                                if (encTrack2.endsWith("f")) {
                                    encTrack2 = encTrack2.substring(0, encTrack2.length() - 1);
                                }
                            }
                            TYLog.d(TAG, "checkCard encTrack2Ex:" + encTrack2);
                            cardInfo.setEncTrack2Ex(encTrack2);
                            break;
                        }
                        case 3: {
                            String encTrack3 = value;
                            if (CommonSubAppConfigParams.getEncTrackType() == 1) {
                                if (encTrack3.endsWith("f")) {
                                    encTrack3 = encTrack3.substring(0, encTrack3.length() - 1);
                                }
                            }
                            cardInfo.setEncTrack3Ex(encTrack3);
                            TYLog.d(TAG, "checkCard encTrack3Ex:" + encTrack3);
                            break;
                        }
                        case 4:
                            cardInfo.setExpiryDate(value);
                            TYLog.d(TAG, "checkCard expiryDate:" + value);
                            break;
                        case 5:
                            cardInfo.setServiceCode(value);
                            TYLog.d(TAG, "checkCard serviceCode:" + value);
                            break;
                        case 6:
                            cardInfo.setRandomNum(value);
                            TYLog.d(TAG, "checkCard randomNum:" + value);
                            break;
                        case 7:
                            cardInfo.setBatchFlowNum(value);
                            TYLog.d(TAG, "checkCard batchFlowNum:" + value);
                            break;
                        case 8: {
                            String encTrack1 = value;
                            // Track 1 is turned from hex into characters only for encryption type
                            // 1, as in getMscData.
                            if (CommonSubAppConfigParams.getEncTrackType() == 1) {
                                if (encTrack1 != null) {
                                    byte[] track1Bytes;
                                    track1Bytes = GPMethods.str2bytes(encTrack1);
                                    StringBuilder track1Str = new StringBuilder();

                                    for (byte b : track1Bytes) {
                                        char c = (char) b;
                                        track1Str.append(c);
                                    }
                                    encTrack1 = track1Str.toString();
                                }
                            }
                            cardInfo.setEncTrack1Ex(encTrack1);
                            TYLog.d(TAG, "checkCard encTrack1Ex:" + encTrack1);
                            break;
                        }
                    }
                }
            } else {
                TYLog.e(TAG, "track data back is not enough！");
            }
        }
        return cardInfo;
    }

    /**
     * 【获取加密PIN数据】 描述：
     * 本接口为获取加密PIN接口，卡号、卡密码、密钥索引通过接口传入。
     *
     * @param keyIndex
     *            密钥索引（ID）
     * @param cardPassword
     *            卡密码
     * @param cardNumber
     *            卡号
     * @param instruction
     *            PIN格式，写入P1的高位
     * @return CommandResponseData
     * */
    public CommandResponseData getEncPinBlock(int keyIndex, String cardPassword, String cardNumber, int instruction) {
        // tmp collects hex text: the 16-character password block first, then the hex form of the
        // card number from str2HexStr.
        StringBuilder tmp = new StringBuilder();
        int p1 = 0;
        // A password is included only when it is exactly 16 characters after trimming, and then P1
        // bit 0 marks that the data begins with it.
        if (cardPassword != null && cardPassword.trim().length() == 16) {
            tmp.append(cardPassword);
            p1 |= 0x01;
        }
        if (cardNumber != null && cardNumber.length() > 0) {
            tmp.append(GPMethods.str2HexStr(cardNumber));
        }

        // The PIN format is shifted above bit 0, e.g. instruction 1 with a password gives P1 =
        // 0x03 and without one P1 = 0x02; the key index is P2.
        p1 |= instruction << 1;
        CommandApdu cmd;
        // With neither password nor card number the frame carries no data.
        if (tmp.length() > 0) {
            cmd = new CommandApdu(PrivateCmd.CommonSubCmdGetPinBlock.getCls(), PrivateCmd.CommonSubCmdGetPinBlock.getIns(),
                    (byte) p1, (byte) keyIndex, GPMethods.str2bytes(tmp.toString()));
        } else {
            cmd = new CommandApdu(PrivateCmd.CommonSubCmdGetPinBlock.getCls(), PrivateCmd.CommonSubCmdGetPinBlock.getIns(),
                    (byte) p1, (byte) keyIndex, 0);
        }

        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【计算mac】 描述：
     * 本接口通过传入的密钥索引和原始数据，根据传入的MAC算法类型由设备计算mac。
     *
     * @param keyIndex
     *            密钥索引（ID）
     * @param data
     *            原始数据
     * @param macAlgorithm
     *            MAC算法类型
     * @return CommandResponseData
     * */
    public CommandResponseData calculateMac(int keyIndex, String data, int macAlgorithm) {
        // Algorithm in P1, key index in P2 and the hex data as bytes; the device computes the MAC
        // in one frame, unlike calcMac, which builds it from encryptData calls.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdClcMac.getCls(), PrivateCmd.CommonSubCmdClcMac.getIns(), (byte) macAlgorithm,
                (byte) keyIndex, GPMethods.str2bytes(data));
        byte[] res = cmdResponse(cmd);
        return getCommandResponseData(res);
    }

    /**
     * 【计算mac】 描述：
     * 本接口通过传入的密钥索引和原始数据，根据传入的MAC算法类型计算mac，原始数据不足8字节倍数时补0。
     *
     * @param keyIndex
     *            密钥索引（ID）
     * @param data
     *            原始数据
     * @param macAlgorithm
     *            MAC算法类型 0：银联 1：X9.9 2：X9.19，其他按银联处理
     * @return CommandResponseData
     * */
    public CommandResponseData calcMac(int keyIndex, String data, int macAlgorithm) {
        // Selects the local chaining scheme; any code other than 1 or 2 takes the same path as 0.
        if (macAlgorithm == 0) {
            return calcMacUnion(keyIndex, data);
        } else if (macAlgorithm == 1) {
            return calcMacX99(keyIndex, data);
        } else if (macAlgorithm == 2) {
            return calcMacX919(keyIndex, data);
        } else {
            return calcMacUnion(keyIndex, data);
        }
    }

    /**
     * Builds the MAC from one local XOR pass and two device encryptions; the helpers below share
     * its padding and block split.
     */
    private CommandResponseData calcMacUnion(int keyIndex, String data) {
        // Data is hex; it is zero-padded to a multiple of 8 bytes, e.g. 10 bytes gain 6 zeros to
        // form two blocks. Empty data throws ArrayIndexOutOfBoundsException at the first 8-byte
        // copy.
        byte[] srcData = GPMethods.str2bytes(data);
        int len = srcData.length;
        int mod = len % 8;
        int addLen = 0;
        if (mod != 0) {
            addLen = 8 - (len % 8);
        }
        int i = 0;
        byte[] newSrcData = new byte[len + addLen];
        System.arraycopy(srcData, 0, newSrcData, 0, len);
        byte[] tmp1 = new byte[8];
        System.arraycopy(newSrcData, i, tmp1, 0, 8);
        i += 8;
        // No device calls happen in this loop: all blocks are XORed together into tmp1.
        for (int j = 1; j < newSrcData.length / 8; j++) {
            byte[] tmp2 = new byte[8];
            System.arraycopy(newSrcData, i, tmp2, 0, 8);
            byte[] tmpA = GPMethods.doXOR(tmp1, tmp2);
            tmp1 = tmpA;
            i += 8;
        }
        // The 8-byte XOR result is written as 16 upper-case hex characters, whose ASCII bytes are
        // split into two 8-byte halves.
        byte[] value = GPMethods.bytesToHexString(tmp1).toUpperCase().getBytes();
        byte[] dst1 = new byte[8];
        System.arraycopy(value, 0, dst1, 0, 8);
        byte[] dst2 = new byte[8];
        System.arraycopy(value, 8, dst2, 0, 8);

        // The first half is encrypted on the device with mode 0 via the (int, int, byte[])
        // overload; a failed or null result is returned as is.
        CommandResponseData res = encryptData(keyIndex, (byte) 0x00, dst1);
        if (res == null || res.getStatusCode() != EMV_RESULT_OK) {
            return res;
        }

        byte[] tmpByte = GPMethods.str2bytes((String) res.getData());

        // The ciphertext, read back from its hex data string, is XORed with the second half and
        // encrypted again.
        byte[] tmp = GPMethods.doXOR(tmpByte, dst2);
        res = encryptData(keyIndex, (byte) 0x00, tmp);
        if (res == null || res.getStatusCode() != EMV_RESULT_OK) {
            return res;
        }

        tmpByte = GPMethods.str2bytes((String) res.getData());

        // The final ciphertext is written as upper-case hex, its first 8 characters are taken as
        // ASCII bytes, and those bytes are returned as hex: a ciphertext starting 1A 2B 3C 4D ends
        // as "3141324233433444".
        byte[] byteArray = new byte[8];
        System.arraycopy(GPMethods.bytesToHexString(tmpByte).toUpperCase().getBytes(), 0, byteArray, 0, 8);
        res.setStatusCode(EMV_RESULT_OK);
        res.setData(GPMethods.bytesToHexString(byteArray));
        return res;
    }

    /**
     * Padding and block split follow calcMacUnion, but each step goes through the device: the
     * running block is encrypted, then XORed with the next block.
     */
    private CommandResponseData calcMacX99(int keyIndex, String data) {
        byte[] srcData = GPMethods.str2bytes(data);
        int len = srcData.length;
        int mod = len % 8;
        int addLen = 0;
        if (mod != 0) {
            addLen = 8 - (len % 8);
        }
        int i = 0;
        byte[] newSrcData = new byte[len + addLen];
        System.arraycopy(srcData, 0, newSrcData, 0, len);
        byte[] tmp1 = new byte[8];
        System.arraycopy(newSrcData, i, tmp1, 0, 8);
        i += 8;
        // For three blocks the result is E(E(E(B1) xor B2) xor B3), one encryptData call per
        // block; any failed call stops the chain and its response is returned.
        for (int j = 1; j < newSrcData.length / 8; j++) {
            byte[] tmp2 = new byte[8];
            System.arraycopy(newSrcData, i, tmp2, 0, 8);

            CommandResponseData res = encryptData(keyIndex, (byte) 0, tmp1);
            if (res == null || res.getStatusCode() != EMV_RESULT_OK) {
                return res;
            }

            byte[] tmpByte = GPMethods.str2bytes((String) res.getData());

            byte[] tmpA = GPMethods.doXOR(tmpByte, tmp2);
            tmp1 = tmpA;
            i += 8;
        }

        CommandResponseData res = encryptData(keyIndex, (byte) 0, tmp1);
        if (res == null || res.getStatusCode() != EMV_RESULT_OK) {
            return res;
        }

        byte[] tmpByte = GPMethods.str2bytes((String) res.getData());

        // The first 8 bytes of the last ciphertext, as hex, are the MAC.
        byte[] finalByte = new byte[8];
        System.arraycopy(tmpByte, 0, finalByte, 0, 8);
        res.setStatusCode(EMV_RESULT_OK);
        res.setData(GPMethods.bytesToHexString(finalByte));
        return res;
    }

    /**
     * Runs the same chain as calcMacX99 and then continues encrypting the chained result.
     */
    private CommandResponseData calcMacX919(int keyIndex, String data) {
        byte[] srcData = GPMethods.str2bytes(data);
        int len = srcData.length;
        int mod = len % 8;
        int addLen = 0;
        if (mod != 0) {
            addLen = 8 - (len % 8);
        }
        int i = 0;
        byte[] newSrcData = new byte[len + addLen];
        System.arraycopy(srcData, 0, newSrcData, 0, len);
        byte[] tmp1 = new byte[8];
        System.arraycopy(newSrcData, i, tmp1, 0, 8);
        i += 8;
        for (int j = 1; j < newSrcData.length / 8; j++) {
            byte[] tmp2 = new byte[8];
            System.arraycopy(newSrcData, i, tmp2, 0, 8);

            CommandResponseData res = encryptData(keyIndex, (byte) 0, tmp1);
            if (res == null || res.getStatusCode() != EMV_RESULT_OK) {
                return res;
            }

            byte[] tmpByte = GPMethods.str2bytes((String) res.getData());

            byte[] tmpA = GPMethods.doXOR(tmpByte, tmp2);
            tmp1 = tmpA;
            i += 8;
        }

        CommandResponseData res = encryptData(keyIndex, (byte) 0, tmp1);
        if (res == null || res.getStatusCode() != EMV_RESULT_OK) {
            return res;
        }

        byte[] tmpByte = GPMethods.str2bytes((String) res.getData());

        // After the chain the 8-byte result is encrypted twice more with the same key index and
        // mode, so n blocks cost n + 2 device calls.
        res = encryptData(keyIndex, (byte) 0, tmpByte);
        if (res == null || res.getStatusCode() != EMV_RESULT_OK) {
            return res;
        }

        byte[] tmpByte2 = GPMethods.str2bytes((String) res.getData());

        res = encryptData(keyIndex, (byte) 0, tmpByte2);
        if (res == null || res.getStatusCode() != EMV_RESULT_OK) {
            return res;
        }

        byte[] tmpByte3 = GPMethods.str2bytes((String) res.getData());

        // The MAC is the first 8 bytes of the last ciphertext, returned as hex.
        byte[] finalByte = new byte[8];
        System.arraycopy(tmpByte3, 0, finalByte, 0, 8);
        res.setStatusCode(EMV_RESULT_OK);
        res.setData(GPMethods.bytesToHexString(finalByte));
        return res;
    }

    /**
     * 【更新主密钥】
     *
     * @param mainKey
     *            主密钥明文，值为32位的字符串
     * @param checkValue
     *            可选参数，用来校验的字符串，为空时由主密钥计算
     * @return CommandResponseData
     * */
    public CommandResponseData updateMainKey(String mainKey, String checkValue) {
        String keyData;
        // With no check value one is derived: mainKey is encrypted under randomKey, and the check
        // value is the first 8 hex characters of keyLabel encrypted under mainKey; both steps run
        // locally in GPMethods.desecb.
        if (checkValue == null) {
            String randomKey = "ffffffffffffffffffffffffffffffff";
            String keyLabel = "00000000000000000000000000000000";
            String encryptedData = GPMethods.desecb(randomKey, mainKey, 0);
            String checkDatatmp = GPMethods.desecb(mainKey, keyLabel, 0);
            String checkdata = checkDatatmp.substring(0, 8);
            // keyData is the key hex followed by the check hex; when checkValue is given, mainKey
            // is sent as supplied without the local encryption.
            keyData = encryptedData + checkdata;
        } else {
            keyData = mainKey + checkValue;
        }

        CommandResponseData crd = new CommandResponseData();
        // The instruction byte comes from the sub-application config. Only the status code is
        // filled in; no data is attached to the result.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateMasterKey.getCls(),
                CommonSubAppConfigParams.getMasterKeyUpdateIns(), P1, P2, GPMethods.str2bytes(keyData));

        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        crd.setStatusCode(resCode);

        return crd;
    }

    /**
     * 【下载主密钥和校验值】
     *
     * @param keyType
     *            传输密钥索引
     * @param keyID
     *            主密钥索引
     * @param mainKey
     *            主密钥
     * @param checkValue
     *            可选参数，用来校验的字符串，为空可以不填
     * @return CommandResponseData
     * */
    public CommandResponseData updateMainKey(int keyType, int keyID, String mainKey, String checkValue) {
        // Both key and check value are hex strings converted by str2bytes; a null conversion of
        // the check value is treated as length 0.
        byte[] masterKey = GPMethods.str2bytes(mainKey);
        int masterKeyLen = masterKey.length;
        byte[] keyCv = GPMethods.str2bytes(checkValue);
        int keyCvLen;
        if (keyCv == null) {
            keyCvLen = 0;
        } else {
            keyCvLen = keyCv.length;
        }
        // Layout: key length byte, key, CV length byte, CV. A 16-byte key with a 4-byte CV gives
        // 22 bytes: 10, the key, 04, the CV; without a CV the last byte is 00.
        byte[] bt = new byte[masterKeyLen + 1 + 1 + keyCvLen];
        bt[0] = (byte) masterKeyLen;
        System.arraycopy(masterKey, 0, bt, 1, masterKeyLen);
        bt[masterKeyLen + 1] = (byte) keyCvLen;
        if (keyCvLen > 0) {
            System.arraycopy(keyCv, 0, bt, masterKeyLen + 1 + 1, keyCvLen);
        }
        CommandResponseData crd = new CommandResponseData();

        // keyType in P1 and keyID in P2; as with the other key loads only the status is reported.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateMainKey.getCls(),
                PrivateCmd.CommonSubCmdUpdateMainKey.getIns(), (byte) keyType, (byte) keyID, bt);

        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        crd.setStatusCode(resCode);

        return crd;
    }

    /**
     * 【明文更新主密钥】
     *
     * @param keyIndex
     *            密钥索引ID
     * @param mainKey
     *            主密钥明文
     * @return CommandResponseData
     * */
    public CommandResponseData updateMainKey(int keyIndex, String mainKey) {
        byte[] keydata = GPMethods.str2bytes(mainKey);
        CommandResponseData crd = new CommandResponseData();

        // P1 = 0 on the clear-key instruction marks a main key; updateWorkKey's clear form uses P1
        // = 1 with the same layout.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateClearKey.getCls(),
                PrivateCmd.CommonSubCmdUpdateClearKey.getIns(), (byte) 0x00, (byte) keyIndex, keydata);

        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        crd.setStatusCode(resCode);

        return crd;
    }

    /**
     * 【下载工作密钥（作业密钥）和校验值】
     *
     * @param mainKeyIndex
     *            主密钥索引号
     * @param workKeyIndex
     *            主密钥索引号对应的作业密钥索引号
     * @param workKeyData
     *            工作密钥
     * @param workKeyCV
     *            可选参数，用来校验的字符串，为空可以不填
     * @return CommandResponseData
     * */
    public CommandResponseData updateWorkKey(int mainKeyIndex, int workKeyIndex, String workKeyData, String workKeyCV) {
        // Same length-prefixed layout as the four-argument updateMainKey, with the main key index
        // in P1 and the work key index in P2.
        byte[] keyData = GPMethods.str2bytes(workKeyData);
        int keyDataLen = keyData.length;
        byte[] keyCv = GPMethods.str2bytes(workKeyCV);
        int keyCvLen;
        if (keyCv == null) {
            keyCvLen = 0;
        } else {
            keyCvLen = keyCv.length;
        }
        byte[] bt = new byte[keyDataLen + 1 + 1 + keyCvLen];
        bt[0] = (byte) keyDataLen;
        System.arraycopy(keyData, 0, bt, 1, keyDataLen);
        bt[keyDataLen + 1] = (byte) keyCvLen;
        if (keyCvLen > 0) {
            System.arraycopy(keyCv, 0, bt, keyDataLen + 1 + 1, keyCvLen);
        }

        CommandResponseData crd = new CommandResponseData();

        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateWorkKey.getCls(),
                PrivateCmd.CommonSubCmdUpdateWorkKey.getIns(), (byte) mainKeyIndex, (byte) workKeyIndex, bt);

        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        crd.setStatusCode(resCode);

        return crd;
    }

    /**
     * 【明文更新作业密钥】
     *
     * @param clearKeyIndex
     *            密钥索引ID
     * @param workKeyData
     *            作业密钥明文
     * @return CommandResponseData
     * */
    public CommandResponseData updateWorkKey(int clearKeyIndex, String workKeyData) {
        byte[] keydata = GPMethods.str2bytes(workKeyData);
        CommandResponseData crd = new CommandResponseData();

        // P1 = 1 distinguishes a work key from the main key load on this instruction; the key
        // index goes in P2.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdUpdateClearKey.getCls(),
                PrivateCmd.CommonSubCmdUpdateClearKey.getIns(), (byte) 0x01, (byte) clearKeyIndex, keydata);

        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        crd.setStatusCode(resCode);

        return crd;
    }

    /**
     * 【下载或更新TDK】
     *
     * @param tdk
     *            tdk密钥数据
     * @return CommandResponseData
     * */
    public CommandResponseData updateTDK(String tdk) {
        boolean executeSuccess = false;
        CommandResponseData crd = new CommandResponseData();
        // Accepted trimmed lengths are 22, 24, 38, 40, 54 or 56 hex characters; a null, blank or
        // other-length input ends with INVALID_ARGUMENT and no command.
        if (tdk == null || tdk.trim().length() == 0) {
            TYLog.i(TAG, "tdk will not be updated.");
            crd.setStatusCode(INVALID_ARGUMENT);
        } else if (tdk.trim().length() == 24 || tdk.trim().length() == 40 || tdk.trim().length() == 56
                || tdk.trim().length() == 22 || tdk.trim().length() == 38 || tdk.trim().length() == 54) {
            TYLog.i(TAG, "prepare to update TDK");
            // An odd byte count is padded with FF: 38 characters are 19 bytes and become 40
            // characters, 20 bytes.
            if ((tdk.trim().length() / 2) % 2 != 0) {
                tdk += "FF";
            }

            int tdkLength = tdk.trim().length() / 2;
            byte[] sendTDKcmd = new byte[tdkLength + 5];

            // The frame is built by hand rather than through CommandApdu: class, instruction, P1 =
            // 2 for this key kind, P2 from the length, then the length byte.
            byte[] cmd_head = new byte[]{PrivateCmd.CommonSubCmdUpdateWorkingKey.getCls(),
                    PrivateCmd.CommonSubCmdUpdateWorkingKey.getIns(), (byte) 0x02, (byte) 0x00, (byte) 0x00};
            // P2 follows the padded byte count: 12 gives 0x01, 20 gives 0x00 and 28 gives 0x02.
            if (tdkLength == 11 || tdkLength == 12) {
                cmd_head[3] = (byte) 0x01;
            }

            if (tdkLength == 19 || tdkLength == 20) {
                cmd_head[3] = (byte) 0x00;
            }

            if (tdkLength == 27 || tdkLength == 28) {
                cmd_head[3] = (byte) 0x02;
            }
            // The fifth header byte is the data length, so 20 key bytes make a 25-byte frame with
            // 0x14 at index 4.
            cmd_head[4] = (byte) tdkLength;

            System.arraycopy(cmd_head, 0, sendTDKcmd, 0, 5);
            System.arraycopy(GPMethods.str2bytes(tdk), 0, sendTDKcmd, 5, tdkLength);

            // Sent through transceive directly because the bytes are already a complete frame.
            byte[] res = transceive(sendTDKcmd);
            int resCode = getCmdResponseStatusCode(res);
            crd.setStatusCode(resCode);
            if (resCode == EMV_RESULT_OK) {
                executeSuccess = true;
            } else {
                executeSuccess = false;
            }
        } else {
            TYLog.i(TAG, "Failed updating tdk:length error.");
            crd.setStatusCode(INVALID_ARGUMENT);
        }
        // Data holds a Boolean: true only after a 0x9000 reply, false for every other outcome,
        // rejected input included.
        crd.setData(executeSuccess);
        return crd;
    }

    /**
     * 【下载或更新PIK】
     *
     * @param pik
     *            pik密钥数据
     * @return CommandResponseData
     * */
    public CommandResponseData updatePIK(String pik) {
        // Same validation, padding and length-to-P2 rule as updateTDK; only P1 differs.
        boolean executeSuccess = false;
        CommandResponseData crd = new CommandResponseData();
        if (pik == null || pik.trim().length() == 0) {
            TYLog.i(TAG, "pik will not be updated.");
            crd.setStatusCode(INVALID_ARGUMENT);
        } else if (pik.trim().length() == 24 || pik.trim().length() == 40 || pik.trim().length() == 56
                || pik.trim().length() == 22 || pik.trim().length() == 38 || pik.trim().length() == 54) {
            TYLog.i(TAG, "prepare to update PIK");
            if ((pik.trim().length() / 2) % 2 != 0) {
                pik += "FF";
            }

            int pikLength = pik.trim().length() / 2;
            byte[] sendPIKcmd = new byte[pikLength + 5];

            // P1 = 3 marks this key kind on the working-key instruction.
            byte[] cmd_head = new byte[]{PrivateCmd.CommonSubCmdUpdateWorkingKey.getCls(),
                    PrivateCmd.CommonSubCmdUpdateWorkingKey.getIns(), (byte) 0x03, (byte) 0x00, (byte) 0x00};

            if (pikLength == 11 || pikLength == 12) {
                cmd_head[3] = (byte) 0x01;
            }

            if (pikLength == 19 || pikLength == 20) {
                cmd_head[3] = (byte) 0x00;
            }

            if (pikLength == 27 || pikLength == 28) {
                cmd_head[3] = (byte) 0x02;
            }

            cmd_head[4] = (byte) pikLength;

            System.arraycopy(cmd_head, 0, sendPIKcmd, 0, 5);
            System.arraycopy(GPMethods.str2bytes(pik), 0, sendPIKcmd, 5, pikLength);

            byte[] res = transceive(sendPIKcmd);
            int resCode = getCmdResponseStatusCode(res);
            crd.setStatusCode(resCode);
            if (resCode == EMV_RESULT_OK) {
                executeSuccess = true;
            } else {
                executeSuccess = false;
            }
        } else {
            TYLog.i(TAG, "Failed updating pik:length error.");
            crd.setStatusCode(INVALID_ARGUMENT);
        }
        crd.setData(executeSuccess);
        return crd;
    }

    /**
     * 【下载或更新MAK】
     *
     * @param mak
     *            mak密钥数据
     * @return CommandResponseData
     * */
    public CommandResponseData updateMAK(String mak) {
        // Same frame rules as updateTDK with P1 = 4.
        boolean executeSuccess = false;
        CommandResponseData crd = new CommandResponseData();
        if (mak == null || mak.trim().length() == 0) {
            TYLog.i(TAG, "mak will not be updated.");
        } else if (mak.trim().length() == 24 || mak.trim().length() == 40 || mak.trim().length() == 56
                || mak.trim().length() == 22 || mak.trim().length() == 38 || mak.trim().length() == 54) {
            TYLog.i(TAG, "prepare to update MAK");
            if ((mak.trim().length() / 2) % 2 != 0) {
                mak += "FF";
            }

            int makLength = mak.trim().length() / 2;
            byte[] sendPIKcmd = new byte[makLength + 5];

            byte[] cmd_head = new byte[]{PrivateCmd.CommonSubCmdUpdateWorkingKey.getCls(),
                    PrivateCmd.CommonSubCmdUpdateWorkingKey.getIns(), (byte) 0x04, (byte) 0x00, (byte) 0x00};

            if (makLength == 11 || makLength == 12) {
                cmd_head[3] = (byte) 0x01;
            }

            if (makLength == 19 || makLength == 20) {
                cmd_head[3] = (byte) 0x00;
            }

            if (makLength == 27 || makLength == 28) {
                cmd_head[3] = (byte) 0x02;
            }

            cmd_head[4] = (byte) makLength;

            System.arraycopy(cmd_head, 0, sendPIKcmd, 0, 5);
            System.arraycopy(GPMethods.str2bytes(mak), 0, sendPIKcmd, 5, makLength);

            byte[] res = transceive(sendPIKcmd);
            int resCode = getCmdResponseStatusCode(res);
            crd.setStatusCode(resCode);
            if (resCode == EMV_RESULT_OK) {
                executeSuccess = true;
            } else {
                executeSuccess = false;
            }
        } else {
            TYLog.i(TAG, "Failed updating mak:length error.");
        }
        // Data is the Boolean outcome, false when nothing was sent.
        crd.setData(executeSuccess);
        return crd;
    }

    /**
     * 【加密二磁道密文和IC卡数据】
     *
     * @param ksn
     *            随机数，可选参数，长度须与子应用配置一致
     * @param data
     *            明文数据
     * @return CommandResponseData
     * */
    public CommandResponseData encryptTrack2Data(String ksn, String data) {
        CommandResponseData commandResponseData = new CommandResponseData();
        // Without a ksn the call is accepted only when the config asks for no random; the data
        // alone is then sent.
        if (ksn == null) {
            if (CommonSubAppConfigParams.getEncrytDataRandomLen() > 0) {
                TYLog.e(TAG, "device param random is not null");
                commandResponseData.setStatusCode(INVALID_ARGUMENT);
                return commandResponseData;
            }
            CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getCls(),
                    PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getIns(), (byte) 0x00, (byte) 0x00,
                    GPMethods.str2bytes(data));

            byte[] res = cmdResponse(cmd);
            int resCode = getCmdResponseStatusCode(res);
            commandResponseData.setStatusCode(resCode);
            if (resCode == EMV_RESULT_OK) {
                // The count passed to bytesToHexString is the reply length minus the two status
                // bytes, so the stored hex covers the bytes before the status word.
                String encryptTrack2ExData = GPMethods.bytesToHexString(res, res.length - 2);
                commandResponseData.setData(encryptTrack2ExData);
            }
        } else {
            // A negative configured length rejects a supplied ksn.
            if (CommonSubAppConfigParams.getEncrytDataRandomLen() < 0) {
                TYLog.e(TAG, "device param random is null");
                commandResponseData.setStatusCode(INVALID_ARGUMENT);
                return commandResponseData;
            }
            // The ksn has to be twice the configured length in hex characters, e.g. 16 characters
            // for 8 bytes; it is then prefixed to the data.
            if (ksn.length() != CommonSubAppConfigParams.getEncrytDataRandomLen() * 2) {
                TYLog.e(TAG, " random length error");
                commandResponseData.setStatusCode(INVALID_ARGUMENT);
                return commandResponseData;
            }
            CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getCls(),
                    PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getIns(), (byte) 0x00, (byte) 0x00,
                    GPMethods.str2bytes(ksn + data));

            byte[] res = cmdResponse(cmd);
            int resCode = getCmdResponseStatusCode(res);
            commandResponseData.setStatusCode(resCode);
            if (resCode == EMV_RESULT_OK) {
                String encryptTrack2ExData = GPMethods.bytesToHexString(res, res.length - 2);
                commandResponseData.setData(encryptTrack2ExData);
            }
        }
        return commandResponseData;
    }

    /**
     * 【加密二磁道密文和IC卡数据】
     *
     * @param dukptGroupIndex
     *            DUKPT组索引号
     * @param data
     *            明文数据
     * @return CommandResponseData
     * */
    public CommandResponseData encryptTrack2Data(int dukptGroupIndex, String data) {
        // DUKPT group index in P2; the reply is parsed into a hex data string on success.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getCls(),
                PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getIns(), (byte) 0x00, (byte) dukptGroupIndex,
                GPMethods.str2bytes(data));

        byte[] res = cmdResponse(cmd);

        return getCommandResponseData(res);
    }

    /**
     * 【打开PSAM卡座】
     *
     * @param slotIndex
     *            卡座索引号
     * @return CommandResponseData
     * */
    public CommandResponseData openPSAMCard(int slotIndex) {
        // Slot numbers map to separate one-bit P2 values, 1 to 0x08, 2 to 0x10, 3 to 0x20; any
        // other number sends 0. The same instruction opens the other card channels with P2 0x01,
        // 0x02 and 0x04.
        byte slot = 0;
        if (slotIndex == 1) {
            slot = 0x08;
        }
        if (slotIndex == 2) {
            slot = 0x10;
        }
        if (slotIndex == 3) {
            slot = 0x20;
        }

        // P1 = 0 opens and P1 = 1 closes on this shared instruction.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
                PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) slot, 0);
        return openCloseCardPipeResult(cmdResponse(cmd));
    }

    /**
     * 【关闭PSAM卡座】
     *
     * @param slotIndex
     *            卡座索引号
     * @return CommandResponseData
     * */
    public CommandResponseData closePSAMCard(int slotIndex) {
        // Same slot mapping as openPSAMCard, with P1 = 1 to close.
        byte slot = 0;
        if (slotIndex == 1) {
            slot = 0x08;
        }
        if (slotIndex == 2) {
            slot = 0x10;
        }
        if (slotIndex == 3) {
            slot = 0x20;
        }
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
                PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) slot, 0);
        return openCloseCardPipeResult(cmdResponse(cmd));
    }

    /**
     * 【打开磁条卡】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData openMsc() {
        // P2 = 0x01 selects the magnetic-stripe channel.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
                PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) 0x01, 0);
        return openCloseCardPipeResult(cmdResponse(cmd));
    }

    /**
     * 【关闭磁条卡】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData closeMsc() {
        // Close form of openMsc, P1 = 1.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
                PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) 0x01, 0);
        return openCloseCardPipeResult(cmdResponse(cmd));

    }

    /**
     * 【打开IC卡】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData openIC() {
        // P2 = 0x02 selects the IC channel.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
                PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) 0x02, 0);
        return openCloseCardPipeResult(cmdResponse(cmd));
    }

    /**
     * 【关闭IC卡】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData closeIC() {
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
                PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) 0x02, 0);
        return openCloseCardPipeResult(cmdResponse(cmd));
    }

    /**
     * 【打开RF】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData openNFC() {
        // P2 = 0x04 selects the RF channel.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
                PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) 0x04, 0);
        return openCloseCardPipeResult(cmdResponse(cmd));
    }

    /**
     * 【关闭RF】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData closeNFC() {
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
                PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) 0x04, 0);
        return openCloseCardPipeResult(cmdResponse(cmd));
    }


    /**
     * Turns a reply into a status code plus a Boolean in the data slot, true exactly when the
     * status is 0x9000.
     */
    private CommandResponseData  openCloseCardPipeResult(byte[] cmdResult) {
        CommandResponseData crd = new CommandResponseData();
        int resCode = getCmdResponseStatusCode(cmdResult);
        crd.setStatusCode(resCode);
        if (resCode == EMV_RESULT_OK) {
            boolean executeSuccess = true;
            crd.setData(executeSuccess);
        } else {
            boolean executeSuccess = false;
            crd.setData(executeSuccess);
        }
        return crd;
    }

    /**
     * 【获取机器SN号】
     *
     * @return String
     * */
    public String getDeviceSN() {
        String deviceSN = "";

        // Device info query with P1 = 1 and P2 = 6; the serial number is read from TLV tag 134 of
        // the data.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CmdGetDevInfo.getCls(), PrivateCmd.CmdGetDevInfo.getIns(), (byte) 0x01, (byte) 0x06,
                0);
        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        if (resCode == EMV_RESULT_OK) {
            // Status bytes are cut off by hand before TLV parsing here, whereas getDevicePN lets
            // ResponseApdu separate them.
            byte[] cmdData = new byte[res.length - 2];
            System.arraycopy(res, 0, cmdData, 0, res.length - 2);
            Map<Integer, byte[]> map = TlvUtils.builderTlvMap(GPMethods.bytesToHexString(cmdData));
            byte[] tlvBytes = map.get(134);
            if (tlvBytes != null && tlvBytes.length > 0) {
                deviceSN = new String(tlvBytes);
            }

        }
        // An empty result stands for any failure.
        return deviceSN;
    }

    /**
     * 获取SHA1摘要
     *
     * @return 去掉状态字的响应数据
     */
    public byte[] getSha1Hash(byte[] data) {
        // The last two bytes are dropped without being checked, so callers receive whatever came
        // before the status word.
        CommandApdu cmd = new CommandApdu(PrivateCmd.EmvGetSha1Hash.getCls(), PrivateCmd.EmvGetSha1Hash.getIns(), (byte) 0x00, (byte) 0x00,
                data);
        byte[] res = cmdResponse(cmd);
        if (res == null) {
            TYLog.w(TAG, "getRsaDecrypt recv null");
            return null;
        }
        byte[] cmdData = new byte[res.length - 2];
        System.arraycopy(res, 0, cmdData, 0, res.length - 2);
        return cmdData;
    }


    /**
     * 进行RSA解密数据
     *
     * @return 去掉状态字的响应数据
     */
    public byte[] getRsaDecrypt(byte[] data) {
        // Same strip-and-return handling as getSha1Hash with the RSA instruction.
        CommandApdu cmd = new CommandApdu(PrivateCmd.EmvGetRsaDecrypt.getCls(), PrivateCmd.EmvGetRsaDecrypt.getIns(), (byte) 0x00,
                (byte) 0x00, data);
        byte[] res = cmdResponse(cmd);
        if (res == null) {
            TYLog.w(TAG, "getRsaDecrypt recv null");
            return null;
        }
        byte[] cmdData = new byte[res.length - 2];
        System.arraycopy(res, 0, cmdData, 0, res.length - 2);
        return cmdData;
    }

    /**
     * 接触卡透传指令
     *
     * @return 去掉状态字的响应数据
     */
    public byte[] emvIcCardPassThrough(byte[] data) {
        // Contact-card pass-through: the APDU is the data field and the card's answer comes back
        // with the last two bytes cut off.
        CommandApdu cmd = new CommandApdu(PrivateCmd.EMVIcCardPassThrough.getCls(), PrivateCmd.EMVIcCardPassThrough.getIns(),
                (byte) 0x00, (byte) 0x00, data);
        byte[] res = cmdResponse(cmd);
        if (res == null) {
            TYLog.w(TAG, "emvIcCardPassThrough recv null");
            return null;
        }
        byte[] cmdData = new byte[res.length - 2];
        System.arraycopy(res, 0, cmdData, 0, res.length - 2);
        return cmdData;
    }

    /**
     * 非接触卡透传指令
     *
     * @return 去掉状态字的响应数据
     */
    public byte[] emvNfcPassThrough(byte[] data) {
        TYLog.d(TAG, "准备发指令");
        // Contactless counterpart of emvIcCardPassThrough with the same handling of the reply.
        CommandApdu cmd = new CommandApdu(PrivateCmd.EMVNfcPassThrough.getCls(), PrivateCmd.EMVNfcPassThrough.getIns(),
                (byte) 0x00, (byte) 0x00, data);
        byte[] res = cmdResponse(cmd);
        if (res == null) {
            TYLog.w(TAG, "emvNfcPassThrough recv null");
            return null;
        }
        TYLog.d(TAG, "指令回复完成");
        byte[] cmdData = new byte[res.length - 2];
        System.arraycopy(res, 0, cmdData, 0, res.length - 2);
        return cmdData;
    }


    /**
     * 【利用IC卡进行透传交易】
     *
     * @param apduData
     *            命令数据
     * @return CommandResponseData
     * */
    public CommandResponseData transmitIC(byte[] apduData) {
        // Same frame as emvIcCardPassThrough, but the reply is kept as a CommandResponseData with
        // status code and hex data.
        CommandApdu cmd = new CommandApdu(PrivateCmd.EMVIcCardPassThrough.getCls(), PrivateCmd.EMVIcCardPassThrough.getIns(),
                (byte) 0x00, (byte) 0x00, apduData);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【利用NFC卡进行透传交易】
     *
     * @param apduData
     *            命令数据
     * @return CommandResponseData
     * */
    public CommandResponseData transmitRF(byte[] apduData) {
        // RF counterpart of transmitIC.
        CommandApdu cmd = new CommandApdu(PrivateCmd.EMVNfcPassThrough.getCls(), PrivateCmd.EMVNfcPassThrough.getIns(),
                (byte) 0x00, (byte) 0x00, apduData);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【利用PSAM卡进行透传交易】
     *
     * @param slotIndex
     *            卡座索引号
     * @param apduData
     *            命令数据
     * @return CommandResponseData
     * */
    public CommandResponseData transmitPSAM(int slotIndex, byte[] apduData) {
        // Pass-through uses its own slot numbering: 2 maps to 0x01, 3 to 0x02 and everything else,
        // slot 1 included, to 0, unlike the one-bit values used to open the slots.
        byte slot = 0;
        if (slotIndex == 2) {
            slot = 0x01;
        }
        if (slotIndex == 3) {
            slot = 0x02;
        }
        CommandApdu cmd = new CommandApdu(PrivateCmd.PSAMPassThrough.getCls(), PrivateCmd.PSAMPassThrough.getIns(), (byte) 0x00,
                (byte) slot, apduData);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【获取扩展随机数】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData getEmvRandom() {
        CommandResponseData commandResponseData = new CommandResponseData();
        CommandApdu cmd = new CommandApdu(PrivateCmd.GetEmvRandom.getCls(), PrivateCmd.GetEmvRandom.getIns(), (byte) 0x00,
                (byte) 0x00, 0);
        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        commandResponseData.setStatusCode(resCode);
        if (resCode == EMV_RESULT_OK) {
            // The data here is a byte array without the status word, not the hex string
            // getCommandResponseData stores, so callers have to cast accordingly.
            commandResponseData.setData(cutCmdResponseStatusCode(res));
        }
        return commandResponseData;
    }

    /**
     * 【标志Tag开关】
     *
     * @param switchFlag
     *            switchFlag
     * @return true table
     * */
    public boolean tagSwitch(int switchFlag) {
        // The flag is narrowed into P2.
        CommandApdu cmd = new CommandApdu(PrivateCmd.TagSwitch.getCls(), PrivateCmd.TagSwitch.getIns(), (byte) 0x00,
                (byte) switchFlag, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【选择卡读取器类型】
     *
     * @param cardType
     *            cardType
     * @return true table
     * */
    public boolean selectCardReaderMode(int cardType) {
        // The reader type goes in P2.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CardReaderMode.getCls(), PrivateCmd.CardReaderMode.getIns(), (byte) 0x00,
                (byte) cardType, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【开NFC通道】
     *
     * @return true table
     * */
    public boolean openNfcChannel() {
        // Open and close share P2 = 3 and differ only in instruction.
        CommandApdu cmd = new CommandApdu(PrivateCmd.OpenNfcChannel.getCls(), PrivateCmd.OpenNfcChannel.getIns(), (byte) 0x00,
                (byte) 0x03, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【关NFC通道】
     *
     * @return true table
     * */
    public boolean closeNfcChannel() {
        CommandApdu cmd = new CommandApdu(PrivateCmd.CloseNfcChannel.getCls(), PrivateCmd.CloseNfcChannel.getIns(), (byte) 0x00,
                (byte) 0x03, 0);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【NFC卡复位】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData cardReset() {
        // Header with P2 = 3; reset data comes back as hex on success.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CardReset.getCls(), PrivateCmd.CardReset.getIns(), (byte) 0x00,
                (byte) 0x03, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【读取标签唯一标识】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData readTagUid() {
        // P2 = 1 with no data; the UID is the hex data on success.
        CommandApdu cmd = new CommandApdu(PrivateCmd.ReadTagUid.getCls(), PrivateCmd.ReadTagUid.getIns(), (byte) 0x00,
                (byte) 0x01, 0);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * 【写数据】
     *
     * @param addr
     *            addr
     * @param data
     *            data
     * @return true table
     * */
    public boolean writeTagData(int addr, byte[] data) {
        // The address is narrowed into P2, so only 0 to 255 can be reached; 256 would be sent as
        // 0.
        CommandApdu cmd = new CommandApdu(PrivateCmd.WriteTagData.getCls(), PrivateCmd.WriteTagData.getIns(), (byte) 0x00,
                (byte) addr, data);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【读数据】
     *
     * @param addr
     *            addr
     * @param len
     *            len
     * @return CommandResponseData
     * */
    public CommandResponseData readTagData(int addr, int len) {
        // len is passed in the position where getTamperStatus and getRandom pass their requested
        // byte counts.
        CommandApdu cmd = new CommandApdu(PrivateCmd.ReadTagData.getCls(), PrivateCmd.ReadTagData.getIns(), (byte) 0x00,
                (byte) addr, len);
        return getCommandResponseData(cmdResponse(cmd));
    }

    /**
     * log the cmd response and pass it through unchanged
     *
     * @param data
     *            data
     * @return byte[]
     */
    private byte[] getValidDataFromResponse(byte[] data) {
        // Only logs: the reply is returned unchanged, status word included, and null stays null.
        TYLog.i(TAG, "call getValidDataFromResponse ");
        TYLog.i(TAG, "cmd response:" + GPMethods.bytesToHexString(data));
        if (data == null) {
            TYLog.e(TAG, "cmd response is null");
            return null;
        } else {
            return data;
        }
    }

    /**
     * check whether the response is success or 0x6A83
     *
     * @param resp
     *            resp
     * @return boolean
     */
    private boolean isResponseApduValid(ResponseApdu resp) {
        return resp.isSuccess() || resp.getSwValue() == 0x6A83;
    }

    /**
     * cutCmdHead
     *
     * @param data data
     * @return byte[]
     * */
    private byte[] cutCmdHead(byte[] data) {
        if (data != null && data.length > 4) {
            return Arrays.copyOfRange(data, 4, data.length);
        }
        return null;
    }

    /**
     * timeout2HexByte
     *
     * @param timeout timeout
     * @return byte[]
     * */
    public byte[] timeout2HexByte(int timeout) {
        // Asks Int2HexStr for four hex digits and converts them with str2bytes, giving the two
        // bytes that readCard and nfcSearch put into their data.
        return GPMethods.str2bytes(GPMethods.Int2HexStr(timeout, 4));
    }

    /**
     * send long data(>1024)
     *
     * @param cls   cls
     * @param ins   ins
     * @param p2    p2
     * @param indata indata
     * @return byte[]
     * */
    private byte[] sendSubpackageData(byte cls, byte ins, byte p2, byte[] indata) {

        // Up to 1024 bytes go in one frame with P1 = 0. Longer data is split into full 1024-byte
        // chunks sent with P1 = 1 for the first and 2 for later ones, then the remainder with P1 =
        // 3.
        if (indata.length <= 1024) {
            CommandApdu cmd = new CommandApdu(cls, ins, (byte) 0x00, p2, indata);
            return getValidDataFromResponse(cmdResponse(cmd));
        } else if (indata.length > 1024) {
            // For 2500 bytes there are two full chunks (0 to 1023 with P1 1, 1024 to 2047 with P1
            // 2) and a final 452-byte frame with P1 3; for exactly 2048 the final P1 3 frame
            // carries no bytes.
            int time = numOfPackage(indata);
            byte[] res = null;

            for (int i = 0; i < time; i++) {

                byte[] subPackageData = Arrays.copyOfRange(indata, 1024 * i, 1024 * i + 1024);
                if (i == 0) {
                    CommandApdu cmd = new CommandApdu(cls, ins, (byte) 0x01, p2, subPackageData);
                    res = getValidDataFromResponse(cmdResponse(cmd));
                } else if (res == null) {
                    break;
                } else {
                    CommandApdu cmd = new CommandApdu(cls, ins, (byte) 0x02, p2, subPackageData);
                    res = getValidDataFromResponse(cmdResponse(cmd));
                }
            }

            if (res == null) {
                return null;
            }

            byte[] lastDateblock = Arrays.copyOfRange(indata, time * 1024, indata.length);
            CommandApdu cmd = new CommandApdu(cls, ins, (byte) 0x03, p2, lastDateblock);
            // The reply to the final frame is the result, raw with its status word.
            res = getValidDataFromResponse(cmdResponse(cmd));
            return res;
        }
        return null;
    }

    private int numOfPackage(byte[] indata) {
        // Integer division counts only full chunks, e.g. 2500 gives 2; the remainder is sent
        // separately.
        return (indata.length / 1024);
    }

    private boolean isCmdExcuteSuccess(CommandApdu cmd) {
        byte[] res = getValidDataFromResponse(cmdResponse(cmd));
        // Arrays.equals needs an identical array, so a null reply or any reply with data bytes
        // gives false.
        return Arrays.equals(res, RESPONSE_SUCCESS);
    }

    private byte[] cmdResponse(CommandApdu cmd) {
        // All command methods funnel through here: the APDU is serialized, logged in hex and
        // passed to transceive.
        TYLog.i(TAG, "cmd send:" + GPMethods.bytesToHexString(apdu2Bytes(cmd)));
        return transceive(apdu2Bytes(cmd));
    }

    private byte[] apdu2Bytes(CommandApdu cmd) {
        return cmd.toByteArray();
    }

    private static final int MAX_DATA_LENGTH = 1024;
    /**
     * Status code these methods set themselves when they reject an argument before sending.
     */
    private static final int INVALID_ARGUMENT = -22;
    /**
     * The complete reply isCmdExcuteSuccess accepts.
     */
    private static final byte[] RESPONSE_SUCCESS = new byte[]{(byte) 0x90, (byte) 0x0};

    private CommandApdu createDiffCommandApduByDataField(byte cls, byte ins, byte p1, byte p2, byte[] indata) {
        CommandApdu cmd;
        // A null data array yields the header-only form with a 0 length argument instead of an
        // empty data field.
        if (indata == null) {
            cmd = new CommandApdu(cls, ins, p1, p2, 0);
        } else {
            cmd = new CommandApdu(cls, ins, p1, p2, indata);
        }
        return cmd;
    }

    /**
     * Value compared with getCmdResponseStatusCode results to detect success.
     */
    private static final int EMV_RESULT_OK = 0x9000;

    private int getCmdResponseStatusCode(byte[] b) {
        // Null or one-byte replies carry no status word and map to -32, which differs from 0x9000
        // and so takes the failure branches.
        if (b == null || b.length < 2) {
            return -32;
        }
        // The last two bytes are combined by bytes2Int; a reply ending 90 00 has to yield 0x9000
        // for success to be seen.
        byte[] c = {b[b.length - 2], b[b.length - 1]};
        return GPMethods.bytes2Int(c);
    }

    /**
     * Null passes through; a reply shorter than two bytes makes the array size negative and throws
     * NegativeArraySizeException.
     */
    private byte[] cutCmdResponseStatusCode(byte[] b) {
        if (b == null) {
            return null;
        }
        byte[] cmdData = new byte[b.length - 2];
        System.arraycopy(b, 0, cmdData, 0, b.length - 2);
        return cmdData;
    }

    private CommandResponseData getCommandResponseData(byte[] res) {
        // ResponseApdu is created before the null and length check; a null or empty reply returns
        // a fresh object whose status was not set here.
        ResponseApdu resp = new ResponseApdu(res);
        CommandResponseData commandResponseData = new CommandResponseData();

        try {
            if (res != null && res.length > 0) {
                // Status comes from ResponseApdu's status word; data is the hex of its data part,
                // set only on success. Exceptions from parsing are printed and swallowed, leaving
                // whatever fields were already set.
                commandResponseData.setStatusCode(resp.getSwValue());
                if (resp.isSuccess()) {
                    commandResponseData.setData(GPMethods.bytesToHexString(resp.getData()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return commandResponseData;
    }

    public static final String DEFAULT_SUBAPP_ID = "A000000000";
    /**
     * Static, so shared by every DeviceApi instance; in this class only startSubApplication writes
     * it, after a 0x9000 reply, and the last successful selection stays until replaced.
     */
    public static String CURRENT_SUBAPP_ID;

    /**
     * 【选择接入子应用】
     *
     * @param subApplicationAID
     *            要启动的子应用的AID
     * @return CommandResponseData
     * */
    public CommandResponseData startSubApplication(String subApplicationAID) {
        CommandResponseData commandResponseData = new CommandResponseData();
        // The AID is a hex string converted to the data field; P1 and P2 zero select, while
        // querySubApplication uses P2 = 1.
        CommandApdu cmd = new CommandApdu(PrivateCmd.ChoiceSubApplication.getCls(),
                PrivateCmd.ChoiceSubApplication.getIns(), (byte) 0x00, (byte) 0x00,
                GPMethods.str2bytes(subApplicationAID));
        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        commandResponseData.setStatusCode(resCode);
        boolean executeSuccess = false;
        // CURRENT_SUBAPP_ID changes only on success, so after a failure it still names the
        // previously selected sub-application.
        if (getCmdResponseStatusCode(res) == EMV_RESULT_OK) {
            DeviceApi.CURRENT_SUBAPP_ID = subApplicationAID;
            executeSuccess = true;
        }
        commandResponseData.setData(executeSuccess);
        return commandResponseData;
    }

    /**
     * 【查询子应用】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData querySubApplication() {
        CommandResponseData commandResponseData = new CommandResponseData();
        CommandApdu cmd = new CommandApdu(PrivateCmd.ChoiceSubApplication.getCls(),
                PrivateCmd.ChoiceSubApplication.getIns(), (byte) 0x00, (byte) 0x01, 0);
        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        commandResponseData.setStatusCode(resCode);
        if (resCode == EMV_RESULT_OK) {
            // The stored hex is of the whole reply, status word included.
            commandResponseData.setData(GPMethods.bytesToHexString(res));
        }
        return commandResponseData;
    }


    /**
     * Fills the static CommonSubAppConfigParams that getMscData, updateMainKey and
     * encryptTrack2Data read; on a null, short or failed reply it returns without touching them.
     */
    public void getCommonSubAppConfigParam() {
        TYLog.d(TAG, "try to get sub app params");
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdGetCmdConfigParam.getCls(),
                PrivateCmd.CommonSubCmdGetCmdConfigParam.getIns(), (byte) 0x01, (byte) 0x00, 0);
        byte[] res = cmdResponse(cmd);
        if (res == null || res.length < 4) {
            TYLog.e(TAG, "get sub app params fail:response null or length error");
            return;
        }
        int resCode = getCmdResponseStatusCode(res);
        if (resCode != EMV_RESULT_OK) {
            TYLog.e(TAG, "get sub app params fail,statusCode:" + resCode);
            return;
        }
        TYLog.d(TAG, "get sub app params success");
        // Bytes 4 to 7 of the reply are stored as the swipe-card, PIN, MAC and master-key-update
        // instruction bytes, going by the setters.
        CommonSubAppConfigParams.setSwipeCardIns(res[4]);
        CommonSubAppConfigParams.setPinIns(res[5]);
        CommonSubAppConfigParams.setMacIns(res[6]);
        CommonSubAppConfigParams.setMasterKeyUpdateIns(res[7]);

        // splitSubAppInfo condenses the reply's hex into a fixed 26-character string; the
        // substrings below read it two characters, one byte, at a time.
        String targetCommandFormat = splitSubAppInfo(GPMethods.bytesToHexString(res));

        // Characters 10-11 hold the counted random length, 12-13 the downgrade length and 14-15
        // the PIN timeout.
        CommonSubAppConfigParams
                .setSwipeCardRandomLen((byte) Integer.valueOf(targetCommandFormat.substring(10, 12), 16).intValue());
        CommonSubAppConfigParams.setSwipeCardDownGradeTransactionLen(
                (byte) Integer.valueOf(targetCommandFormat.substring(12, 14), 16).intValue());
        CommonSubAppConfigParams
                .setInputPinTimeoutLen((byte) Integer.valueOf(targetCommandFormat.substring(14, 16), 16).intValue());
        // Positions 16-17, 18-19 and 24-25 repeat the same counted random length, so the PIN, MAC
        // and data-encryption random lengths all equal the swipe-card one.
        CommonSubAppConfigParams
                .setInputPinRandomLen((byte) Integer.valueOf(targetCommandFormat.substring(16, 18), 16).intValue());
        CommonSubAppConfigParams
                .setCalculateMacRandomLen((byte) Integer.valueOf(targetCommandFormat.substring(18, 20), 16).intValue());
        // Characters 20-21 give the batch-flow tag, 07 when the reply is too short to contain one,
        // and 22-23 the track encryption type.
        CommonSubAppConfigParams
                .setBatchflowTag((byte) Integer.valueOf(targetCommandFormat.substring(20, 22), 16).intValue());
        CommonSubAppConfigParams
                .setEncTrackType((byte) Integer.valueOf(targetCommandFormat.substring(22, 24), 16).intValue());

        int encrytDataRandomLen = Integer.valueOf(targetCommandFormat.substring(24, 26), 16);
        TYLog.d(TAG, "EncrytDataRandomLen:" + encrytDataRandomLen);
        CommonSubAppConfigParams.setEncrytDataRandomLen((byte) encrytDataRandomLen);
    }

    /**
     * 【获取批次流水】
     *
     * @return CommandResponseData
     * */
    public CommandResponseData getBatchAndFlowNum() {
        CommandResponseData commandResponseData = new CommandResponseData();
        // P1 = 0 reads and updateBatchAndFlowNo's P1 = 1 writes, both with P2 = 0xFF.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdBatchAndFlowNum.getCls(),
                PrivateCmd.CommonSubCmdBatchAndFlowNum.getIns(), (byte) 0x00, (byte) 0xFF, 0);
        int resCode = getCmdResponseStatusCode(cmdResponse(cmd));
        commandResponseData.setStatusCode(resCode);
        if (resCode == EMV_RESULT_OK) {
            commandResponseData.setData(GPMethods.bytesToHexString(getValidDataFromResponse(cmdResponse(cmd))));
        }
        return commandResponseData;
    }

    /**
     * 【更新批次流水】
     *
     * @param batchNo
     *            批次号
     * @param flowNo
     *            流水号
     * @return CommandResponseData
     * */
    public CommandResponseData updateBatchAndFlowNo(String batchNo, String flowNo) {
        CommandResponseData commandResponseData = new CommandResponseData();
        // Batch and flow numbers are concatenated hex strings with no separator, e.g. "000001" +
        // "000123" gives six bytes.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdBatchAndFlowNum.getCls(),
                PrivateCmd.CommonSubCmdBatchAndFlowNum.getIns(), (byte) 0x01, (byte) 0xFF,
                GPMethods.str2bytes(batchNo + flowNo));
        int resCode = getCmdResponseStatusCode(cmdResponse(cmd));
        commandResponseData.setStatusCode(resCode);
        return commandResponseData;
    }

    /**
     * 【自定义存储区读写操作】
     *
     * @param accessType 存储区读写类型，2、3、4分别对应不同的P1/P2组合，其他值为P1=0、P2=0
     * @param indata
     *            存储区写操作数据
     * @return boolean
     * */
    public boolean customCacheStorage(int accessType, byte[] indata) {
        byte p1 = (byte) 0x00;
        byte p2 = (byte) 0x00;
        // Types 2, 3 and 4 set (P1, P2) to (0, 1), (1, 0) and (1, 1); any other value, 1 included,
        // leaves (0, 0).
        if (accessType == 2) {
            p1 = (byte) 0x00;
            p2 = (byte) 0x01;
        }
        if (accessType == 3) {
            p1 = (byte) 0x01;
            p2 = (byte) 0x00;
        }
        if (accessType == 4) {
            p1 = (byte) 0x01;
            p2 = (byte) 0x01;
        }
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdCustomCacheStorage.getCls(),
                PrivateCmd.CommonSubCmdCustomCacheStorage.getIns(), p1, p2, indata);
        return isCmdExcuteSuccess(cmd);
    }

    /**
     * 【存储区写操作】
     *
     * @param index
     *            存储区索引号
     * @param data
     *            写操作数据
     * @return CommandResponseData
     * */
    public CommandResponseData writeCustomData(int index, String data) {
        CommandResponseData commandResponseData = new CommandResponseData();
        // The index is P1 and P2 = 1 selects writing; the text is encoded with the platform
        // default charset, not read as hex.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdCustomCacheStorage.getCls(),
                PrivateCmd.CommonSubCmdCustomCacheStorage.getIns(), (byte) index, (byte) 0x01, data.getBytes());

        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        commandResponseData.setStatusCode(resCode);
        return commandResponseData;
    }

    /**
     * 【存储区读操作】
     *
     * @param index
     *            存储区索引号
     * @return CommandResponseData
     * */
    public CommandResponseData readCustomData(int index) {
        CommandResponseData commandResponseData = new CommandResponseData();
        // P2 = 0 selects reading from the indexed area.
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdCustomCacheStorage.getCls(),
                PrivateCmd.CommonSubCmdCustomCacheStorage.getIns(), (byte) index, (byte) 0x00, 0);

        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        commandResponseData.setStatusCode(resCode);
        if (resCode == EMV_RESULT_OK) {
            byte[] recv = getValidDataFromResponse(cmdResponse(cmd));
            // The data before the status word is decoded with the default charset; a reply of just
            // the status word leaves data unset.
            if (recv != null && recv.length > 2) {
                commandResponseData.setData(new String(recv, 0, recv.length - 2));
            }
        }
        return commandResponseData;
    }

    /**
     * 【下载商户号和终端号】
     *
     * @param merNum
     *            商户号
     * @param terNum
     *            终端号
     * @return CommandResponseData
     * */
    public CommandResponseData updateMerchantAndTerminalNo(String merNum, String terNum) {
        StringBuilder tmp = new StringBuilder();
        // Each non-null string is converted by str2HexStr and the two are joined with no separator
        // or length, then turned into bytes.
        if (merNum != null) {
            tmp.append(GPMethods.str2HexStr(merNum));
        }
        if (terNum != null) {
            tmp.append(GPMethods.str2HexStr(terNum));
        }
        byte[] bt = GPMethods.str2bytes(tmp.toString());

        CommandResponseData crd = new CommandResponseData();
        CommandApdu cmd = new CommandApdu(PrivateCmd.CommonSubCmdDownloadMerAndTerNum.getCls(),
                PrivateCmd.CommonSubCmdDownloadMerAndTerNum.getIns(), (byte) 0x00, P2, bt);

        byte[] res = cmdResponse(cmd);
        int resCode = getCmdResponseStatusCode(res);
        crd.setStatusCode(resCode);

        return crd;
    }

    /**
     * split data of sub application info into the command format string
     * read by getCommonSubAppConfigParam
     *
     * @param subApplicationInfo hex string of the query response
     * @return String
     * */
    private String splitSubAppInfo(String subApplicationInfo) {
        // Parses the hex of the whole config reply into the 26-character format string
        // getCommonSubAppConfigParam reads; len excludes the four hex characters of the status
        // word.
        if (subApplicationInfo == null) {
            return null;
        }
        String swipeCardP2 = "00";
        String batchflowTag = "07";

        int len = subApplicationInfo.length() - 4;

        // Characters 8-15 are bytes 4 to 7, the same instruction bytes stored directly from res.
        String insData = subApplicationInfo.substring(8, 16);// 存放指令码(刷卡/输密/mac/主密钥更新)

        // The byte at position 9 is the value counted in the random area below.
        String index = subApplicationInfo.substring(18, 20);

        // Characters 22-53 are bytes 11 to 26, the 16-byte area scanned by the loop below.
        String randomData = subApplicationInfo.substring(22, 54);
        // 随机数长度 = 随机数区中与index相同的字节个数
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (index.equals(randomData.substring(i * 2, i * 2 + 2))) {
                count++;
            }
        }
        String randomLen;
        // The count is written as two hex digits: 8 gives "08", 16 gives "10".
        if (count < 16) {
            randomLen = "0" + Integer.toHexString(count);
        } else {
            randomLen = Integer.toHexString(count);
        }

        TYLog.d(TAG, "length of random in SubAppConfigParams:" + randomLen);

        // Byte 27 is the downgrade length, byte 29 the PIN timeout and byte 31 the track
        // encryption type.
        String swipeCardDownGradeTransaction = subApplicationInfo.substring(54, 56);

        String pinOuttime = subApplicationInfo.substring(58, 60);

        String encTrackType = subApplicationInfo.substring(62, 64);

        // The batch-flow tag at byte 110 is read only when the reply hex, status word aside, has
        // at least 222 characters, i.e. at least 113 bytes in all; otherwise "07" stays.
        if (222 <= len) {
            batchflowTag = subApplicationInfo.substring(220, 222);
        }
        // Order: 8 instruction characters, fixed swipe-card P2 "00", random length, downgrade, PIN
        // timeout, random length twice, batch-flow tag, track type, random length, 26 characters
        // in all.
        return insData + swipeCardP2 + randomLen + swipeCardDownGradeTransaction + pinOuttime + randomLen + randomLen
                + batchflowTag + encTrackType + randomLen;
    }

}
