/*
 * Keeps one Response and advances its read position on every next call, so fields must be read in
 * the order the reader wrote them. nextInt reads one byte as 0 to 255, e.g. byte 0xFE gives 254
 * rather than -2.
 */
package com.dorvafen.command;

import com.dorvafen.j.Response;
import com.mf.mpos.pub.CommEnum;

/**
 * A reply under the names yj uses, read field by field as com.dorvafen.j.Response reads it.
 */
public class ResponsePacket {
	private final Response reply;

	ResponsePacket(Response reply) {
		this.reply = reply;
	}

	public CommEnum.COMMRET getCommResult() {
		return reply.result();
	}

	public int nextInt() {
		return reply.nextByte() & 0xFF;
	}

	public String nextString(int n) {
		return reply.nextString(n);
	}

	public byte[] nextVarBytes() {
		return reply.nextVarBytes();
	}

	public byte[] nextBytes(int n) {
		return reply.nextBytes(n);
	}

	public String nextPan(boolean bcd) {
		return reply.nextPan(bcd);
	}
}
