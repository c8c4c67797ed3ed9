/*
 * Callbacks that report download progress against a total length, an error code, or completion.
 */
package com.mf.mpos.lefu;

public interface DownloadCallback {

	void onDownloadProgress(int progress, int totalLen);

	void onDownloadError(int err);

	void onDownloadComplete();

}
