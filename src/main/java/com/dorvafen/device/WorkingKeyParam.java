/*
 * Public fields with no checks: keyData starts as null and keyType as 0, outside the listed types.
 */
package com.dorvafen.device;

/**
 * Arguments for DorvafenSdk.updateWorkingKey. keyType 1 PIN key, 2 MAC key, 3 track key.
 */
public class WorkingKeyParam {
    public int keyType;
    public byte[] keyData;
}
