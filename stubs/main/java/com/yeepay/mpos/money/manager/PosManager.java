/*
 * Small replacement of the partner SDK's PosManager interface (not on Maven Central); it declares
 * only the method that com.mf.mpos.ybzf.YeepayPosManager overrides.
 */
package com.yeepay.mpos.money.manager;

public interface PosManager {

    void setDQSwiperControllerListener(PosManagerListener listener);
}
