/*
 * Constants for the parameter fields, read and written through DeviceParamterHelper, for example
 * DeviceParamFlowNo for the six-digit flow number. Because the order follows the layout, inserting
 * or moving a constant shifts every field after it wherever the ordinal is used.
 */
package com.mf.yeepay.mpos.support;

/**
 * Fields of the device parameter block, in the order of its layout.
 */
public enum DeviceParamter {
	DeviceParamTrmnlNo,
	DeviceParamMerchNo,
	DeviceParamBatchNo,
	DeviceParamFlowNo,
	DeviceParamSignFlag,
	DeviceParamSettleFlag,
	DeviceParamParamterVersion,
	DeviceParamParamterTaskId,
	DeviceParamSoftVersion,
	DeviceParamSoftTaskId,
	DeviceParamMerchNm,
	DeviceParamDebitTotalAmount,
	DeviceParamDebitTotalCount,
	DeviceParamCreditTotalAmount,
	DeviceParamCreditTotalCount,
	DeviceParamSignedDate,
	DeviceParamLastOrderPrintStatus,
	DeviceParamMerchCode,
	DeviceParamPosYear,
	DeviceParamUpadteUrl,
	DeviceParamPosDate,
	DeviceParamUnconfirmRecord,
	DeviceParamTmsFlag,
	DeviceParamPosSN
}
