/*
 * Delivers either a bean.CardInfo on success or an error code and message.
 */
package com.dorvafen.callback;

import com.dorvafen.bean.CardInfo;

public interface CardInfoCallback {
    void onSuccess(CardInfo cardInfo);

    void onError(int code, String msg);
}
