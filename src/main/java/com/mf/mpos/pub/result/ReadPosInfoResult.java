package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadPosInfoResult extends CommResult{
	public String sn;//get the manufacture code at 8 bits
	public CommEnum.POSSTATUS initStatus;//0 uninitialized 1 initialized
	public byte btype;//0M35 1M60 2M63 ...
	public String posVer;// version of the firmware at 10 bits
	public String dataVer;//version of the data at 8 bits
	/**
	 * Defaults remain "MP60" and no QPS support unless the reply sets them.
	 */
	public String model = "MP60";//MP30,MP35,MP60,MP63s
	public boolean isSupportQPS = false;
	public String customInfo;//客户自定义数据
}
