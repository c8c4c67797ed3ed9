/*
 * Only renames Request's writers. putString and putText both take a String, but putString writes a
 * 2-byte length before the text and putText does not, so swapping them changes the bytes the
 * reader parses.
 */
package com.dorvafen.command;

import com.dorvafen.j.Request;

/**
 * A request under the names yj uses: putString writes text behind its length, putText the text
 * as it is, putBytes the bytes as they are.
 */
public class CommandPacket extends Request {
	public CommandPacket(int code) {
		super(code);
	}

	public void putString(String value) {
		putVar(value);
	}

	public void putText(String value) {
		put(value);
	}

	public void putBytes(byte[] value) {
		put(value);
	}
}
