/*
 * This cardType numbering differs from CardInfo's, where 0 means magnetic rather than IC.
 */
package com.dorvafen.device;

/**
 * Result of DorvafenSdk.startWaitingCard: the card type (1 magnetic, 0 IC, -2 contactless) or an
 * error code.
 */
public interface WaitingCardListener {
    void onSuccess(int cardType);
    void onError(int code, String message);
}
