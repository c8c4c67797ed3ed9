/*
 * Callback interface through which CMFSwiperController reports device, card and error events. The
 * controller invokes only onDevicePlugged, onDeviceUnplugged, onGetKsnCompleted,
 * onWaitingForCardSwipe, onDetectIcc, onDecodingStart, onDecodeCompleted, onError, onICResponse,
 * onTradeCancel and onTimeout.
 */
package com.mf.mpos.jf;

public interface CMFSwiperStateChangedListener {

	void onAudioDetectStart();

	void onAudioDetected();

	void onConnectTimeout();

	void onDetectTrack();

	void onDetectIC();

	void onDecodeError(int err);

	void onSwipeCardTimeout();

	void onWaitingForDevice();

	void onDevicePlugged();

	void onDeviceUnplugged();

	void onDetectStart();

	void onDetected();

	void onNoDeviceDetected();

	void onDetecteError();

	void onGetKsnCompleted(String ksn);

	void onDetectIcc();

	void onWaitingForCardSwipe();

	void onCardSwipeDetected();

	void onDecodingStart();

	void onInterrupted();

	void onTimeout();

	void onTradeCancel();

	void onDecodeCompleted(String formatID, String ksn, String encTracks,
			int track1Length, int track2Length, int track3Length,
			String randomNumber, String maskedPAN, String expiryDate,
			String cardHolderName, String posID, String orderID, String pin,
			boolean isIcCard, String iccCardData, String cardSequenceNumber);

	/**
	 * The controller uses errorState 1 for communication failure, 2 for a failed magnetic read, 3
	 * for an EMV REJECT or FAIL, 4 for an unexpected open-card result and 5 for an unsuccessful
	 * online authorisation.
	 */
	void onError(int errorState, String errorMsg);

	void onICResponse(int result, byte[] scriptPreTransBuffer,
			byte[] scriptPostTransBuffer);

	void onBluetoothBounded();

	void onBluetoothBounding();

	void onDetectNoBlueTooth();
	
}
