/*
 * Bridges the PosManager interface to a Bluetooth card reader driven through the static Controler
 * calls: finding and connecting readers, reading device and battery state, reading cards, loading
 * master and working keys, taking PINs, computing MACs, fetching encryption data and showing QR
 * codes. An operation writes its result into a field and posts one of the Runnable fields to the
 * handler, which passes that field to the listener on the handler's thread. Most device operations
 * are queued through command, one worker thread that waits until posted callbacks have run before
 * it takes the next one. startSwiper, getPinBlock and cancelSwiper instead talk to the reader
 * directly on the caller's thread, and connectDevice uses a thread of its own. The Runnable fields
 * skip the call when no listener is set, so results produced before setDQSwiperControllerListener
 * are dropped.
 */
package com.mf.mpos.ybzf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.createQRcode;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.GetTusnInfoResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.money.manager.PosManager;
import com.yeepay.mpos.money.manager.PosManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YeepayPosManager implements PosManager {

    private static final String TAG = "YeepayPosManager";

    private Context context;
    private PosManagerListener posManagerListener;
    /**
     * Lazily created shared instance; it keeps the Context and Handler from the first getInstance
     * call for its whole life.
     */
    private static YeepayPosManager yeepayPosManager;
    private List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    /**
     * PAN from the last completed card read; startSwiper empties it before each read, and
     * getPinBlock and getEncryptionData refuse to run while it is null or empty.
     */
    private String mPan;
    /**
     * Card fields of the last completed read; setCardInfo builds a fresh map each time, so a map
     * already passed to the listener is not changed by a later read.
     */
    private Map<String, String> mapCardInfo;
    private Map<String, String> mapDeviceInfo;
    private String mBattery;

    /**
     * PIN block text from getPinBlock; it is empty for type 0 and for a PIN of zero length.
     */
    private String mPinBlock;
    private String mMac;
    private String mMacRandom;

    /**
     * Results of getEncryptionData, held here until onEncryptionData hands them to the listener.
     */
    private String mTerminalType;
    private String mSnNumber;
    private String mRandomFactor;
    private String mResult;
    private String mAppVersion;
    private String mPbocSecondResult;
    /**
     * Prefix joined in front of the reader's serial number to form both the KSN and the terminal
     * SN; for a serial "ABC123" the stored value is "00003103ABC123".
     */
    private final String tusnHead = "00003103";
    /**
     * Code read by onError when it runs; every error path writes it just before posting onError,
     * and the value passed is whatever was last written before the Runnable ran.
     */
    private int mErrorCode;
    /**
     * Card type picked up from the reader's step callbacks during startSwiper and read by
     * onDetectedCard.
     */
    private int mCardType;
    /**
     * Outcomes of the key loads and the QR display, read by their callbacks when these run.
     */
    private boolean updateMasterKeyFlag;
    private boolean updateWorkKeyFalg;
    private boolean onDevQrcodeFlag;
    /**
     * Created in the constructor without a Looper argument, so it binds to the Looper of the
     * thread that first calls getInstance; that thread must have one, and the posted listener
     * callbacks run there.
     */
    private Handler handler;

    @Override
    public void setDQSwiperControllerListener(PosManagerListener listener) {
        // The Runnable fields read this when they run, so a listener swapped in gets callbacks
        // still waiting in the handler's queue.
        this.posManagerListener = listener;
    }

    /**
     * Private so that the single instance comes only from getInstance.
     */
    private YeepayPosManager(Context context) {
        this.context = context;
        handler = new Handler();
        init();
    }

    public static YeepayPosManager getInstance(Context context) {
        // Only the first call's Context is kept; a Context passed on later calls is ignored.
        if (yeepayPosManager == null) {
            yeepayPosManager = new YeepayPosManager(context);
        }
        return yeepayPosManager;
    }

    private void init() {
        // Sets up the reader library to connect over Bluetooth with the stored Context; the last
        // argument is passed as given.
        Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH, 41);
    }

    /*******************interface command*******************************************/
    public void startScan(final String[] names, final long timeout) {
        // Results reach the listener only once, from the delayed Runnable after timeout
        // milliseconds, whatever was found by then; the list is rebuilt from empty on each scan,
        // so earlier results are dropped.
        Log.d(TAG, "startScan");
        // Devices found whose name is among names are collected until the timeout.
        bluetoothDevices = new ArrayList<>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices without a name are skipped, names are matched through Misc.contains, and
                // the contains check on the list stops a device reported twice from being listed
                // twice.
                if (device.getName() != null && Misc.contains(names, device.getName()) && !bluetoothDevices.contains(device))
                    bluetoothDevices.add(device);
            }
        };
        // The receiver is registered before discovery starts, so found events raised right away
        // are not missed.
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        // This Handler uses the calling thread's Looper, so startScan has to be called from a
        // thread that has one; when the timeout elapses it unregisters the receiver, stops the
        // search and reports the collected list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.unregisterReceiver(receiver);
                Controler.stopSearchDev();
                posManagerListener.onDeviceListRefresh(bluetoothDevices);
                Log.d(TAG, "onDeviceListRefresh");
            }
        }, timeout);
    }

    public void stopScan() {
        Log.d(TAG, "stopScan");
        Controler.stopSearchDev();
    }

    public void connectDevice(final String devAddress, final long timeout) {
        Log.d(TAG, "connectDevice devAddress:" + devAddress + "timeout:" + timeout);
        // Runs on a new thread because connectPos blocks until the link is made or fails; an
        // existing connection is dropped first so the new address replaces it, and the outcome is
        // posted back to the handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Controler.posConnected()) {
                    Controler.disconnectPos();
                }
                if (Controler.connectPos(devAddress).bConnected) {
                    Log.d(TAG, "onDeviceConnected 1");
                    handler.post(onDeviceConnected);
                    return;
                } else {
                    handler.post(onDeviceConnectedFailed);
                }
            }
        }).start();
    }

    /**
     * The callback Runnables are single instances reused for every post; they carry no data and
     * read the result fields at the moment they run, which is why command waits for them before
     * the next command can overwrite those fields.
     */
    private Runnable onDeviceConnected = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onDeviceConnected>>>");
                posManagerListener.onDeviceConnected();
            }
        }
    };

    private Runnable onDeviceConnectedFailed = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onDeviceConnectedFailed>>>");
                posManagerListener.onDeviceConnectedFailed();
            }
        }
    };

    public void disconnectDevice() {
        Log.d(TAG, "disconnectDevice");
        Controler.disconnectPos();
        // The disconnected callback is posted whether or not a reader was connected.
        handler.post(onDeviceDisconnected);
    }

    private Runnable onDeviceDisconnected = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onDeviceDisconnected>>>");
                posManagerListener.onDeviceDisconnected();
            }
        }
    };

    /**
     * Asks the library directly on the calling thread; queued commands call it first and report a
     * disconnect error instead of talking to the reader.
     */
    public boolean isConnected() {
        Log.d(TAG, "isConnected");
        return Controler.posConnected();
    }

    /**
     * Runs the device commands on one worker thread, one at a time in the order called. A command's
     * results wait in the fields above until its callbacks have run on the handler's thread, and
     * only then does the next command start.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor();

    /**
     * Wraps run so that, after it returns, the worker thread posts a latch release to the handler
     * and waits for it. A Handler runs Runnables posted from one thread in the order they were
     * posted, so any callbacks run posted are delivered before the release, and only then can the
     * worker take the next command and overwrite the shared result fields. If the wait is
     * interrupted, the stack trace is printed and the worker goes on to the next command.
     */
    private void command(final Runnable run) {
        commands.execute(new Runnable() {
            @Override
            public void run() {
                run.run();
                final CountDownLatch delivered = new CountDownLatch(1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        delivered.countDown();
                    }
                });
                try {
                    delivered.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /***********************************public interface**********************************/
    public synchronized void getDeviceInfo() {
        // Queued through command; a btype of 1 or below stops the read with a low-power error
        // instead of device info.
        command(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                    return;
                }
                // The map is replaced before the read, so after an error the field holds an empty
                // map, but onReturnDeviceInfo is posted only once the map is filled.
                mapDeviceInfo = new HashMap<String, String>();
                ReadPosInfoResult readPosInfoResult = Controler.ReadPosInfo2();
                if (readPosInfoResult.commResult == CommEnum.COMMRET.NOERROR) {
                    Log.d(TAG, "getBatteryState:" + Constants.convertBattery(readPosInfoResult.btype));
                    if (readPosInfoResult.btype <= 1) {
                        mErrorCode = Constants.ERROR_LOW_POWER;
                        handler.post(onError);
                        return;
                    }
                    // KSN and terminal SN get the same prefixed serial, and the app, firmware and
                    // hardware versions all take the one posVer string.
                    mapDeviceInfo.put(Constants.MAP_KEY_KSN, tusnHead + readPosInfoResult.sn);
                    mapDeviceInfo.put(Constants.MAP_KEY_appVersion, readPosInfoResult.posVer);
                    mapDeviceInfo.put(Constants.MAP_KEY_fWVersion, readPosInfoResult.posVer);
                    mapDeviceInfo.put(Constants.MAP_KEY_TERMINALSN, tusnHead + readPosInfoResult.sn);
                    mapDeviceInfo.put(Constants.MAP_KEY_hardwareVersion, readPosInfoResult.posVer);
                    // Key flags: WORKKEYLOAD gives "01" for both keys, MAINKEYLOAD gives "01" for
                    // the master key and "00" for the working key, and DEFAULT or any other status
                    // gives "00" for both.
                    if (readPosInfoResult.initStatus == CommEnum.POSSTATUS.WORKKEYLOAD) {
                        mapDeviceInfo.put(Constants.MAP_KEY_ISTMK, "01");
                        mapDeviceInfo.put(Constants.MAP_KEY_ISTWK, "01");
                    } else if (readPosInfoResult.initStatus == CommEnum.POSSTATUS.MAINKEYLOAD) {
                        mapDeviceInfo.put(Constants.MAP_KEY_ISTMK, "01");
                        mapDeviceInfo.put(Constants.MAP_KEY_ISTWK, "00");
                    } else if (readPosInfoResult.initStatus == CommEnum.POSSTATUS.DEFAULT) {
                        mapDeviceInfo.put(Constants.MAP_KEY_ISTMK, "00");
                        mapDeviceInfo.put(Constants.MAP_KEY_ISTWK, "00");
                    } else {
                        mapDeviceInfo.put(Constants.MAP_KEY_ISTMK, "00");
                        mapDeviceInfo.put(Constants.MAP_KEY_ISTWK, "00");
                    }
                    Log.d(TAG, "getDeviceInfo:" + Misc.mapToString(mapDeviceInfo));
                    handler.post(onReturnDeviceInfo);

                } else {
                    mErrorCode = Constants.ERROR_OTHER;
                    handler.post(onError);
                }
            }
        });
    }

    private Runnable onReturnDeviceInfo = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onReturnDeviceInfo>>>");
                posManagerListener.onReturnDeviceInfo(mapDeviceInfo);
            }
        }
    };


    public synchronized void getBatteryState() {
        // Same connection and read checks as getDeviceInfo but with no low-power cutoff, so a low
        // level is still reported as a level.
        command(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                    return;
                }
                ReadPosInfoResult readPosInfoResult = Controler.ReadPosInfo2();
                if (readPosInfoResult.commResult != CommEnum.COMMRET.NOERROR) {
                    mErrorCode = Constants.ERROR_OTHER;
                    handler.post(onError);
                    return;
                }
                Log.d(TAG, "getBatteryState:" + Constants.convertBattery(readPosInfoResult.btype));
                // The level is turned into text by Constants.convertBattery and held here until
                // onBatteryElectricity hands it to the listener.
                mBattery = Constants.convertBattery(readPosInfoResult.btype);
                handler.post(onBatteryElectricity);
            }
        });
    }

    private Runnable onBatteryElectricity = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onBatteryElectricity>>>");
                posManagerListener.onBatteryElectricity(mBattery);
            }
        }
    };


    /**
     * Runs on the caller's thread, outside the command queue, and blocks while the reader waits
     * for a card. Because it is synchronized it holds the instance lock meanwhile, so other
     * synchronized methods, lowBattery inside queued commands included, wait until it returns;
     * cancelSwiper is not synchronized and can still be called.
     */
    public synchronized void startSwiper(int type, String amount, int timeout, String logno) {
        if (!isConnected()) {
            mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
            handler.post(onError);
            return;
        }
        if (lowBattery()) {
            return;
        }
        Controler.ResetPos();

        Log.d(TAG, "startSwiper transType:" + type);
        Log.d(TAG, "startSwiper amt:" + amount);
        Log.d(TAG, "startSwiper time:" + timeout);
        Log.d(TAG, "startSwiper tranLogNo:" + logno);

        // The PAN is cleared before the read, so a PIN or encryption request after a failed or
        // cancelled read finds no PAN rather than the previous card's.
        setPan("");
        handler.post(onWaitingForCardSwipe);

        ReadCardParam readCardParam = new ReadCardParam();
        readCardParam.setAllowfallback(true);
        // This parse sits outside the try, so an empty or non-numeric amount throws
        // NumberFormatException to the caller after onWaitingForCardSwipe has already been posted.
        readCardParam.setAmount(Long.parseLong(amount));
        readCardParam.setPinInput((byte) 0);
        readCardParam.setPinMaxLen((byte) 6);
        // The cast keeps only the low 8 bits: a timeout of 60 stays 60, while 300 becomes 44.
        readCardParam.setCardTimeout((byte) timeout);

        // Type 0 is a sale, 1 a balance inquiry and 2 a void sale; 3 and any other value set only
        // an empty transaction name and no transaction type here.
        switch (type) {
            case 0:
                readCardParam.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
                break;
            case 1:
                readCardParam.setTransType(CommEnum.TRANSTYPE.FUNC_BALANCE);
                break;
            case 2:
                readCardParam.setTransType(CommEnum.TRANSTYPE.FUNC_VOID_SALE);
                break;
            case 3:
                readCardParam.setTransName("");
                break;
            default:
                readCardParam.setTransName("");
                break;
        }

        // Reports the detected card type to the listener while the card is being read
        readCardParam.setOnSteplistener(new ReadCardParam.onStepListener() {

            @Override
            public void onStep(byte step) {
                // Steps 5, 6 and 7 mean a magnetic, chip or contactless card was detected and post
                // onDetectedCard before the read finishes; other steps are ignored. The Constants
                // card-type strings go through Integer.parseInt, so they must hold decimal digits.
                switch (step) {
                    case 5:
                        mCardType = Integer.parseInt(Constants.CARD_TYPE_MAG);
                        handler.post(onDetectedCard);
                        break;
                    case 6:
                        mCardType = Integer.parseInt(Constants.CARD_TYPE_IC);
                        handler.post(onDetectedCard);
                        break;
                    case 7:
                        mCardType = Integer.parseInt(Constants.CARD_TYPE_RF);
                        handler.post(onDetectedCard);
                        break;
                    default:
                        break;
                }
            }
        });

        // The caller's log number is passed to the reader along with the other read settings.
        readCardParam.setLsh(logno);

        /**********************************READ SWIPER********************************************/
        try {
            ReadCardResult readCardResult = Controler.ReadCard(readCardParam);
            Log.d(TAG, "ReadCard result:" + readCardResult.commResult);
            if (readCardResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                Log.d(TAG, "StartEmv cardType:" + readCardResult.cardType);
                Log.d(TAG, "StartEmv pansn:" + readCardResult.pansn);
                // With the link working, cardType decides the outcome: 0 is a cancel at the
                // reader, 1 to 3 a completed magnetic, chip or contactless read, 4 a request to
                // insert a chip card, 5 a timeout, 6 a read error and anything else a general
                // error.
                String cardType = "0";
                switch (readCardResult.cardType) {
                    case 0:
                        Log.d(TAG, "startSwiper onPressCancelKey");
                        handler.post(onPressCancelKey);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (readCardResult.cardType == 1) {
                            cardType = Constants.CARD_TYPE_MAG;
                        } else if (readCardResult.cardType == 2) {
                            cardType = Constants.CARD_TYPE_IC;
                        } else {
                            cardType = Constants.CARD_TYPE_RF;
                        }

                        // The PAN is stored before the card map is posted, so getPinBlock and
                        // getEncryptionData can use it as soon as the listener hears of the card.
                        setPan(readCardResult.pan);
                        setCardInfo(cardType, readCardResult.pan, readCardResult.expData,
                                readCardResult.pansn, readCardResult.track2, readCardResult.track3,
                                readCardResult.icData);
                        handler.post(onReturnCardInfo);
                        break;
                    case 4:
                        handler.post(onNeedInsertICCard);
                        break;
                    case 5:
                        Log.d(TAG, "startSwiper timeOUt");
                        handler.post(onTimeout);
                        break;
                    case 6:
                        mErrorCode = Constants.ERROR_READ_ERROR;
                        handler.post(onError);
                        break;
                    default:
                        mErrorCode = Constants.ERROR_OTHER;
                        handler.post(onError);
                        break;
                }
            } else {
                // A failed exchange is mapped by its result: timeout reports onTimeout, a dropped
                // link a disconnect error, a cancel onPressCancelKey, and anything else a read
                // error.
                if (readCardResult.commResult == CommEnum.COMMRET.TIMEOUT) {
                    Log.d(TAG, "ReadCard timeOUt 2");
                    handler.post(onTimeout);

                } else if (readCardResult.commResult == CommEnum.COMMRET.CONNDISCONNECT) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                } else if (readCardResult.commResult == CommEnum.COMMRET.CANCEL) {
                    handler.post(onPressCancelKey);
                } else {
                    Log.d(TAG, "Constants.ERROR_READ_ERROR");
                    mErrorCode = Constants.ERROR_READ_ERROR;
                    handler.post(onError);
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Any exception thrown while reading, an out-of-range index included, ends as a read
            // error sent to the listener rather than reaching the caller.
            ex.printStackTrace();
            mErrorCode = Constants.ERROR_READ_ERROR;
            handler.post(onError);
        } catch (Exception ex) {
            ex.printStackTrace();
            mErrorCode = Constants.ERROR_READ_ERROR;
            handler.post(onError);
        }
    }

    /**
     * Values are stored as given, null included, under the Constants keys that onReturnCardInfo
     * passes on.
     */
    private void setCardInfo(String cardType, String pan, String expired, String crdsqn, String track2, String track3, String icData) {
        mapCardInfo = new HashMap<String, String>();
        mapCardInfo.put(Constants.MAP_KEY_CARDTYPE, cardType);
        mapCardInfo.put(Constants.MAP_KEY_CARDNUMBER, pan);
        mapCardInfo.put(Constants.MAP_KEY_EXPIRED, expired);
        mapCardInfo.put(Constants.MAP_KEY_CRDSQN, crdsqn);
        mapCardInfo.put(Constants.MAP_KEY_TRACK2, track2);
        mapCardInfo.put(Constants.MAP_KEY_TRACK3, track3);
        mapCardInfo.put(Constants.MAP_KEY_ICDATA, icData);
    }

    private void setPan(String pan) {
        mPan = pan;
    }

    /**
     * Not synchronized and not queued, so it can run while startSwiper or getPinBlock holds the
     * lock in a blocking call; when connected it only sends CancelComm and posts no callback
     * itself, leaving any result to the blocked call's own handling.
     */
    public void cancelSwiper() {
        if (!isConnected()) {
            mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
            handler.post(onError);
            return;
        }
        Log.d(TAG, "cancelSwiper");
        Controler.CancelComm();
    }


    /**
     * Type 0 takes 24 characters: 0 to 15 are the key, used for both halves, and 16 to 23 the
     * check value. Types 1 and 2 take 0 to 15 and 16 to 31 as the two halves and 32 to 39 as the
     * check value, but only type 1 demands exactly 40 characters. A type outside 0 to 2 or empty
     * keydata is a parameter error.
     */
    public synchronized void updateMainKey(int type, String keydata) {
        command(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                    return;
                }
                if (lowBattery()) {
                    return;
                }
                // These arrays are replaced by asc2hex in each branch that reaches the load.
                byte[] encKey = new byte[8];
                byte[] encKey2 = new byte[8];
                byte[] encKeyVal = new byte[4];
                if (type < 0 || type > 2) {
                    mErrorCode = Constants.ERROR_PARAM_ERROR;
                    handler.post(onError);
                    return;
                }
                if (keydata == null || keydata.isEmpty()) {
                    mErrorCode = Constants.ERROR_PARAM_ERROR;
                    handler.post(onError);
                    return;
                }
                if (type == 0) {
                    if (keydata.length() != 24) {
                        mErrorCode = Constants.ERROR_PARAM_ERROR;
                        handler.post(onError);
                        return;
                    }
                    encKey = Misc.asc2hex(keydata, 0, 16, 0);
                    encKey2 = Misc.asc2hex(keydata, 0, 16, 0);
                    encKeyVal = Misc.asc2hex(keydata, 16, 8, 0);
                } else if (type == 1) {
                    if (keydata.length() != 40) {
                        mErrorCode = Constants.ERROR_PARAM_ERROR;
                        handler.post(onError);
                        return;
                    }
                    encKey = Misc.asc2hex(keydata, 0, 16, 0);
                    encKey2 = Misc.asc2hex(keydata, 16, 16, 0);
                    encKeyVal = Misc.asc2hex(keydata, 32, 8, 0);
                } else {
                    encKey = Misc.asc2hex(keydata, 0, 16, 0);
                    encKey2 = Misc.asc2hex(keydata, 16, 16, 0);
                    encKeyVal = Misc.asc2hex(keydata, 32, 8, 0);
                }

                Log.d(TAG, "updateMainKey type:" + type);
                LoadMainKeyResult loadMainKeyResult = Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE, encKey, encKey2, encKeyVal);
                // The callback reports the loader's loadResult as it comes back; no separate
                // communication result is checked here.
                updateMasterKeyFlag = loadMainKeyResult.loadResult;
                handler.post(onUpdateMasterKey);
            }
        });
    }

    private Runnable onUpdateMasterKey = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onUpdateMasterKey>>>");
                posManagerListener.onUpdateMasterKey(updateMasterKeyFlag);
            }
        }
    };


    /**
     * Both keys must be non-null and of equal length, or a parameter error is reported; the joined
     * key data is loaded at index 0 as DOUBLEMAG with its own length.
     */
    public synchronized void updateWorkingKey(final String macKey, final String desKey, final String pinKey) {
        command(new Runnable() {
            @Override
            public void run() {
                String pkey = "";
                CommEnum.KEYINDEX keyindex = CommEnum.KEYINDEX.INDEX0;
                if (!isConnected()) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                    return;
                }
                if (lowBattery()) {
                    return;
                }
                if (macKey == null || pinKey == null) {
                    mErrorCode = Constants.ERROR_PARAM_ERROR;
                    handler.post(onError);
                    return;
                }
                if (macKey.length() != pinKey.length()) {
                    mErrorCode = Constants.ERROR_PARAM_ERROR;
                    handler.post(onError);
                    return;
                }
                if (pinKey.length() == 24) {
                    // A 24-character key is written as its first 16 characters followed by the
                    // whole key, so a PIN key K plus check value C (16 plus 8) becomes K, K, C, 40
                    // characters; the buffer is PIN, MAC, MAC, 120 characters in all. Other
                    // lengths are joined unchanged, so two 40-character keys also give 120.
                    pkey = pinKey.substring(0, pinKey.length() - 8) + pinKey + macKey.substring(0, macKey.length() - 8) + macKey + macKey.substring(0, macKey.length() - 8) + macKey;
                } else {
                    pkey = pinKey + macKey + macKey;
                }
                byte[] keyData = Misc.asc2hex(pkey);
                LoadWorkKeyResult loadWorkKeyResult = Controler.LoadWorkKey(keyindex, CommEnum.WORKKEYTYPE.DOUBLEMAG, keyData, keyData.length);
                updateWorkKeyFalg = loadWorkKeyResult.loadResult;
                handler.post(onUpdateWorkingKey);
            }
        });
    }

    private Runnable onUpdateWorkingKey = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onUpdateWorkingKey>>>");
                posManagerListener.onUpdateWorkingKey(updateWorkKeyFalg);
            }
        }
    };


    /**
     * Like startSwiper it runs on the caller's thread and blocks while the PIN is entered, holding
     * the instance lock. The connection and battery checks come first for every type.
     */
    public synchronized void getPinBlock(int type, int time) {
        if (!isConnected()) {
            mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
            handler.post(onError);
            return;
        }
        if (lowBattery()) {
            return;
        }
        Log.d(TAG, "getPinBlock type:" + type);
        // Type 0 reports an empty PIN block without asking for entry; any other type needs the PAN
        // from a completed card read, and without it error code 106 is reported.
        if (type == 0) {
            mPinBlock = "";
            handler.post(onEncryptPin);
        } else {
            if (mPan == null || mPan.isEmpty()) {
                mErrorCode = 106;
                handler.post(onError);
                return;

            }
            // Up to 6 digits are allowed, the time is cut to a byte like the card timeout, and the
            // PAN stored by startSwiper is passed along.
            InputPinResult inputPinResult = Controler.InputPin((byte) 6, (byte) time, mPan);
            Log.d(TAG, "InputPin result:" + inputPinResult.commResult);
            /**********PIN***********/
            if (inputPinResult.commResult == CommEnum.COMMRET.NOERROR) {
                if (inputPinResult.keyType.equals(CommEnum.POSKEYTYPE.OK)) {
                    Log.d(TAG, "getPinBlock ok");
                    // An OK with zero length reports an empty block; otherwise the block bytes are
                    // turned into hex text.
                    if (inputPinResult.pwdLen == 0) {
                        mPinBlock = "";
                    } else {
                        mPinBlock = Misc.hex2asc(inputPinResult.pinBlock);
                    }
                    handler.post(onEncryptPin);
                } else {
                    // Key types other than OK, CANCEL and TIMEOUT post no callback.
                    if (inputPinResult.keyType.equals(CommEnum.POSKEYTYPE.CANCEL)) {
                        handler.post(onPressCancelKey);
                    } else if (inputPinResult.keyType.equals(CommEnum.POSKEYTYPE.TIMEOUT)) {
                        Log.d(TAG, "Inputpin timeOUt 1");
                        handler.post(onTimeout);
                    }
                }
            } else {
                if (inputPinResult.commResult == CommEnum.COMMRET.TIMEOUT) {
                    Log.d(TAG, "Inputpin timeOUt 2");
                    handler.post(onTimeout);
                } else if (inputPinResult.commResult == CommEnum.COMMRET.CONNDISCONNECT) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                } else if (inputPinResult.commResult == CommEnum.COMMRET.CANCEL) {
                    handler.post(onPressCancelKey);
                } else {
                    mErrorCode = Constants.ERROR_OTHER;
                    handler.post(onError);
                }
            }
        }
    }


    /**
     * Queued through command; the whole of macData is converted by Misc.asc2hex and the MAC is
     * computed with the ENCRYPTION_MAC_UPAY algorithm.
     */
    public synchronized void calcMac(final String macData) {
        command(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                    return;
                }
                if (lowBattery()) {
                    return;
                }

                Log.d(TAG, "calcMac data:" + macData);
                Log.d(TAG, "calcMac data len:" + macData.length());
                byte[] bs = Misc.asc2hex(macData, macData.length(), 0);
                CalMacResult calMacResult = Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_UPAY, bs, bs.length);
                if (calMacResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    // The MAC bytes become a String directly with the platform's default charset,
                    // while the random is turned into hex text; the listener receives both.
                    mMac = new String(calMacResult.macvalue);
                    mMacRandom = Misc.hex2asc(calMacResult.macrandom);

                    Log.d(TAG, "calcMac mac:" + Misc.BytesToStr(calMacResult.macvalue));
                    Log.d(TAG, "calcMac mMacRandom:" + Misc.BytesToStr(calMacResult.macrandom));
                    Log.d(TAG, "calcMac mac1:" + Misc.hex2asc(calMacResult.macvalue));
                    Log.d(TAG, "calcMac mMacRandom1:" + Misc.hex2asc(calMacResult.macrandom));

                    handler.post(onPinMac);
                } else {
                    mErrorCode = Constants.ERROR_OTHER;
                    handler.post(onError);
                }
            }
        });
    }

    private Runnable onPinMac = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onPinMac>>>");
                posManagerListener.onPinMac(mMac, mMacRandom);
            }
        }
    };


    /**
     * Queued through command; it needs the PAN from a completed card read, and without it error
     * code 108 is reported.
     */
    public synchronized void getEncryptionData() {
        command(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                    return;
                }
                if (lowBattery()) {
                    return;
                }
                if (mPan == null || mPan.isEmpty()) {
                    mErrorCode = 108;
                    handler.post(onError);
                    return;
                }
                ReadPosInfoResult readPosInfoResult = Controler.ReadPosInfo2();
                GetTusnInfoResult getTusnInfoResult = Controler.GetTusnInfo(mPan);
                // Both reads must succeed or a general error is reported, so the listener never
                // gets a partial result.
                if (readPosInfoResult.commResult != CommEnum.COMMRET.NOERROR || getTusnInfoResult.commResult != CommEnum.COMMRET.NOERROR) {
                    mErrorCode = Constants.ERROR_OTHER;
                    handler.post(onError);
                    return;
                }
                // The terminal type is fixed at "03"; the rest is copied from the TUSN result and
                // the version from the device info read.
                mTerminalType = "03";
                mSnNumber = getTusnInfoResult.tusn;
                mRandomFactor = getTusnInfoResult.random;
                mResult = getTusnInfoResult.sndata;
                mAppVersion = readPosInfoResult.posVer;
                Log.d(TAG, "getEncryptionData terminalType:" + mTerminalType);
                Log.d(TAG, "getEncryptionData SnNumber:" + mSnNumber);
                Log.d(TAG, "getEncryptionData randomFactor:" + mRandomFactor);
                Log.d(TAG, "getEncryptionData result:" + mResult);
                Log.d(TAG, "getEncryptionData appVersion:" + mAppVersion);

                handler.post(onEncryptionData);
            }
        });
    }

    private Runnable onEncryptionData = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onEncryptionData>>>");
                posManagerListener.onEncryptionData(mTerminalType, mSnNumber, mRandomFactor, mResult, mAppVersion);
            }
        }
    };


    public synchronized void getShowQRCode(final String qrcodedata, final int time) {
        command(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                    return;
                }
                if (lowBattery()) {
                    return;
                }
                Log.d(TAG, "getShowQRCode:" + qrcodedata);
                createQRcode.QrData qrData = createQRcode.createQR(qrcodedata);
                // A width above zero means a bitmap was built; it is sent with time to the
                // reader's screen and the flag set true. Otherwise nothing is sent and false is
                // reported. ShowBitMap's return value is not read.
                if (qrData.width > 0) {
                    /**********SHOW_QR_CODE***********/
                    Controler.ShowBitMap(qrData.width, time, qrData.buffer);
                    onDevQrcodeFlag = true;
                    handler.post(onDevQrcode);
                } else {
                    onDevQrcodeFlag = false;
                    handler.post(onDevQrcode);
                }
            }
        });
    }

    private Runnable onDevQrcode = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onDevQrcode>>>");
                posManagerListener.onDevQrcode(onDevQrcodeFlag);
            }
        }
    };


    /**
     * Queued through command but not synchronized; after the checks it resets the reader.
     */
    public void getBackHome() {
        command(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = Constants.ERROR_DEVICE_DISCONNECT;
                    handler.post(onError);
                    return;
                }
                if (lowBattery()) {
                    return;
                }
                // onBackMposHome is posted after ResetPos returns, and it always reports true.
                Controler.ResetPos();
                handler.post(onBackMposHome);
            }
        });
    }

    private Runnable onBackMposHome = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onBackMposHome>>>");
                posManagerListener.onBackMposHome(true);
            }
        }
    };


    /**
     * Reads mapCardInfo when it runs, which startSwiper has just replaced on a completed read.
     */
    private Runnable onReturnCardInfo = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onReturnCardInfo>>>");
                posManagerListener.onReturnCardInfo(mapCardInfo);
            }
        }
    };

    private Runnable onDetectedCard = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onDetectedCard>>>");
                posManagerListener.onDetectedCard(mCardType);
            }
        }
    };

    private Runnable onWaitingForCardSwipe = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onWaitingForCardSwipe>>>");
                posManagerListener.onWaitingForCardSwipe();
            }
        }
    };


    private Runnable onTimeout = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onTimeout>>>");
                posManagerListener.onTimeout();
            }
        }
    };

    private Runnable onError = new Runnable() {
        @Override
        public void run() {
            // mErrorCode is read when this runs; the next queued command does not start before
            // then.
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onError>>>" + mErrorCode);
                posManagerListener.onError(mErrorCode);
            }
        }
    };

    private Runnable onNeedInsertICCard = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onNeedInsertICCard>>>");
                posManagerListener.onNeedInsertICCard();
            }
        }
    };

    private Runnable onEncryptPin = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onEncryptPin>>>");
                posManagerListener.onEncryptPin(mPinBlock);
            }
        }
    };

    private Runnable onPressCancelKey = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onPressCancelKey>>>");
                posManagerListener.onPressCancelKey();
            }
        }
    };

    private Runnable onPBOCSecondResult = new Runnable() {
        @Override
        public void run() {
            if (posManagerListener != null) {
                Log.d(TAG, ">>>onPBOCSecondResult>>>");
                posManagerListener.onPBOCSecondResult(mPbocSecondResult);
            }
        }
    };


    /**
     * Returns true only after a successful read shows btype 1 or below, having posted the
     * low-power error; when disconnected or when the read fails it returns false and the caller
     * goes on. Being synchronized, a queued command's check waits while startSwiper or getPinBlock
     * holds the lock, and each check costs an extra ReadPosInfo2 exchange.
     */
    private synchronized boolean lowBattery() {
        if (isConnected()) {
            ReadPosInfoResult readPosInfoResult = Controler.ReadPosInfo2();
            if (readPosInfoResult.commResult == CommEnum.COMMRET.NOERROR) {
                Log.d(TAG, "getBatteryState:" + Constants.convertBattery(readPosInfoResult.btype));
                if (readPosInfoResult.btype <= 1) {
                    mErrorCode = Constants.ERROR_LOW_POWER;
                    handler.post(onError);
                    return true;
                }
            }
        }
        return false;
    }

}
