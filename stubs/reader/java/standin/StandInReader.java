/*
 * A single shared reader, set back by reset, runs one daemon thread per attached link. Each pass
 * drops leading zero padding and waits for a whole frame: a 2-byte code, a 2-byte body length, the
 * body and an XOR check byte, so a body of 3 needs 8 bytes. A bad check byte is answered with
 * RESULT_CHECKLRC. Otherwise the code goes to the built-in device commands, then to each Part in
 * turn until one does not give RESULT_CMD_NOT_SUPPORT. The reply frame carries the status, may be
 * delayed or spoiled, and is written back.
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.mf.mpos.pub.CommEnum;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the card reader (a device, not rebuilt): it reads the SDK's request frames (the
 * format is written at the top of com.dorvafen.j.Transport) and answers each from its own state, which
 * tests and the example set through its public fields. Unknown commands get CMDNOTSUPPORT.
 */
public class StandInReader {
	private static final StandInReader reader = new StandInReader();

	public static StandInReader get() {
		return reader;
	}

	// Device information
	public String serial;
	public String ksn;
	public String psam;
	public String posVer;
	public String dataVer;
	public String model;
	public byte btype;
	/** yyyyMMddHHmmss, or null for the clock's own time. */
	public String dateTime;

	// How the link behaves
	/** Milliseconds the next reply waits before it is sent. */
	public volatile int replyDelay;
	/** Spoils the check byte of the next reply. */
	public volatile boolean corruptNext;
	/** Spoils the check byte of the reply to the next request with this code (0: none). */
	public volatile int corruptCode;
	/**
	 * The BLE link's serial service FFF0: the characteristic the reader sends on, and how
	 * (BluetoothGattCharacteristic.PROPERTY_NOTIFY or PROPERTY_INDICATE), and the one it is written on.
	 */
	public String bleTx, bleRx;
	public int bleTxProperty;
	/** Codes of the requests received, in order. */
	public final java.util.List<Integer> received = new java.util.concurrent.CopyOnWriteArrayList<>();

	public final ReaderCards cards = new ReaderCards(this);
	public final ReaderKeys keys = new ReaderKeys(this);
	public final ReaderKtc ktc = new ReaderKtc(this);
	public final ReaderSwipe swipe = new ReaderSwipe(this);
	public final ReaderZfzf zfzf = new ReaderZfzf(this);
	public final ReaderYeepay yeepay = new ReaderYeepay(this);
	private final Part[] parts = { cards, keys, ktc, swipe, zfzf, yeepay };
	private volatile Runnable unplug;
	private volatile Thread loop;

	private StandInReader() {
		reset();
	}

	/** Back to a new reader's state, the link dropped. */
	public void reset() {
		unplug();
		serial = "MF60A0000001";
		ksn = "FFFF9876543210E00000";
		psam = "PSAM0001";
		posVer = "M60M-1.0.0";
		dataVer = "20260101";
		model = "MP60";
		btype = 1;
		dateTime = null;
		replyDelay = 0;
		corruptNext = false;
		corruptCode = 0;
		bleTx = "FFF1";
		bleRx = "FFF2";
		bleTxProperty = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		received.clear();
		for (Part part : parts)
			part.reset();
	}

	/** Drops the link from the reader's side, as a reader switched off. */
	public void unplug() {
		Runnable u = unplug;
		unplug = null;
		loop = null;
		if (u != null)
			u.run();
	}

