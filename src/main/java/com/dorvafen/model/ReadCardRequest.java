/*
 * Plain holder passed to PosApi.readCard. amount is a string of cents, e.g. 12.50 is written
 * "1250", and nothing here checks that it is numeric. transactionType starts at 0, a sale, and
 * allowFallback starts false.
 */
package com.dorvafen.model;

/**
 * transactionType: 0 sale, 1 card number (read as a balance query). timeout in seconds, amount in cents.
 */
public class ReadCardRequest {
    private int transactionType;
    private int timeout;
    private String amount;
    private boolean allowFallback;

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public boolean getAllowFallback() {
        return allowFallback;
    }

    public void setAllowFallback(boolean allowFallback) {
        this.allowFallback = allowFallback;
    }
}
