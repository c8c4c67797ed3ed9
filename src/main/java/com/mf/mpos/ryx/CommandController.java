/*
 * Base for command controllers. It keeps the communication listener and two cached results, KSN
 * and device info, which start null until a subclass fills them. The Context argument is accepted
 * but not stored.
 */
package com.mf.mpos.ryx;

import android.content.Context;

import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;

/**
 * 命令执行控制基类
 */
public class CommandController {

    protected CommunicationListener listener;
    protected GetCSwiperKsnResult ksnret = null;
    protected ReadPosInfoResult posinforet = null;

    public CommandController(Context ctx, CommunicationListener listener) {
        this.listener = listener;
    }
}
