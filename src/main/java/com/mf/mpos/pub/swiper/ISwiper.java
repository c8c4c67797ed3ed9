package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.CommEnum;

/**
 * Card-reading entry point. In BaseSwiper, after an IC or contactless read, EmvDealOnlineRsp
 * processes the host reply and ends the EMV session.
 */
public interface ISwiper {

    /**
     * 启动刷卡
     *
     * @param amount     金额
     * @param type       交易类型
     * @param timeoutsec 超时时间
     * @param trackencry 是否需要加密磁道
     * @return
     */
    SwiperInfo StartCSwiper(long amount, CommEnum.TRANSTYPE type, int timeoutsec, boolean trackencry);


    /**
     * IC卡 联机结果处理
     *
     * @param result 联机结果
     * @param tlvRsp
     * @return 处理结果
     */
    boolean EmvDealOnlineRsp(boolean result, byte[] tlvRsp);

    /**
     * 启动刷卡
     *
     * @param parm 启动参数
     * @return
     */
    SwiperInfo StartCSwiper(StartCSwiperParam parm);

}
