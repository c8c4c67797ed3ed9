package standin;

import com.mf.mpos.pub.CommEnum;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in reader's keys, MAC, AID and CAPK lists, parameter block, screen and firmware, and the
 * commands that load and use them.
 */
public class ReaderKeys extends StandInReader.Part {
	final StandInReader reader;
	final SecureRandom random = new SecureRandom();

	/** The key-encrypting key that main keys come enciphered under (MAINKEYENCRYPT.KEK). */
	public byte[] kek;
	/** The last bitmap shown (one bit a pixel, rows of bitmapWidth pixels) and its width. */
	public byte[] bitmap;
	public int bitmapWidth;

	/** Main keys by key index; the working keys PIN, MAC, track, clear. */
	final byte[][] mainKeys = new byte[10][];
	final byte[][] workKeys = new byte[3][];
	final Map<String, byte[]> aids = new LinkedHashMap<>();
	final Map<String, byte[]> capks = new LinkedHashMap<>();
	/** The parameter block, with room past the 299 bytes yeepay's DeviceParamterHelper lays out. */
	final byte[] params = new byte[512];
	String transInfo;
	byte[] firmware;

	ReaderKeys(StandInReader reader) {
		this.reader = reader;
	}

	void reset() {
		kek = hex("0123456789ABCDEFFEDCBA9876543210");
		bitmap = null;
		bitmapWidth = 0;
		Arrays.fill(mainKeys, null);
		Arrays.fill(workKeys, null);
		aids.clear();
		capks.clear();
		Arrays.fill(params, (byte) 0);
		transInfo = null;
		firmware = null;
	}

	int handle(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		try {
			return answer(code, in, out);
		} catch (GeneralSecurityException | RuntimeException e) {
			return CommEnum.RESULT_PARAMS;
		}
	}

