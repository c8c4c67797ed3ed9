/*
 * One callback that receives each message as text.
 */
package com.mf.mpos.pub.swiper;

/**
 * Shows BaseSwiper's messages in place of the default toast.
 */
public interface ISwiperMsg {

    void onShowMsg(String msg);
}
