/*
 * Reads the reply in the constructor: its result and one length-prefixed block. The block is empty
 * when the reply carried no data or failed, since Response yields zeros past its end and a zero
 * length yields no bytes.
 */
package com.dorvafen.command;

import com.dorvafen.j.Response;
import com.mf.mpos.pub.CommEnum;

/**
 * The reply to a CommandRequest: its link result and its data (sent behind its length).
 */
public class CommandResponse {
	private final CommEnum.COMMRET result;
	private final byte[] data;

	CommandResponse(Response reply) {
		result = reply.result();
		data = reply.nextVarBytes();
	}

	public CommEnum.COMMRET getCommResult() {
		return result;
	}

	public byte[] getData() {
		return data;
	}
}
