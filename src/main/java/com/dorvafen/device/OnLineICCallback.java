package com.dorvafen.device;

/**
 * Result of DorvafenSdk.onLineICProcess: either a result object or an error code.
 */
public interface OnLineICCallback {
    /**
     * 联机处理相关回调
     * @param onLineICResult 联机处理结果
     */
     void onSuccess(OnLineICResult onLineICResult);


    /**
     *错误回调
     * @param code 错误码
     * @param msg 错误信息
     */
    void onError(int code, String msg);
}
