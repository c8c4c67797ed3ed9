/*
 * setData appends a copy of the first len bytes. A len larger than data pads with zeros, as
 * Arrays.copyOf does, and each call appends again.
 */
package com.dorvafen.command;

import com.dorvafen.j.Request;

import java.util.Arrays;

/**
 * A request whose whole data is given at once (ktc's function calls).
 */
public class CommandRequest extends Request {
	public CommandRequest(int code) {
		super(code);
	}

	public void setData(byte[] data, int len) {
		put(Arrays.copyOf(data, len));
	}
}
