/*
 * Runs one synchronous request-and-reply exchange at a time over the static CommChannel. send
 * frames the Request, drains the late reply of any abandoned request, clears the channel and
 * writes the frame. It then calls receive, which polls until a matching reply, a cancel, a
 * disconnect or the deadline. channel and timeout are shared static state that callers set before
 * sending, and pending carries state from one send to the next.
 */
package com.dorvafen.j;

import android.content.Context;

import com.mf.mpos.message.comm.CommChannel;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.util.Misc;

import java.io.ByteArrayOutputStream;

/**
 * Sends one request over the open channel and waits for its reply.
 *
 * Frame, both ways: command code (2 bytes, big-endian), length of the body (2 bytes, big-endian),
 * the body, and a check byte, the XOR of every byte before it. A request's body is its data. A
 * reply carries the request's code and its body is a 2-byte status (CommEnum.RESULT_*, 0x3030 =
 * OK) then the data. A reply with status RESULT_STATUS reports a step of a command still running
 * (its first data byte) and the wait goes on. No command code starts with a zero byte, so zeros
 * between frames (padding of fixed-size reports) are skipped.
 */
public class Transport {
	private static final String TAG = "Transport";
	public static Context context;
	/**
	 * send copies this into a local once, so the whole exchange uses one channel; null counts as
	 * disconnected.
	 */
	public static CommChannel channel;
	/** How long a reply may take, in milliseconds, unless the call gives its own. */
	public static int timeout = 10000;
	/**
	 * Code of the last request whose exchange ended (CANCEL or TIMEOUT) before its reply came, or
	 * 0. Its reply, when it comes, is dropped before the next request is sent.
	 */
	public static int pending;

	/**
	 * Uses the shared timeout and no step listener.
	 */
	public static Response send(Request req) {
		return send(req, timeout, null);
	}

	/**
	 * Synchronized on the class, so exchanges never interleave; a second caller blocks until the
	 * first one ends.
	 */
	public static synchronized Response send(Request req, int timeoutMs, ReadCardParam.onStepListener step) {
		// Clears the cancel flag first, so a cancel raised before this call does not abort this
		// exchange; only one raised after this point does.
		Controler.cancelled = false;
		CommChannel channel = Transport.channel;
		// Returns without writing and leaves pending as it was, so a late reply is still drained
		// on the next send.
		if (channel == null || !channel.isConnected())
			return new Response(req.code, COMMRET.CONNDISCONNECT, null);
		byte[] body = req.toBytes();
		// Four header bytes plus the check byte, e.g. a 3-byte body gives an 8-byte frame.
		byte[] frame = new byte[body.length + 5];
		frame[0] = (byte) (req.code >> 8);
		frame[1] = (byte) req.code;
		frame[2] = (byte) (body.length >> 8);
		frame[3] = (byte) body.length;
		System.arraycopy(body, 0, frame, 4, body.length);
		// The check covers code, length and body, so it is computed last, over the frame.length -
		// 1 bytes before it.
		frame[frame.length - 1] = check(frame, frame.length - 1);
		// receive returns on a matching code, so a late reply to an earlier request with this same
		// code could otherwise be taken as this request's answer; the drained result is discarded.
		if (pending != 0)
			receive(channel, pending, timeout, null);
		// Cleared even when the drain timed out, so each abandoned request is waited for at most
		// once.
		pending = 0;
		channel.clear();
		if (Controler.log)
			Misc.traceHex(TAG, "send", frame);
		// A short write counts as a disconnect.
		if (channel.write(frame, 0, frame.length) != frame.length)
			return new Response(req.code, COMMRET.CONNDISCONNECT, null);
		Response reply = receive(channel, req.code, timeoutMs, step);
		// Only cancel and timeout mark the code as pending, since then the reader may still
		// answer; a disconnect or a bad frame does not.
		if (reply.ret == COMMRET.CANCEL || reply.ret == COMMRET.TIMEOUT)
			pending = req.code;
		return reply;
	}

