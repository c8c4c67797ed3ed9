/*
 * Implements the DorvafenSdk card-reader interface for an MF60 terminal on top of the static
 * Controler API. Most operations hand their arguments to one ApiExecutorService built around an
 * MF60DeviceImplLongTask, then turn the returned object into the callback's onSuccess or onError;
 * where the worker signals failure only by null or false, the error code is -1. The singleton also
 * holds shared state. The name and address from the last successful connect feed later device-info
 * replies. The static Controler.listener slot is switched between a logging-only listener and one
 * that forwards plug-outs to the registered DeviceStatusCallback.
 */
package com.mf.mpos.zhzf;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.yj.ApiExecutorService;
import com.mf.mpos.yj.IApiReturn;
import com.dorvafen.device.MacCallback;
import com.dorvafen.device.OnLineICData;
import com.dorvafen.device.CardInfo;
import com.dorvafen.device.CloseCallback;
import com.dorvafen.device.ConnectCallback;
import com.dorvafen.device.DeviceStatusCallback;
import com.dorvafen.device.DisplayLinesParam;
import com.dorvafen.device.DisplayCallback;
import com.dorvafen.device.FetchDevInfo;
import com.dorvafen.device.DeviceInfoCallback;
import com.dorvafen.device.DorvafenSdk;
import com.dorvafen.device.InputPinBean;
import com.dorvafen.device.InputPinCallback;
import com.dorvafen.device.OnLineICResult;
import com.dorvafen.device.OnLineICCallback;
import com.dorvafen.device.PbocStopCallback;
import com.dorvafen.device.ReadCipherCallback;
import com.dorvafen.device.StartPBOCCallback;
import com.dorvafen.device.WaitingCardCallback;
import com.dorvafen.device.AidCallback;
import com.dorvafen.device.WorkingKeyCallback;
import com.dorvafen.device.WaitingCardListener;
import com.dorvafen.device.WorkingKeyParam;


/**
 * Adapts DorvafenSdk onto Controler. Each call hands its arguments to apr, and the result arrives
 * in OnReturn as an Object. The cast there must match what the MF60DeviceImplLongTask method of
 * the same name returns.
 */
public class MF60DeviceImpl implements DorvafenSdk {

    /**
     * Built once in the constructor around a single MF60DeviceImplLongTask, so every call through
     * it shares that worker's stored keys and card parameters.
     */
    private final ApiExecutorService apr;

    /**
     * Lazily created by getInstance and then reused for the life of the process.
     */
    private static MF60DeviceImpl simpleDeviceImpl;

    private Context cxt;

    private static final String TAG = "MF60DeviceImpl";

    private MF60DeviceImpl(Context cxt) {

        this.cxt = cxt;

        this.apr = new ApiExecutorService(new MF60DeviceImplLongTask(this.cxt), cxt);

    }

    /**
     * Only the Context from the first call is kept; on later calls the argument is ignored and the
     * existing instance is returned.
     */
    public static MF60DeviceImpl getInstance(Context cxt) {
        if (simpleDeviceImpl == null) {
            simpleDeviceImpl = new MF60DeviceImpl(cxt);

        }
        return simpleDeviceImpl;
    }

    /**
     * Ignores its parameter and initialises Controler with the Context stored when the singleton
     * was built.
     */
    @Override
    public void initSDK(Context cxt) {

        Controler.Init(this.cxt, CommEnum.CONNECTMODE.BLUETOOTH, 28);
    }

    /**
     * Empty until a connect succeeds; set only on success, so a failed connect keeps the previous
     * device's name and address.
     */
    private String curretName = "";
    private String curretMac = "";

