/*
 * Only renames Request's writers: appendData and appendByte write as they are, and appendString
 * writes a 2-byte length first. appendData with null writes nothing, while appendString with null
 * writes a zero length.
 */
package com.dorvafen.protocol;

import com.dorvafen.j.Request;

/**
 * A request under the names zfzf uses: bytes and a byte as they are, text behind its length.
 */
public class CommandPacket extends Request {
	public CommandPacket(int code) {
		super(code);
	}

	public void appendData(byte[] value) {
		put(value);
	}

	public void appendByte(byte value) {
		put(value);
	}

	public void appendString(String value) {
		putVar(value);
	}
}
