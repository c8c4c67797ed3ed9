/*
 * send uses Transport's shared timeout and sendWithTimeout the given milliseconds. Neither passes
 * a step listener, so step reports during the wait go nowhere.
 */
package com.dorvafen.protocol;

import com.dorvafen.j.Transport;

/**
 * Sends a request through com.dorvafen.j.Transport and wraps its reply.
 */
public class PacketTransport {
	public static ResponsePacket send(CommandPacket packet) {
		return new ResponsePacket(Transport.send(packet));
	}

	public static ResponsePacket sendWithTimeout(CommandPacket packet, int timeoutMs) {
		return new ResponsePacket(Transport.send(packet, timeoutMs, null));
	}
}
