/*
 * Adds no fields; a distinct type name for ICPublicKeyResult.
 */
package com.mf.mpos.pub.result;

public class ICPublicKeyManageResult extends ICPublicKeyResult {
}
