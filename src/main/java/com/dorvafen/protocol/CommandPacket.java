package com.dorvafen.protocol;

import com.dorvafen.j.e;

/**
 * A request under the names zfzf uses: bytes and a byte as they are, text behind its length.
 */
public class CommandPacket extends e {
	public CommandPacket(int code) {
		super(code);
	}

	public void appendData(byte[] value) {
		a(value);
	}

	public void appendByte(byte value) {
		a(value);
	}

	public void appendString(String value) {
		b(value);
	}
}