    @Override
    public void connectDevice(String name, String address, final ConnectCallback connectDeviceListener) {

        apr.run(name, address, new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {

                // The worker connects by address only, so name is used just to record the device
                // for getDeviceInfo.
                ConnectPosResult r = (ConnectPosResult) ret;
                if (r.bConnected) {
                    curretName = name;
                    curretMac = address;
                    connectDeviceListener.onSuccess();
                } else {
                    connectDeviceListener.onError(0, "connect error");
                }


            }
        });

    }


    @Override
    public void getDeviceInfo(final DeviceInfoCallback fetchDevInfoListener) {

        apr.run(new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {

                ReadPosInfoResult r = (ReadPosInfoResult) ret;
                // Any other communication result is reported with that result's enum ordinal as
                // the error code.
                if (r.commResult == CommEnum.COMMRET.NOERROR) {

                    FetchDevInfo info = new FetchDevInfo();

                    // The reader's serial number is reported as the KSN field, and the stored name
                    // and MAC come from the last successful connect, not from the device.
                    info.ksn = r.sn;

                    info.hardwareVer = r.posVer;

                    info.mac = curretMac;
                    info.name = curretName;
                    info.deviceType = "MF60";
                    info.deviceModel = "MF60";

                    fetchDevInfoListener.onSuccess(info);
                } else {
                    fetchDevInfoListener.onError(r.commResult.ordinal(), "getDeviceInfo error");
                }


            }
        });
    }


    @Override
    public void updateWorkingKey(WorkingKeyParam workkey,
                                 final WorkingKeyCallback updateWorkingKeyListener) {

        apr.run(workkey, new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {

                // A null result means the worker only stored a PIN or MAC key, or got an unknown
                // key type, without talking to the device, so it counts as success.
                LoadWorkKeyResult r = (LoadWorkKeyResult) ret;
                if (r == null) {
                    updateWorkingKeyListener.onSuccess();
                    return;
                }


                // Success needs both a clean exchange and a true load flag; both failures report
                // the COMMRET ordinal, which is the NOERROR ordinal when only loadResult is false.
                if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    if (r.loadResult) {
                        updateWorkingKeyListener.onSuccess();
                    } else {
                        updateWorkingKeyListener.onError(r.commResult.ordinal(), "updateWorkingKey error");
                    }
                } else {
                    updateWorkingKeyListener.onError(r.commResult.ordinal(), "updateWorkingKey error");
                }

            }
        });
    }

    /**
     * 更新aid列表
     *
     * @param aids
     * @param updateICPublicKeyListener
     */
    @Override
    public void updateAid(String[] aids, final AidCallback updateICPublicKeyListener) {
        apr.run(aids, new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {

                // The worker returns a boolean that is true only when the list was cleared and
                // every entry was added; unboxing relies on it never being null.
                if ((boolean) ret) {
                    updateICPublicKeyListener.onSuccess();
                } else {
                    updateICPublicKeyListener.onError(-1, "updateAid");
                }
            }
        });

    }

    /**
     * 更新rid
     *
     * @param rids
     * @param updateICPublicKeyListener
     */
    @Override
    public void updateRid(String[] rids, final AidCallback updateICPublicKeyListener) {


        apr.run(rids, new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {

                // Same contract as updateAid: false after a failed clear or at the first entry
                // that fails to add.
                if ((boolean) ret) {
                    updateICPublicKeyListener.onSuccess();
                } else {
                    updateICPublicKeyListener.onError(-1, "updateRid");
                }


            }
        });

    }


    private WaitingCardCallback last = null;

    /**
     * 呼叫卡
     *
     */
    @Override
    public void startWaitingCard(WaitingCardCallback card_para, final WaitingCardListener waitCardListener) {

        last = card_para;

        apr.run(card_para, new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {

                // The worker returns -999 when the reader could not be opened and -998 when the
                // presented card is not magnetic, IC or contactless; any other value is the card
                // type code passed on to onSuccess.
                int res = (int) ret;
                if (res == -999) {
                    waitCardListener.onError(-1, "startWaitingCard error");
                } else if (res == -998) {
                    waitCardListener.onError(-2, "cardType error");
                } else {
                    waitCardListener.onSuccess(res);
                }


            }
        });


    }


    @Override
    public void startPBOCReadICData(final StartPBOCCallback cb) {

        apr.run(new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {
                // The worker returns null when the EMV start fails or ends in an outcome other
                // than SUCC, ONLINE or ACCEPT.
                CardInfo ca = (CardInfo) ret;

                if (ca != null) {
                    cb.onSuccess(ca);
                } else {
                    cb.onError(-1, "startPBOCReadICData error");
                }
            }
        });

    }

    @Override
    public void startPBOCReadCipherData(final ReadCipherCallback cb) {
        apr.run(new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {
                // Null here means the magnetic track read did not complete without a communication
                // error.
                CardInfo ca = (CardInfo) ret;

                if (ca != null) {
                    cb.onSuccess(ca);
                } else {
                    cb.onError(-1, "startPBOCReadICData error");
                }
            }
        });
    }


    @Override
    public void inputPin(InputPinBean pin, final InputPinCallback cb) {

        apr.run(pin, new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {
                // Null covers a communication error as well as the PIN entry ending with a key
                // other than OK, such as a cancel.
                CardInfo ca = (CardInfo) ret;

                if (ca != null) {
                    cb.onSuccess(ca);
                } else {
                    cb.onError(-1, "inputPin error");
                }


            }
        });
    }

    @Override
    public void calculateMac(String str, final MacCallback macCallback) {

        apr.run(str, new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {
                // The MAC bytes come straight from the reader's CalMac result; null means the
                // exchange failed.
                byte[] mac = (byte[]) ret;

                if (mac != null) {
                    macCallback.onSuccess(mac);
                } else {
                    macCallback.onError(-1, "calculateMac error");
                }
            }
        });

    }

    /**
     * 处理联机响应
     *
     * @param response
     * @param onLineICCallback
     */
    @Override
    public void onLineICProcess(OnLineICData response, final OnLineICCallback onLineICCallback) {
        apr.run(response, new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {
                // A non-null result only tells that the reader accepted the online response; the
                // OnLineICResult carries no fields set by the worker.
                OnLineICResult ca = (OnLineICResult) ret;

                if (ca != null) {
                    onLineICCallback.onSuccess(ca);
                } else {
                    onLineICCallback.onError(-1, "onLineICProcess error");
                }
            }
        });
    }

    /**
     * No screen command is sent; the callback is told success at once, on the caller's thread.
     */
    @Override
    public void displayLines(DisplayLinesParam params, DisplayCallback cb) {

        cb.onSuccess();
    }

    /**
     * Installed only while closeDevice disconnects, so the plug-out that the deliberate disconnect
     * causes is logged and not reported as a lost device.
     */
    Controler.IControlerListener emptylistener = new Controler.IControlerListener() {

        @Override
        public void device_Plugin(String address) {
            Log.i(TAG, "listener device_Plugin " + address);
        }

        @Override
        public void device_Plugout(String address) {

            Log.i(TAG, "listener device_Plugout " + address);

        }
    };
    /**
     * Set by deviceStatusObserver; a later registration replaces the earlier one, so only one
     * callback is notified.
     */
    DeviceStatusCallback deviceLoseListener = null;
    Controler.IControlerListener deviceStatusObserverlistener = new Controler.IControlerListener() {

        @Override
        public void device_Plugin(String address) {
            Log.i(TAG, "deviceStatusObserverlistener device_Plugin " + address);
        }

        @Override
        public void device_Plugout(String address) {

            Log.i(TAG, "deviceStatusObserverlistener device_Plugout " + address);
            // The null check covers the case where closeDevice installed this listener before any
            // observer was registered.
            if (deviceLoseListener != null) {
                deviceLoseListener.onDisconnected();
            }

        }
    };


    @Override
    public void closeDevice(CloseCallback cb) {

        // Swap to the logging-only listener first; if the observer listener stayed in place, the
        // plug-out from disconnectPos would fire onDisconnected for a close the caller asked for.
        Controler.listener = emptylistener;
        Controler.disconnectPos();

        cb.onSuccess();
        // Reinstalled after the close, even if deviceStatusObserver was never called, so plug-outs
        // of a later connection reach any callback registered by then.
        Controler.listener = deviceStatusObserverlistener;
    }

    @Override
    public void pbocStop(final PbocStopCallback pbocStopCallback) {
        apr.run(new IApiReturn() {

            @Override
            public void OnReturn(Object ret) {
                // Success is reported whatever the worker did, because its pbocStop returns
                // nothing to check.
                pbocStopCallback.onSuccess();
            }
        });

    }

    @Override
    public void interruptCMD() {

        // CancelComm is called here on the caller's thread, not only through apr, so a command
        // already waiting on the reader is told to stop before the queued interrupt runs.
        Controler.CancelComm();

        apr.run();


    }

    @Override
    public void deviceStatusObserver(final DeviceStatusCallback cb) {
        // Registering also makes the forwarding listener active at once, replacing whatever
        // Controler.listener held before.
        deviceLoseListener = cb;
        Controler.listener = deviceStatusObserverlistener;

    }

    @Override
    public void destorySDK() {

        Controler.Destory();

    }

    @Override
    public void setDebug(boolean debug) {

        Controler.openlog(debug);
    }


}
