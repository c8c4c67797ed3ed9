package com.dorvafen.command;

import com.dorvafen.j.e;

import java.util.Arrays;

/**
 * A request whose whole data is given at once (ktc's function calls).
 */
public class CommandRequest extends e {
	public CommandRequest(int code) {
		super(code);
	}

	public void setData(byte[] data, int len) {
		a(Arrays.copyOf(data, len));
	}
}
