package com.dorvafen.command;

import com.dorvafen.j.d;
import com.mf.mpos.pub.CommEnum;

/**
 * The reply to a CommandRequest: its link result and its data (sent behind its length).
 */
public class CommandResponse {
	private final CommEnum.COMMRET result;
	private final byte[] data;

	CommandResponse(d reply) {
		result = reply.c();
		data = reply.f();
	}

	public CommEnum.COMMRET getCommResult() {
		return result;
	}

	public byte[] getData() {
		return data;
	}
}
