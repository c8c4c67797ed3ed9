/*
 * Plain public fields with no accessors. An unset readMode is 0, which is not among the listed
 * modes, and timeout is a long.
 */
package com.dorvafen.device;

/**
 * Arguments for DorvafenSdk.startWaitingCard. readMode 1 combined, 2 contactless, 3 magnetic, IC
 * and contactless; amount in cents as a decimal string; timeout in seconds.
 */
public class WaitingCardCallback {
    public int readMode;
    public String amount;
    public long timeout;
}