	public String now() {
		return dateTime != null ? dateTime : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	void attach(InputStream in, OutputStream out, Runnable close) {
		unplug = close;
		Thread t = new Thread(() -> serve(in, out), "stand-in-reader");
		loop = t;
		t.setDaemon(true);
		t.start();
	}

	private void serve(InputStream in, OutputStream out) {
		ByteArrayOutputStream recv = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		try {
			while (loop == Thread.currentThread()) {
				// every whole frame received is answered, before more bytes are waited for
				int n = in.available();
				if (n > 0)
					recv.write(buf, 0, in.read(buf, 0, Math.min(n, buf.length)));
				byte[] f = recv.toByteArray();
				int pad = 0;
				while (pad < f.length && f[pad] == 0)
					pad++;
				if (pad > 0) {
					// zeros filling out a link's fixed-size reports (USB HID), between frames
					f = java.util.Arrays.copyOfRange(f, pad, f.length);
					recv.reset();
					recv.write(f, 0, f.length);
				}
				int len = f.length < 4 ? -1 : ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
				if (len < 0 || f.length < len + 5) {
					Thread.sleep(2);
					continue;
				}
				recv.reset();
				recv.write(f, len + 5, f.length - len - 5);
				int code = ((f[0] & 0xFF) << 8) | (f[1] & 0xFF);
				Reply reply = new Reply(code, out);
				byte x = 0;
				for (int i = 0; i < len + 4; i++)
					x ^= f[i];
				byte[] body = new byte[len];
				System.arraycopy(f, 4, body, 0, len);
				received.add(code);
				if (code == corruptCode) {
					corruptCode = 0;
					corruptNext = true;
				}
				int status = x != f[len + 4] ? CommEnum.RESULT_CHECKLRC : handle(code, new Req(body), reply);
				if (replyDelay > 0) {
					Thread.sleep(replyDelay);
					replyDelay = 0;
				}
				reply.send(status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	int handle(int code, Req in, Reply out) throws Exception {
		switch (code) {
		case 0x0101:
			out.var(serial).b(keys.status().toByte()).b(btype).var(posVer).var(dataVer).var(model);
			return CommEnum.RESULT_OK;
		case 0x0102:
			out.var(ksn).var(psam);
			return CommEnum.RESULT_OK;
		case 0x0103:
			out.raw(now());
			return CommEnum.RESULT_OK;
		case 0x0104:
			cards.endSession();
			return CommEnum.RESULT_OK;
		}
		for (Part part : parts) {
			int status = part.handle(code, in, out);
			if (status != CommEnum.RESULT_CMD_NOT_SUPPORT)
				return status;
		}
		return CommEnum.RESULT_CMD_NOT_SUPPORT;
	}

	/** The commands of one area of the reader; handle gives RESULT_CMD_NOT_SUPPORT for the others. */
	abstract static class Part {
		abstract void reset();

		abstract int handle(int code, Req in, Reply out) throws Exception;
	}

	/** A request's data, read as com.dorvafen.j.Request wrote it. */
	public static class Req {
		final byte[] data;
		int pos;

		Req(byte[] data) {
			this.data = data;
		}

		public int b() {
			return pos < data.length ? data[pos++] & 0xFF : 0;
		}

		public int s() {
			return (b() << 8) | b();
		}

		public int i() {
			return (s() << 16) | s();
		}

		public byte[] bytes(int n) {
			byte[] out = new byte[Math.max(0, Math.min(n, data.length - pos))];
			System.arraycopy(data, pos, out, 0, out.length);
			pos += out.length;
			return out;
		}

		/** Bytes behind a 2-byte length (Request.putVar). */
		public byte[] var() {
			return bytes(s());
		}

		/** Text in the SDK's charset (GBK). */
		public String text() {
			return new String(var(), java.nio.charset.Charset.forName("GBK"));
		}

		public byte[] rest() {
			return bytes(data.length - pos);
		}

		public int left() {
			return data.length - pos;
		}
	}

	/** A reply's data, written as com.dorvafen.j.Response reads it. */
	public class Reply {
		final int code;
		final OutputStream out;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		Reply(int code, OutputStream out) {
			this.code = code;
			this.out = out;
		}

		public Reply b(int v) {
			data.write(v);
			return this;
		}

		public Reply raw(byte[] v) {
			data.write(v, 0, v.length);
			return this;
		}

		public Reply raw(String v) {
			return raw(v.getBytes(StandardCharsets.ISO_8859_1));
		}

		public Reply var(byte[] v) {
			if (v == null)
				v = new byte[0];
			b(v.length >> 8).b(v.length);
			return raw(v);
		}

		public Reply var(String v) {
			return var(v == null ? null : v.getBytes(StandardCharsets.ISO_8859_1));
		}

		/** Reports a step of the command while it runs. */
		public void step(int n) throws Exception {
			frame(CommEnum.RESULT_STATUS, new byte[] { (byte) n });
		}

		void send(int status) throws Exception {
			frame(status, data.toByteArray());
		}

		private void frame(int status, byte[] body) throws Exception {
			byte[] f = new byte[body.length + 7];
			f[0] = (byte) (code >> 8);
			f[1] = (byte) code;
			f[2] = (byte) ((body.length + 2) >> 8);
			f[3] = (byte) (body.length + 2);
			f[4] = (byte) (status >> 8);
			f[5] = (byte) status;
			System.arraycopy(body, 0, f, 6, body.length);
			for (int i = 0; i < f.length - 1; i++)
				f[f.length - 1] ^= f[i];
			if (corruptNext && status != CommEnum.RESULT_STATUS) {
				corruptNext = false;
				f[f.length - 1] ^= 0x5A;
			}
			out.write(f);
			out.flush();
		}
	}
}
