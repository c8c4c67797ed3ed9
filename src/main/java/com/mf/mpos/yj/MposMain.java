/*
 * Wraps the Controler POS library as one Bluetooth card-reader object. MposMain scans for and
 * lists Bluetooth devices itself. Connecting, card reading, storing the terminal number, handling
 * the online response and fetching the card number are passed to apiExecutor.run with the same
 * arguments as the matching MposMainLongTask methods. Those task methods talk to the reader
 * through Controler and CommandExecutor, then report to MposListener, through mainLooperPost or,
 * for errors and cancels, through WaitRet. Shared state is the outer current Device, set on
 * connect, and the task's last card record, which startGetCardNo reads, so a successful startPOS
 * must come before startGetCardNo.
 */
package com.mf.mpos.yj;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.mf.mpos.lefu.IOnError;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yeepay.DeviceParamterHelper;
import com.mf.yeepay.mpos.support.DeviceParamter;
import com.dorvafen.command.CommandExecutor;
import com.dorvafen.command.CommandPacket;
import com.dorvafen.command.ResponsePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MposMain {
    /**
     * Process-wide single instance: getMposMain fills it and releaseDevice clears it.
     */
    static MposMain instance = null;
    private Context context;
    private MposListener listener;
    private ApiExecutorService apiExecutor;
    static final String TAG = "MposMain";
    /**
     * Only the first call after start or releaseDevice creates the instance; any later context or
     * listener is ignored.
     */
    public static MposMain getMposMain(Context context, MposListener listener) {
        if (instance == null) {
            instance = new MposMain(context, listener);
        }
        return instance;
    }

    MposMain(Context context, MposListener listener) {
        this.context = context;
        this.listener = listener;
        // Any POS link still open is dropped before Controler is initialised for Bluetooth, so a
        // new instance starts from a disconnected reader.
        Controler.disconnectPos();
        Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH, 1);
        // registerReceiver comes after the listener is assigned because the receiver forwards
        // every found device to that listener.
        apiExecutor = new ApiExecutorService(new MposMainLongTask(), context);
        registerReceiver();
    }

    /**
     * Holds the reader operations that call Controler and CommandExecutor directly; each public
     * method has an outer MposMain counterpart that passes it the same arguments through
     * apiExecutor.run, and the private on* helpers carry outcomes to MposListener.
     */
    public class MposMainLongTask {
        MposMain mposMain;

        /**
         * Result of conectionDevice; dev stays null whenever bConnected is false.
         */
        class conectionDeviceret {
            boolean bConnected;
            Device dev;
        }

        /**
         * Connects by Bluetooth address and, only when connected, reads POS info and the KSN to
         * build a Device that also becomes the outer current device.
         */
        public conectionDeviceret conectionDevice(String addr) {
            conectionDeviceret ret = new conectionDeviceret();
            ConnectPosResult connectPosResult = Controler.connectPos(addr);
            ret.bConnected = connectPosResult.bConnected;
            if (connectPosResult.bConnected) {
                ReadPosInfoResult readPosInfoResult = Controler.ReadPosInfo2();
                GetCSwiperKsnResult trackKsnResult = Controler.GetCSwiperKsn();
                DeviceParamterHelper helper = new DeviceParamterHelper();
                ret.dev = new Device();
                // Integer arithmetic on the reported level: btype 3 gives 3 * 100 / 5 = 60, btype
                // 4 gives 80.
                ret.dev.batteryPercentage = readPosInfoResult.btype * 100 / 5;
                // Read back from the same DeviceParamterHelper key that finishInitDevice writes.
                ret.dev.terminalId = helper.getParameter(DeviceParamter.DeviceParamTrmnlNo);
                ret.dev.uid = readPosInfoResult.sn;
                ret.dev.softVersion = readPosInfoResult.posVer;
                ret.dev.psamNo = trackKsnResult.padid;
                // A failed connect skips this, so getDeviceInfo keeps returning the previously
                // connected device.
                current = ret.dev;
            }
            return ret;
        }

        /**
         * 交易数据
         */
        class startPosInfo {
            public String formatID = "0";
            /**
             * KSN号
             */
            public String ksn;
            /**
             * 加密磁道信息
             */
            public String encTracks;
            /**
             * 一磁道有效数据的长度
             */
            public int track1Length;
            /**
             * 二磁道有效数据长度
             */
            public int track2Length;
            /**
             * 三磁道有效数据长度
             */
            public int track3Length;
            /**
             * 随机数
             */
            public String randomNumber;
            /**
             * 主账号
             */
            public String maskedPAN;
            /**
             * 卡有效期
             */
            public String expiryDate;
            /**
             * 持卡人姓名
             */
            public String cardHolderName;
            /**
             * 卡类型：0 磁条卡 1 IC卡
             */
            public String cardType;
            /**
             * 服务码
             */
            public String servicecode;
            /**
             * 8个byte MAC
             */
            public String macandrandom;
            /**
             * IC卡数据域
             */
            public String iccData;
            /**
             * 是否IC卡  false 磁卡 true IC
             */
            public boolean isIC;
            /**
             * PIN
             */
            public String pinblock;
            /**
             * 卡序列号
             */
            public String serialNum;
        }

        /**
         * Most recent successfully parsed card; it is assigned only after every response field is
         * read, so failed or cancelled reads keep the older card, and startGetCardNo needs at
         * least one successful read first.
         */
        startPosInfo last;

        /**
         * Opens the reader for a combined card wait and branches on the card type: a magnetic card
         * is read with command 0x8005, an IC card goes through Controler.StartEmv and command
         * 0x8006, and user cancel or timeout end as a trade cancel. Every outcome is reported to
         * the listener; the returned record is filled only when a read succeeds and otherwise
         * holds default values.
         */
        public startPosInfo startPOS(String timeOut, String terminalTime, double mfAmount, CommEnum.TRANSTYPE transtype, int stype) {
            startPosInfo pubpos = new startPosInfo();
            // The fraction is dropped with no scaling: 1234.9 becomes 1234.
            long amount = (long) mfAmount;
            // Status 0 is sent before the reader opens; status 4 is sent once a card has been
            // parsed.
            onTransStatusChange(0);
            OpenCardReaderResult openCardResult = Controler.OpenCardReader(" ", amount,
                     stype, CommEnum.OPENCARDTYPE.COMBINED, "");
            if (openCardResult.commResult
                    .equals(CommEnum.COMMRET.NOERROR)) {
                if (openCardResult.cardType
                        .equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
                    // Card data comes from a separate raw command rather than the open-card
                    // result; the packet carries terminalTime as a string, then timeOut as text,
                    // in that order.
                    CommandPacket request = new CommandPacket(0x8005);
                    request.putString(terminalTime);
                    request.putText(timeOut);
                    ResponsePacket response = CommandExecutor.execute(request);
                    CommEnum.COMMRET commRet = response.getCommResult();
                    if (commRet == CommEnum.COMMRET.NOERROR) {
                        // The first reply integer is a status: only 0 leads to parsing, anything
                        // else is reported as error 2.
                        if (response.nextInt() == 0x0) {

                            pubpos.formatID = "0";

                            // Fields are read in strict sequence from the reply, so these next*
                            // calls must stay in the reply's order; moving one shifts every later
                            // field.
                            pubpos.ksn = response.nextString(0x24);
                            pubpos.encTracks = Misc.hex2asc(response.nextVarBytes());

                            pubpos.track1Length = response.nextInt();
                            pubpos.track2Length = response.nextInt();
                            // Any positive track 2 length is replaced with 0x18 (24); zero or less
                            // becomes 0.
                            pubpos.track2Length = pubpos.track2Length > 0 ? 0x18 : 0;
                            pubpos.track3Length = response.nextInt();
                            if (pubpos.track3Length > 0) {
                                // A positive track 3 length is recomputed from the encrypted track
                                // text: 80 characters give (80 - 48) / 2 = 16.
                                pubpos.track3Length = (pubpos.encTracks.length() - 48) / 2;
                            }
                            pubpos.randomNumber = Misc.hex2asc(response.nextBytes(4));
                            pubpos.maskedPAN = Misc.removef(response.nextPan(true));
                            pubpos.expiryDate = Misc.hex2asc(response.nextBytes(2));
                            pubpos.cardHolderName = "";
                            pubpos.cardType = "0";
                            pubpos.servicecode = response.nextString(3);
                            pubpos.macandrandom = Misc.hex2asc(response.nextBytes(8));
                            pubpos.serialNum = null;
                            pubpos.iccData = null;
                            pubpos.isIC = false;
                            pubpos.pinblock = null;


                            onTransStatusChange(4);


                            // last is assigned only here, after every field has been parsed.
                            last = pubpos;

                            // Builds the magnetic-card message as hex text: six one-byte length
                            // fields for tracks 1 to 3, the random number, the KSN and the PAN,
                            // then tracks, random number, KSN, PAN, expiry and MAC, with a header
                            // added last.
                            StringBuilder sb = new StringBuilder();
                            //磁道一，二，三 数据长度
                            sb.append(String.format("%02X", pubpos.track1Length));
                            sb.append(String.format("%02X", pubpos.track2Length));
                            sb.append(String.format("%02X", pubpos.track3Length));
                            // 随机数长度
                            sb.append(String.format("%02X", 4));
                            //ksn长度
                            sb.append(String.format("%02X", pubpos.ksn.length() / 2));

                            //maskedPAN length
                            sb.append(String.format("%02X", pubpos.maskedPAN.length()));

                            sb.append(pubpos.encTracks);
                            sb.append(pubpos.randomNumber);
                            sb.append(pubpos.ksn);
                            sb.append(Misc.hex2asc(pubpos.maskedPAN.getBytes()));
                            sb.append(Misc.hex2asc(pubpos.expiryDate.getBytes()));

                            sb.append(pubpos.macandrandom);
                            // The header is inserted only after the body is complete because it
                            // carries the body's byte count at two characters per byte: a
                            // 200-character body gives FF000064 in front.
                            sb.insert(0, String.format("FF00%04X", sb.toString().length() / 2));
                            onGetTrackData(pubpos.maskedPAN, sb.toString());
                        } else {
                            onError(2, "Card reading failed");
                        }

                    } else {
                        // Communication failures of the raw command are reported as error 1 with
                        // the library's display name.
                        onError(1, commRet.toDisplayName());
                    }
                } else if (openCardResult.cardType
                        .equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
                    onDetectIcc();
                    onDecodingStart();
                    StartEmvResult startEmvResult = Controler.StartEmv(
                            amount, 0L, transtype,
                            CommEnum.ECASHPERMIT.FORBIT,
                            CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
                    if (!startEmvResult.commResult
                            .equals(CommEnum.COMMRET.NOERROR)) {
                        onError(1, startEmvResult.commResult.toDisplayName());
                    } else {
                        // REJECT and FAIL end the read with error 3 and the result name; every
                        // other result goes on to fetch card data.
                        if (startEmvResult.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)
                                || startEmvResult.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)) {
                            //EMV交易终止或失败
                            onError(3,
                                    startEmvResult.execResult.name());
                        } else {
                            // EMV tags requested in command 0x8006; they are concatenated in this
                            // list order, so the order here is the order sent to the reader.
                            List<byte[]> msgDatas = new ArrayList<byte[]>();
                            msgDatas.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
                            msgDatas.add(EmvTagDef.EMV_TAG_95_TM_TVR);
                            msgDatas.add(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE);
                            msgDatas.add(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN);
                            msgDatas.add(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE);
                            msgDatas.add(EmvTagDef.EMV_TAG_82_IC_AIP);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F33_TM_CAP);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN);
                            msgDatas.add(EmvTagDef.EMV_TAG_84_IC_DFNAME);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO);
                            msgDatas.add(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);


                            // Two passes: the first sums the sizes so the second can copy each tag
                            // at a running offset. Tags of 2, 2 and 1 bytes give count 5 and
                            // offsets 0, 2 and 4.
                            int count = 0;
                            for(byte[] d: msgDatas){
                                count += d.length;
                            }

                            byte[] data = new byte[count];
                            int offset = 0;
                            for(byte[] d: msgDatas){
                                System.arraycopy(d, 0, data, offset, d.length);
                                offset += d.length;
                            }


                            // Same time and timeout fields as the magnetic command, followed by
                            // the concatenated tag bytes.
                            CommandPacket request = new CommandPacket(0x8006);
                            request.putString(terminalTime);
                            request.putText(timeOut);
                            request.putBytes(data);
                            ResponsePacket response = CommandExecutor.execute(request);
                            CommEnum.COMMRET commRet = response.getCommResult();
                            if (commRet == CommEnum.COMMRET.NOERROR) {
                                StringBuilder sb = new StringBuilder();
                                String maskedPan ;
                                pubpos.formatID = "0";

                                // The IC reply follows the magnetic layout up to the MAC, except
                                // the PAN arrives as variable-length bytes; serial number, ICC
                                // data and a second PAN follow, and the reads must keep this
                                // order.
                                pubpos.ksn = response.nextString(0x24);
                                pubpos.encTracks = Misc.hex2asc(response.nextVarBytes());

                                pubpos.track1Length = response.nextInt();
                                pubpos.track2Length = response.nextInt();
                                pubpos.track2Length = pubpos.track2Length > 0 ? 0x18 : 0;
                                pubpos.track3Length = response.nextInt();
                                if (pubpos.track3Length > 0) {
                                    pubpos.track3Length = (pubpos.encTracks.length() - 48) / 2;
                                }
                                pubpos.randomNumber = Misc.hex2asc(response.nextBytes(4));
                                // This PAN goes into the message, while the PAN parsed last is the
                                // one the listener receives as maskedPan.
                                pubpos.maskedPAN = Misc.hex2asc(response.nextVarBytes());
                                pubpos.expiryDate = Misc.hex2asc(response.nextBytes(2));
                                pubpos.cardHolderName = "";
                                pubpos.cardType = "1";
                                pubpos.servicecode = response.nextString(3);
                                pubpos.macandrandom = Misc.hex2asc(response.nextBytes(8));
                                pubpos.serialNum = Misc.hex2asc(response.nextVarBytes());
                                pubpos.iccData = Misc.hex2asc(response.nextVarBytes());
                                pubpos.isIC = true;
                                pubpos.pinblock = null;
                                maskedPan = Misc.removef(response.nextPan(true));

                                onTransStatusChange(4);
                                last = pubpos;
                                // Two-byte ICC data length with 4 taken off the byte count: 300
                                // characters of ICC data give 150 - 4 = 146, written 0092. Two
                                // fixed one-byte fields of 4 follow.
                                sb.append(String.format("%04X", pubpos.iccData.length() / 2 - 4));
                                sb.append(String.format("%02X", 4));
                                sb.append(String.format("%02X", 4));
                                //ksn长度
                                sb.append(String.format("%02X", pubpos.ksn.length() / 2));

                                //maskedPAN length
                                sb.append(String.format("%02X", (pubpos.maskedPAN.length() / 2) - 4));

                                sb.append(pubpos.iccData);
                                sb.append(pubpos.ksn);
                                sb.append(pubpos.maskedPAN);
                                // The serial number text goes through Misc.hex2asc as ASCII bytes,
                                // and 30 is put in front of the result.
                                sb.append("30" + Misc.hex2asc(pubpos.serialNum.getBytes()));
                                sb.append(Misc.hex2asc(pubpos.expiryDate.getBytes()));

                                sb.append(pubpos.macandrandom);
                                // Same length header as the magnetic path, with FC00 in place of
                                // FF00.
                                sb.insert(0, String.format("FC00%04X", sb.toString().length() / 2));
                                onGetTrackData(maskedPan , sb.toString());
                            } else {
                                onError(1, commRet.toDisplayName());
                            }
                        }
                    }
                    // Called on every path through the IC branch, including a communication error
                    // from StartEmv itself.
                    Controler.EndEmv();
                } else if (openCardResult.cardType
                        .equals(CommEnum.SWIPECARDTYPE.USERCACEL)) {
                    // User cancel and timeout, like a cancelled open-card call below, are both
                    // reported as a trade cancel.
                    onTradeCancel();
                } else if (openCardResult.cardType
                        .equals(CommEnum.SWIPECARDTYPE.TIMEOVER)) {
                    onTradeCancel();
                } else {
                    // Any other card type is error 4 with its display name.
                    onError(4, openCardResult.cardType.toDisplayName());
                }
            } else if (openCardResult.commResult
                    .equals(CommEnum.COMMRET.CANCEL)) {
                onTradeCancel();
            } else {
                onError(1, openCardResult.commResult.toDisplayName());
            }
            return pubpos;
        }

        private void onTimeout() {

        }

        /**
         * The runnable notifies the listener and then calls SetRet(1); onError follows the same
         * pattern.
         */
        private void onTradeCancel() {
            apiExecutor.WaitRet(new Runnable() {
                @Override
                public void run() {
                    listener.onFlotCardCancer();
                    apiExecutor.SetRet(1);
                }
            });
        }

        /**
         * Status updates go through mainLooperPost and set no return value, unlike the cancel and
         * error paths.
         */
        private void onTransStatusChange(final int transtatus) {
            apiExecutor.mainLooperPost(new Runnable() {
                public void run() {
                    listener.onTransStatusChange(transtatus);
                }
            });
        }

        private void onDetectIcc() {

        }

        private void onDecodingStart() {

        }

        /**
         * Codes used in this class: 1 communication failure, 2 bad read status, 3 EMV reject or
         * fail, 4 unexpected card type, 5 online response not accepted.
         */
        private void onError(final int errorCode, final String message) {
            apiExecutor.WaitRet(new Runnable() {
                public void run() {
                    listener.onYJEMVError(errorCode, message);
                    apiExecutor.SetRet(1);
                }

            });
        }

        /**
         * Stores uid under the terminal-number key that conectionDevice reads and copies it into
         * the connected Device when there is one; the result is always 0.
         */
        public int finishInitDevice(String uid, String s2, String s3) {
            DeviceParamterHelper helper = new DeviceParamterHelper();
            helper.addParameter(DeviceParamter.DeviceParamTrmnlNo, uid);
            if(current != null){
                current.terminalId = uid;
            }
            return 0;
        }

        void onGetTrackData(final String maskedPan, final String data) {
            apiExecutor.mainLooperPost(new Runnable() {
                public void run() {
                    listener.onGetTrackData(maskedPan, data);
                }
            });

        }

        private void onICResponse(final int successCode, final Object s1, final Object s2) {
            apiExecutor.mainLooperPost(new Runnable() {
                public void run() {
                }

            });
        }


        /**
         * Passes rspBytes and its length to Controler.EmvDealOnlineRsp, so rspBytes must not be
         * null. Only a non-SUCC result or a communication failure reaches the listener, as error 5
         * or error 1; the result is always 0.
         */
        public int sendPayResult(boolean b, String universalAPDU, byte[] rspBytes) {
            EmvDealOnlineRspResult emvDealOnlineRspResult = Controler.EmvDealOnlineRsp(true,
                    rspBytes, rspBytes.length);
            if (emvDealOnlineRspResult.commResult
                    .equals(CommEnum.COMMRET.NOERROR)) {
                if (emvDealOnlineRspResult.authResult
                        .equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
                    onICResponse(0, null, null);
                } else {
                    onICResponse(1, null, null);
                    onError(5, emvDealOnlineRspResult.authResult.name());
                }
            } else {
                onError(1, emvDealOnlineRspResult.commResult.toDisplayName());
            }
            return 0;
        }

        public String startGetCardNo() {
            return last.maskedPAN;
        }
    }

    void showmsg(String s) {
        log(s);
    }

    /**
     * Joins the arguments with spaces into one warning line: null prints as null, a byte array is
     * hex-printed up to its first 100 bytes, anything else uses toString. log("len", 3) writes
     * "len 3 " with a trailing space.
     */
    static void log(Object... datas) {
        int len = datas.length;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {

            if (datas[i] == null) {
                sb.append("null");
            } else if (datas[i].getClass().getCanonicalName().equals("byte[]")) {
                byte[] bs = (byte[]) datas[i];
                sb.append(MFUtils.printHex(bs, bs.length > 100 ? 100 : bs.length));
            } else {
                sb.append(datas[i].toString());
            }
            sb.append(" ");
        }

        Log.w(TAG, sb.toString());
    }

    /**
     * Reports msg with the ordinal of OTHERERR as the error code.
     */
    void errorother(IOnError err, String msg) {
        err.onError(CommEnum.COMMRET.OTHERERR.ordinal(), msg);
    }

    /**
     * Registered on the application context, which unregisterReceiver also uses; a failure is
     * printed and otherwise ignored.
     */
    void registerReceiver() {
        try {
            bluetoothReceiver = new BluetoothReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.getApplicationContext().registerReceiver(bluetoothReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    BluetoothReceiver bluetoothReceiver;

    /**
     * If registration failed, the exception raised here is printed and ignored as well.
     */
    void unregisterReceiver() {
        try {
            context.getApplicationContext().unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Listens for discovered Bluetooth devices
    class BluetoothReceiver extends BroadcastReceiver {
        /**
         * Only ACTION_FOUND has an effect: each device found is logged and passed to
         * listener.onFindDevice, a null device is skipped, and any exception is swallowed.
         */
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }
                    Log.v(TAG, "Name : " + device.getName() + " Address: " + device.getAddress());

                    showmsg("Find Bluetooth device " + device.getName() + " " + device.getAddress());

                    listener.onFindDevice(device);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                }
            } catch (Exception e) {
            }
        }
    }

    //开始扫描
    public int startScanDevice() {
        // Turns the adapter on if it is off, drops any POS link and restarts discovery; found
        // devices arrive through BluetoothReceiver. Returns 1 when startDiscovery accepts the
        // request, else 0.
        BluetoothAdapter nba = BluetoothAdapter.getDefaultAdapter();
        if (!nba.isEnabled()) {
            nba.enable();
        }

        Controler.disconnectPos();
        showmsg("Searching for devices. .");
        // Cancelling first restarts a discovery already in progress rather than leaving it
        // running.
        nba.cancelDiscovery();
        boolean result = nba.startDiscovery();
        if (result) {
            return 1;
        } else {
            return 0;
        }

    }

    //已配对设备列表
    public Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter nba = BluetoothAdapter.getDefaultAdapter();
        return nba.getBondedDevices();
    }


    /**
     * Device from the last successful connect, changed by the task's finishInitDevice; null until
     * a connect succeeds on this instance.
     */
    Device current = null;

    //连接设备
    public void conectionDevice(BluetoothDevice device, boolean bUsehttps) {
        // Discovery is cancelled before the connect is passed to apiExecutor with the device
        // address.
        BluetoothAdapter nba = BluetoothAdapter.getDefaultAdapter();
        nba.cancelDiscovery();
        apiExecutor.run(device.getAddress(), new IApiReturn() {
            @Override
            public void OnReturn(Object ret) {
                // ret is cast to conectionDeviceret; every failed connect, not only a timeout, is
                // reported as onDeviceConnectTimeout.
                if (((MposMainLongTask.conectionDeviceret) ret).bConnected) {
                    listener.onDeviceConnected();
                } else {
                    listener.onDeviceConnectTimeout();
                }
            }
        });
    }

    //获取设备信息
    public Device getDeviceInfo() {
        // Null before the first successful connect.
        return current;
    }

    public int finishInitDevice(String s1, String s2, String s3) {
        // The 1 returned here does not come from the task, which returns 0.
        apiExecutor.run(s1, s2, s3);
        return 1;
    }

    public int reSetMasterkey(String s1) {
        return -1;
    }

    public int startPOS(String timeOut, String terminalTime, double mfAmount,
                        CommEnum.TRANSTYPE transtype, int stype) {
        // Outcomes reach the listener from inside the task's startPOS, not through this callback;
        // the 1 returned does not depend on the read.
        apiExecutor.run(timeOut, terminalTime, mfAmount, transtype, stype,

                new IApiReturn() {
                    @Override
                    public void OnReturn(Object ret) {

                    }
                }
        );
        return 1;
    }

    /**
     * 取消等卡
     */
    public int cancelWaitForCard() {
        // Cancels the library's current communication and always returns 1.
        Controler.CancelComm();
        return 1;
    }

    public int sendPayResult(boolean b, String universalAPDU, byte[] rspBytes) {
        // Results of the online response reach the listener only through the task's onError; this
        // method always returns 0.
        apiExecutor.run(b, universalAPDU, rspBytes, new IApiReturn() {
            @Override
            public void OnReturn(Object ret) {
            }
        });
        return 0;
    }

    public String getApiVersion() {
        return Controler.SDKVer();
    }

    public void LcdString(int type, int bloadExit, String title) {

    }

    /**
     * The device is disconnected before the library is destroyed; the next getMposMain builds a new
     * instance.
     */
    public void releaseDevice() {
        Controler.disconnectPos();
        Controler.Destory();
        unregisterReceiver();
        instance = null;
    }

    public void setScreenLight(int type) {

    }

    /**
     * 开始获取卡号
     */
    public int startGetCardNo() {
        // The task returns the last card's masked PAN, which is handed to listener.onBackCardNo; a
        // startPOS read must have succeeded before this call.
        apiExecutor.run(new IApiReturn() {
            @Override
            public void OnReturn(Object ret) {
                listener.onBackCardNo((String) ret);
            }
        });
        return 1;
    }
}
