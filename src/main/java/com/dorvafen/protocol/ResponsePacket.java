package com.dorvafen.protocol;

import com.dorvafen.j.d;
import com.mf.mpos.pub.CommEnum;

/**
 * A reply under the names zfzf uses, read as com.dorvafen.j.d reads it.
 */
public class ResponsePacket {
	private final d reply;

	ResponsePacket(d reply) {
		this.reply = reply;
	}

	public CommEnum.COMMRET getCommResult() {
		return reply.c();
	}

	public byte readByte() {
		return reply.e();
	}

	public byte[] readBytes(int n) {
		return reply.a(n);
	}
}
