/*
 * UpdatePos calls totalsize once, then read for each piece, and UpdateProcess after each piece is
 * sent.
 */
package com.mf.mpos.pub;

import java.io.IOException;

/**
 * Source of a firmware image for Controler.UpdatePos, with progress reports.
 */
public interface IUpdatePosProc {

	void UpdateProcess(int totalsize, int progress);

	int totalsize() throws IOException;

	int read(byte[] buffer, int offset, int maxCount) throws IOException;
}
