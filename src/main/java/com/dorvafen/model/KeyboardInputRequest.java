/*
 * Plain holder passed to PosApi.getInputInfoFromKB. inputType and timeout start at 0, so a request
 * whose type is never set asks for an amount, and pinInputOption is free text that nothing here
 * checks.
 */
package com.dorvafen.model;

/**
 * inputType: 0 amount, 1 PIN. timeout in seconds.
 */
public class KeyboardInputRequest {
    private int inputType;
    private int timeout;
    private String pinInputOption;

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPinInputOption() {
        return pinInputOption;
    }

    public void setPinInputOption(String pinInputOption) {
        this.pinInputOption = pinInputOption;
    }
}
