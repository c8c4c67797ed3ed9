package com.dorvafen.command;

import com.dorvafen.j.d;
import com.mf.mpos.pub.CommEnum;

/**
 * A reply under the names yj uses, read field by field as com.dorvafen.j.d reads it.
 */
public class ResponsePacket {
	private final d reply;

	ResponsePacket(d reply) {
		this.reply = reply;
	}

	public CommEnum.COMMRET getCommResult() {
		return reply.c();
	}

	public int nextInt() {
		return reply.e() & 0xFF;
	}

	public String nextString(int n) {
		return reply.b(n);
	}

	public byte[] nextVarBytes() {
		return reply.f();
	}

	public byte[] nextBytes(int n) {
		return reply.a(n);
	}

	public String nextPan(boolean bcd) {
		return reply.a(bcd);
	}
}
