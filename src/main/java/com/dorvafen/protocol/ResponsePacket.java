/*
 * Wraps one Response and shares its read cursor, so readByte and readBytes take fields in order.
 * readByte returns a signed byte, e.g. 0xFE reads as -2, unlike command.ResponsePacket.nextInt.
 */
package com.dorvafen.protocol;

import com.dorvafen.j.Response;
import com.mf.mpos.pub.CommEnum;

/**
 * A reply under the names zfzf uses, read as com.dorvafen.j.Response reads it.
 */
public class ResponsePacket {
	private final Response reply;

	ResponsePacket(Response reply) {
		this.reply = reply;
	}

	public CommEnum.COMMRET getCommResult() {
		return reply.result();
	}

	public byte readByte() {
		return reply.nextByte();
	}

	public byte[] readBytes(int n) {
		return reply.nextBytes(n);
	}
}