	private int answer(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		switch (code) {
		case 0x0301: {
			// encrypt, index, type (the key's length tells), key, second half, check value
			int how = in.b(), index = in.b();
			in.b();
			byte[] key = cat(in.var(), in.var()), cv = in.var();
			if (how != CommEnum.MAINKEYENCRYPT.PLAINTEXT.toByte())
				key = des3(Cipher.DECRYPT_MODE, how == CommEnum.MAINKEYENCRYPT.MAINKEY.toByte() ? mainKeys[index] : kek, key);
			byte[] kcv = check(key);
			boolean ok = Arrays.equals(kcv, cv);
			if (ok)
				mainKeys[index] = key;
			out.b(ok ? 0 : 1).var(kcv);
			return CommEnum.RESULT_OK;
		}
		case 0x0302: {
			// PIN, MAC, track key one after the other, each enciphered under the main key and followed by its check value
			int index = in.b(), type = in.b();
			byte[] data = in.var();
			int size = type == CommEnum.WORKKEYTYPE.SIGNALE.toByte() || type == CommEnum.WORKKEYTYPE.SIGNALEMAG.toByte() ? 8 : 16;
			byte[][] keys = new byte[3][];
			boolean ok = data.length >= size + 4;
			for (int k = 0; ok && k < 3 && (k + 1) * (size + 4) <= data.length; k++) {
				int p = k * (size + 4);
				keys[k] = workKey(index, Arrays.copyOfRange(data, p, p + size), Arrays.copyOfRange(data, p + size, p + size + 4));
				ok = keys[k] != null;
			}
			for (int k = 0; ok && k < 3; k++)
				if (keys[k] != null)
					setWorkKey(k, keys[k]);
			out.b(ok ? 0 : 1);
			return CommEnum.RESULT_OK;
		}
		case 0x0303: {
			// index, type, key number (1 PIN, 2 MAC, 3 track), key, second half, check value
			int index = in.b();
			in.b();
			int no = in.b();
			byte[] key = workKey(index, cat(in.var(), in.var()), in.var());
			boolean ok = key != null && no >= 1 && no <= 3;
			if (ok)
				setWorkKey(no - 1, key);
			out.b(ok ? 0 : 1);
			return CommEnum.RESULT_OK;
		}
		case 0x0304: {
			// the MACALG asked under the MAC key, and 8 fresh random bytes, each as hex text
			int alg = in.b();
			byte[] data = in.var(), key = workKeys[1];
			if (key == null)
				return CommEnum.RESULT_OTHER_ERRORS;
			byte[] rnd = new byte[8];
			random.nextBytes(rnd);
			out.var(hex(mac(alg, key, data))).var(hex(rnd));
			return CommEnum.RESULT_OK;
		}
		case 0x0305:
			// an AID is named by its 9F06 element
			return list(aids, in.b(), in.var(), out, 0x9F06);
		case 0x0306:
			// a CA public key by its RID (9F06) and index (9F22)
			return list(capks, in.b(), in.var(), out, 0x9F06, 0x9F22);
		case 0x0307: {
			// tusn: the serial; random: fresh, 6 digits; sndata: the first 8 bytes of
			// SHA-256(tusn + random + pan) enciphered with 3DES under the KEK, in hex
			String pan = in.text(), rnd = String.format("%06d", random.nextInt(1000000));
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((reader.serial + rnd + pan).getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream tlv = new ByteArrayOutputStream();
			tlv(tlv, 1, reader.serial);
			tlv(tlv, 2, rnd);
			tlv(tlv, 3, hex(des3(Cipher.ENCRYPT_MODE, kek, Arrays.copyOf(digest, 8))));
			out.var(tlv.toByteArray());
			return CommEnum.RESULT_OK;
		}
		case 0x0308:
			transInfo = in.text();
			out.b(0);
			return CommEnum.RESULT_OK;
		case 0x0309:
			out.b(0).var(transInfo);
			return CommEnum.RESULT_OK;
		case 0x8002: {
			// a zero byte, offset, the data
			in.b();
			int off = in.s();
			byte[] data = in.rest();
			boolean ok = off + data.length <= params.length;
			if (ok)
				System.arraycopy(data, 0, params, off, data.length);
			out.b(ok ? 0 : 1);
			return CommEnum.RESULT_OK;
		}
		case 0x8003: {
			// offset, size; what lies past the block is left out
			int off = in.s(), size = in.s(), end = Math.min(params.length, off + size);
			out.b(off + size <= params.length ? 0 : 1).var(Arrays.copyOfRange(params, Math.min(off, end), end));
			return CommEnum.RESULT_OK;
		}
		case 0x030A:
			bitmapWidth = in.s();
			in.b();
			bitmap = in.var();
			return CommEnum.RESULT_OK;
		case 0x030B: {
			// BEGIN size; UPDATEING offset, piece; END checks the image: its last 4 bytes
			// (big-endian) must be the CRC32 of the bytes before them. Replies the step, a
			// rescode ("00", "01" a piece outside the size, "03" no BEGIN before) and at END 0/1.
			int step = in.b();
			String res = "00";
			if (step == CommEnum.UPDATESTATUS.BEGIN.toByte())
				firmware = new byte[in.i()];
			else if (firmware == null)
				res = "03";
			else if (step == CommEnum.UPDATESTATUS.UPDATEING.toByte()) {
				int off = in.i();
				byte[] piece = in.var();
				if (off + piece.length <= firmware.length)
					System.arraycopy(piece, 0, firmware, off, piece.length);
				else
					res = "01";
			}
			out.b(step).raw(res);
			if (step == CommEnum.UPDATESTATUS.END.toByte())
				out.b(firmwareChecks() ? 0 : 1);
			return CommEnum.RESULT_OK;
		}
		}
		return CommEnum.RESULT_CMD_NOT_SUPPORT;
	}

	/**
	 * The MAC of data zero-filled to 8-byte blocks under key, by MACALG (a _DUCKPT one as its base):
	 * UPAY (and EBC) the UnionPay ECB MAC, its 8 hex characters as 4 bytes; X919 ANSI X9.19, DES-CBC
	 * under the key's left half with the last block under the whole key; XOR the blocks XORed,
	 * under the key; X99 (and UCB) ANSI X9.9, DES-CBC under the left half.
	 */
	static byte[] mac(int alg, byte[] key, byte[] data) throws GeneralSecurityException {
		int base = alg >= 0x6E ? alg - 0x64 : alg;
		boolean cbc = base != 0x0A && base != 0x02 && base != 0x0D;
		byte[] mac = new byte[8], blocks = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
		for (int p = 0; p < blocks.length; p += 8) {
			for (int j = 0; j < 8; j++)
				mac[j] ^= blocks[p + j];
			if (cbc)
				mac = base == 0x0C && p + 8 == blocks.length ? des3(Cipher.ENCRYPT_MODE, key, mac) : des.doFinal(mac);
		}
		if (cbc)
			return mac;
		if (base == 0x0D)
			return des3(Cipher.ENCRYPT_MODE, key, mac);
		// UnionPay ECB: the XOR in hex; its first 8 characters enciphered, XOR its last 8, enciphered again
		byte[] text = hex(mac).getBytes(StandardCharsets.ISO_8859_1), e = des3(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(text, 8));
		for (int j = 0; j < 8; j++)
			e[j] ^= text[8 + j];
		return Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, key, e), 4);
	}

	/** What keys the reader holds, as ReadPosInfo2 reports it. */
	CommEnum.POSSTATUS status() {
		for (byte[] k : workKeys)
			if (k != null)
				return CommEnum.POSSTATUS.WORKKEYLOAD;
		for (byte[] k : mainKeys)
			if (k != null)
				return CommEnum.POSSTATUS.MAINKEYLOAD;
		return CommEnum.POSSTATUS.DEFAULT;
	}

	private boolean firmwareChecks() {
		int n = firmware == null ? -1 : firmware.length - 4;
		if (n < 0)
			return false;
		CRC32 crc = new CRC32();
		crc.update(firmware, 0, n);
		long want = ((firmware[n] & 0xFFL) << 24) | ((firmware[n + 1] & 0xFF) << 16) | ((firmware[n + 2] & 0xFF) << 8) | (firmware[n + 3] & 0xFF);
		return crc.getValue() == want;
	}

	private void setWorkKey(int k, byte[] key) {
		workKeys[k] = key;
		if (k == 0)
			reader.cards.pinKey = key;
		if (k == 2)
			reader.cards.trackKey = key;
	}

	/** The working key enciphered under the main key of index, or null when its check value differs. */
	private byte[] workKey(int index, byte[] enc, byte[] cv) throws GeneralSecurityException {
		byte[] key = des3(Cipher.DECRYPT_MODE, mainKeys[index], enc);
		return Arrays.equals(check(key), cv) ? key : null;
	}

	/** CLEAR, ADD (an entry of the same name replaced), DELETE, READLIST (the names), READAPPOINT (the entry named). */
	private static int list(Map<String, byte[]> list, int action, byte[] data, StandInReader.Reply out, int... tags) {
		String name = hex(name(data, tags));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		if (action == CommEnum.ICAIDACTION.CLEAR.toByte())
			list.clear();
		else if (action == CommEnum.ICAIDACTION.ADD.toByte())
			list.put(name, data);
		else if (action == CommEnum.ICAIDACTION.DELETE.toByte()) {
			if (list.remove(name) == null)
				return CommEnum.RESULT_PARAMS;
		} else if (action == CommEnum.ICAIDACTION.READLIST.toByte()) {
			for (String n : list.keySet())
				back.write(hex(n), 0, n.length() / 2);
		} else if (action == CommEnum.ICAIDACTION.READAPPOINT.toByte()) {
			if (!list.containsKey(name))
				return CommEnum.RESULT_PARAMS;
			back.write(list.get(name), 0, list.get(name).length);
		} else
			return CommEnum.RESULT_PARAMS;
		out.var(back.toByteArray());
		return CommEnum.RESULT_OK;
	}

	/** The BER-TLV elements of data with the given tags, in data's order; all of data when it has none. */
	private static byte[] name(byte[] data, int... tags) {
		ByteArrayOutputStream id = new ByteArrayOutputStream();
		for (int p = 0; p < data.length;) {
			int start = p, tag = data[p++] & 0xFF;
			if ((tag & 0x1F) == 0x1F && p < data.length)
				tag = (tag << 8) | (data[p++] & 0xFF);
			int len = p < data.length ? data[p++] & 0xFF : 0;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0 && p < data.length)
					len = (len << 8) | (data[p++] & 0xFF);
			}
			p = Math.min(data.length, p + len);
			for (int t : tags)
				if (t == tag)
					id.write(data, start, p - start);
		}
		return id.size() > 0 ? id.toByteArray() : data;
	}

	private static void tlv(ByteArrayOutputStream out, int tag, String value) {
		byte[] v = value.getBytes(StandardCharsets.ISO_8859_1);
		out.write(tag);
		out.write(v.length >> 8);
		out.write(v.length);
		out.write(v, 0, v.length);
	}

	/** First 4 bytes of 3DES(key, 8 zero bytes). */
	static byte[] check(byte[] key) throws GeneralSecurityException {
		return Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
	}

	/** 3DES-ECB under a 16-byte key (K1 K2 K1), or single DES under an 8-byte one. */
	static byte[] des3(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] k = key.length == 8 ? cat(key, cat(key, key)) : cat(key, Arrays.copyOf(key, 8));
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, 0, 24, "DESede"));
		return c.doFinal(data);
	}

	private static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static byte[] hex(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}
}
