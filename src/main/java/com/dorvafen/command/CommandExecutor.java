package com.dorvafen.command;

import com.dorvafen.j.b;

/**
 * Sends a request through com.dorvafen.j.b and wraps its reply.
 */
public class CommandExecutor {
	public static ResponsePacket execute(CommandPacket packet) {
		return new ResponsePacket(b.a(packet));
	}

	public static CommandResponse execute(CommandRequest request, int timeoutMs) {
		return new CommandResponse(b.a(request, timeoutMs, null));
	}
}
