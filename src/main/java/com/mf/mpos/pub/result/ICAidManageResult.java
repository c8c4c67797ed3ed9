/*
 * Adds no fields; a distinct type name for ICAidResult.
 */
package com.mf.mpos.pub.result;

public class ICAidManageResult extends ICAidResult {
}
