/*
 * Holds the outcome of a firmware update step and turns it into a completion flag and a display
 * message.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class UpdatePosResult extends CommResult {
	public CommEnum.UPDATERESCODE rescode;
	public CommEnum.UPDATESTATUS resstatus;
	public byte[] info;
	public boolean bUpdateSucc;//校验结果，如果校验失败，即使升级完成，也不能算做升级成功

	public boolean isComplete(){
		if(super.commResult != CommEnum.COMMRET.NOERROR){
			return false;
		}
		// Completion needs a NOERROR link, SUCC, END and a passed check; SUCC and END with a
		// failed check still returns false, and getErrorMsg then gives "Check error".
		if(rescode == CommEnum.UPDATERESCODE.SUCC && resstatus == CommEnum.UPDATESTATUS.END && bUpdateSucc){
			return true;
		}
		return false;
	}
	public String getErrorMsg(){
		if(super.commResult != CommEnum.COMMRET.NOERROR){
			return "Communication failed:" + commResult.toDisplayName();
		}
		if(rescode != CommEnum.UPDATERESCODE.SUCC || resstatus != CommEnum.UPDATESTATUS.END){
			return rescode.toDisplayName() + " " + resstatus.toDisplayName();
		}
		if(bUpdateSucc){
			return "Update successed";
		}
		return "Check error";
	}
}
