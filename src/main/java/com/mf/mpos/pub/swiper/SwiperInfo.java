/*
 * Holds the outcome of one StartCSwiper run: the result code, flags for the card path taken, and
 * the card and EMV data that were read. Fields are public and are filled only where that path
 * reaches, so unread strings stay null and unread lengths stay 0.
 */
package com.mf.mpos.pub.swiper;

import com.mf.mpos.util.Misc;

public class SwiperInfo {
    /** 刷卡结果 */
    public Error result;
    /** IC卡标志位 */
    public boolean isIcCard;
    /** 磁卡标志位 */
    public boolean isMag;
    /** RF标志位 */
    public boolean isRfid;
    /** 降级标志位*/
    public boolean isFallBack; 
    /** 是否强制刷IC卡标志位 */
    public boolean isForceic;
    /** 主帐号 */
    public String sPan;
    /** 有效期 */
    public String sExpData;
    /** 服务码 */
    public String serviceCode;
    /** 2磁道长度 */
    public int track2Len;
    /** 2磁道 */
    public String sTrack2;
    /** 3磁道长度 */
    public int track3Len;
    /** 3磁道 */
    public String sTrack3;
    /** 随机数信息 */
    public byte[] randomdata;
    /** 卡序列号 */
    public String pansn;
    /** EMV TLV 数据 */
    public byte[] tlvData;
    /** EMV TLV 数据长度 */
    public int nDatalen;
    /** mac计算 远程mac计算 */
    public byte[] mac;

    /** 输出字符串包括刷卡信息 **/
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        // toDisplayName is called on result directly, so result must be set before toString runs;
        // StartCSwiper sets it on every path.
        res.append("Result:" + result.toDisplayName() + "\n");
        res.append("Whether magnetic stripe card:" + (isMag ? "Yes" : "No") + "\n");
        res.append("Whether to force ic card:" + (isForceic ? "Yes" : "No") + "\n");
        res.append("Whether IC card:" + (isIcCard ? "Yes" : "No") + "\n");
        res.append("Whether RF:" + (isRfid ? "Yes" : "No") + "\n");
        res.append("Whether FallBack:" + (isFallBack ? "Yes" : "No") + "\n");
        res.append("main account:" + sPan + "\n");
        res.append("Card validity:" + sExpData + "\n");
        res.append("Service code:" + serviceCode + "\n");
        res.append("Track 2 length:" + track2Len + "\n");
        res.append("Track 2 message:" + sTrack2 + "\n");
        res.append("Track 3 length:" + track3Len + "\n");
        res.append("Track 3 message:" + sTrack3 + "\n");
        // Byte fields are printed through Misc.hex2asc, and nDatalen is passed as the length for
        // tlvData.
        res.append("Random data:" + Misc.hex2asc(randomdata) + "\n");
        res.append("Card sn:" + pansn + "\n");
        res.append("IC Card Data:" + Misc.hex2asc(tlvData, nDatalen,0) + "\n");
        return res.toString();
    }
}