	/** Waits for the reply to the request of this code, reporting its steps. */
	private static Response receive(CommChannel channel, int reqCode, int timeoutMs, ReadCardParam.onStepListener step) {
		ByteArrayOutputStream recv = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// One deadline covers the whole wait and step reports do not extend it, so a multi-step
		// command needs a timeoutMs that covers all of its steps.
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each pass parses the buffer from its start, so a frame is handled once it has fully
			// arrived, however the reads split it.
			byte[] in = recv.toByteArray();
			int pad = 0;
			// Only zeros at the very start are dropped; zeros inside a frame stay, because the
			// length field bounds the frame.
			while (pad < in.length && in[pad] == 0)
				pad++;
			if (pad > 0) {
				// zeros filling out the link's fixed-size reports, between frames
				recv.reset();
				recv.write(in, pad, in.length - pad);
				in = recv.toByteArray();
			}
			// The 4-byte header is needed to know the body length; -1 means wait for more bytes.
			int len = in.length < 4 ? -1 : ((in[2] & 0xFF) << 8) | (in[3] & 0xFF);
			// A full frame is the 4-byte header, the body of len bytes and the check byte, e.g.
			// len 3 needs 8 bytes.
			if (len >= 0 && in.length >= len + 5) {
				if (Controler.log)
					Misc.traceHex(TAG, "recv", in, len + 5);
				int code = ((in[0] & 0xFF) << 8) | (in[1] & 0xFF);
				// A bad check ends the wait at once, even when that frame belonged to another
				// request.
				if (check(in, len + 4) != in[len + 4])
					return new Response(code, COMMRET.PARSEDATAERR, null);
				// A body shorter than the 2-byte status is rejected.
				if (len < 2)
					return new Response(code, COMMRET.DATALENERR, null);
				int status = ((in[4] & 0xFF) << 8) | (in[5] & 0xFF);
				byte[] data = new byte[len - 2];
				System.arraycopy(in, 6, data, 0, data.length);
				// Keeps any bytes after this frame for the next pass, so two frames that arrive in
				// one read are both handled.
				recv.reset();
				recv.write(in, len + 5, in.length - len - 5);
				// A step report is handled whatever its code and never ends the wait; one with no
				// data is skipped.
				if (status == CommEnum.RESULT_STATUS) {
					if (step != null && data.length > 0)
						step.onStep(data[0]);
				} else if (code == reqCode) {
					// Maps the status to a COMMRET by its offset from RESULT_OK, so the enum's
					// order must follow the status numbering; a status outside that range becomes
					// OTHERERR.
					COMMRET ret = status >= CommEnum.RESULT_OK && status < CommEnum.RESULT_STATUS
							? COMMRET.values()[status - CommEnum.RESULT_OK] : COMMRET.OTHERERR;
					return new Response(code, ret, data);
				}
				// Loops back without reading, so any frame still buffered is parsed first.
				continue;
			}
			// Checked only when no complete frame is buffered, so a reply that has already arrived
			// wins over a cancel or a passed deadline.
			if (Controler.cancelled)
				return new Response(reqCode, COMMRET.CANCEL, null);
			if (!channel.isConnected())
				return new Response(reqCode, COMMRET.CONNDISCONNECT, null);
			if (System.currentTimeMillis() > deadline)
				return new Response(reqCode, COMMRET.TIMEOUT, null);
			// Reads at most 1024 bytes per pass; the rest is taken on later passes.
			int n = channel.available();
			if (n > 0)
				n = channel.read(buf, 0, Math.min(n, buf.length));
			// When nothing arrived, sleeps 5 ms before polling again.
			if (n > 0)
				recv.write(buf, 0, n);
			else
				Misc.Sleep(5);
		}
	}

	/**
	 * XOR of the first len bytes, e.g. 01 02 04 gives 07.
	 */
	static byte check(byte[] frame, int len) {
		byte x = 0;
		for (int k = 0; k < len; k++)
			x ^= frame[k];
		return x;
	}
}
