/*
 * Delivers an MPosInfo on success, or an error code and message.
 */
package com.dorvafen.callback;

import com.dorvafen.bean.MPosInfo;

public interface MPosInfoCallback {
    void onSuccess(MPosInfo info);

    void onError(int code, String msg);
}
