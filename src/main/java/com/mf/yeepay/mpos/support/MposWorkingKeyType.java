/*
 * Order matters: MposDevicemf.loadWorkingKey sends ordinal + 1 as the key number, so PIN is 1, MAC
 * 2 and TRACK 3.
 */
package com.mf.yeepay.mpos.support;

/**
 * 工作密钥类型
 */
public enum MposWorkingKeyType {
	PIN,
	MAC,
	TRACK
}
