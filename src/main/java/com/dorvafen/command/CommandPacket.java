package com.dorvafen.command;

import com.dorvafen.j.e;

/**
 * A request under the names yj uses: putString writes text behind its length, putText the text
 * as it is, putBytes the bytes as they are.
 */
public class CommandPacket extends e {
	public CommandPacket(int code) {
		super(code);
	}

	public void putString(String value) {
		b(value);
	}

	public void putText(String value) {
		a(value);
	}

	public void putBytes(byte[] value) {
		a(value);
	}
}
