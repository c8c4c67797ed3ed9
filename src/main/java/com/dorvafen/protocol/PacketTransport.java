package com.dorvafen.protocol;

import com.dorvafen.j.b;

/**
 * Sends a request through com.dorvafen.j.b and wraps its reply.
 */
public class PacketTransport {
	public static ResponsePacket send(CommandPacket packet) {
		return new ResponsePacket(b.a(packet));
	}

	public static ResponsePacket sendWithTimeout(CommandPacket packet, int timeoutMs) {
		return new ResponsePacket(b.a(packet, timeoutMs, null));
	}
}
