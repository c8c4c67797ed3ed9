/*
 * Drives a Bluetooth card reader through the static Controler API on behalf of a
 * CommunicationListener. Construction initializes Controler in Bluetooth mode and routes unplug
 * events to the listener. openDevice must then connect before other device calls, and release
 * disconnects. GetInstance keeps one shared controller.
 */
package com.mf.mpos.ryx;

import android.content.Context;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;

/**
 * 蓝牙设备命令执行控制类
 * 用于操作蓝牙设备的命令执行
 */
public class BLECommandController extends CommandController {

    static BLECommandController ctrl = null;

    /**
     * 获取命令控制实例对象(单例模式:只允许创建一个controller实例)
     * @param ctx 上下文
     * @param dlisten 通讯监听
     * @return 实例对象
     */
    public static BLECommandController GetInstance(Context ctx, CommunicationListener dlisten){
        // Later calls return the first instance and ignore their arguments, so the first context
        // and listener stay in effect.
        if(ctrl==null){
            ctrl = new BLECommandController(ctx,dlisten);
        }
        return ctrl;
    }

    public BLECommandController(Context ctx, CommunicationListener dlisten) {

        super(ctx,dlisten);

        Controler.Init(ctx, CommEnum.CONNECTMODE.BLUETOOTH,25);//初始化连接模式及超时时间

        // Controler.listener is a single static slot, so each new controller replaces the previous
        // hook; an unplug is reported as a connection error and a plug-in is ignored.
        Controler.listener = new Controler.IControlerListener() {
            public void device_Plugin(String address) {
            }
            public void device_Plugout(String address) {
                dlisten.OnConnectErr();
            }
        };


    }

    /**
     * 打开设备连接(操作设备前需要调用此方法进行硬件连接)
     * @param addr 蓝牙设备地址
     * @return 0或1 0:打开成功 1:打开失败
     */
    public int openDevice(String addr){

            ConnectPosResult retcon = Controler.connectPos(addr);
            // On connection the KSN and device info are read into the inherited ksnret and
            // posinforet fields before the listener hears of success.
            if(retcon.bConnected){
                //读KSN
                ksnret = Controler.GetCSwiperKsn();

                posinforet = Controler.ReadPosInfo2();

                listener.OnConnectSuccess();
            }else{
                listener.OnConnectErr();
            }

            return retcon.bConnected?0:1;


    }

    /**
     * 释放、关闭设备连接
     */
    public void release(){
        Controler.disconnectPos();

    }


}
