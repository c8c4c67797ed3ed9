/*
 * Offers two static entry points. execute(CommandPacket) uses Transport's shared timeout and
 * returns a reader to be read field by field. execute(CommandRequest, timeoutMs) uses the given
 * timeout and returns one length-prefixed data block.
 */
package com.dorvafen.command;

import com.dorvafen.j.Transport;

/**
 * Sends a request through com.dorvafen.j.Transport and wraps its reply.
 */
public class CommandExecutor {
	public static ResponsePacket execute(CommandPacket packet) {
		return new ResponsePacket(Transport.send(packet));
	}

	public static CommandResponse execute(CommandRequest request, int timeoutMs) {
		return new CommandResponse(Transport.send(request, timeoutMs, null));
	}
}
