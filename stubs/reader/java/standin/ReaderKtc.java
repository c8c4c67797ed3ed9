package standin;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.util.Misc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in reader's ktc's function calls (command 0x9010). The request is TLV entries (2-byte
 * tag, 2-byte length, big-endian), tag 0 the function number as a 4-byte little-endian int. The
 * reply is the same layout behind its 2-byte length, tag 0 the result (0 done, 1 wrong input or
 * nothing saved), the output tags only with result 0. K is reader.keys.kek; 3DES as in ReaderKeys.
 *  0 cross certification: tag 1 is K's check value (3DES of 8 zero bytes, first 4 bytes)
 *  1 random number transport: tag 1 is E then R, E = AES-ECB under K of R
 *  2 key verification: tag 1 is 3DES under K of the KSN (tag 2, zero-filled to 8-byte blocks), tag 3
 *    its length; replies 1 SHA-256 of the IPEK (tag 4), 2 the KSN, 3 the IPEK's length, 4 the IPEK under K
 *  3 init key load: tag 1 the key under K then its check value, tag 2 one flag byte
 *  4 card info: tag 1 (KSN) not empty; replies 1 the card info (tag 2) zero-filled, 3DES under the init key
 *  5 renew-key check: tag 1 is the reader's serial
 *  6 key integrity: K, the init key and a public key are held
 *  7/8 app hash, 11/12 public key (reply 2 its version: saves counted), 13/14 future key (its first
 *    byte the key type, tag 2 its length; read by type), 15/16 K (16 bytes): saved, then read back as tag 1
 *  9 file hash, 17 SHA-256 (tag 3 its length): replies 1 the SHA-256 of tag 1
 * 10 public key version: a public key saved; replies 1 its version
 * 18 test 5: K is held; the text tags of the tests below are hex
 * 19 test 6: tag 1 is the saved public key
 * 20 test 7: tag 1 is the saved public key, tag 2 is saved in its place
 * 21 test 8: tag 1 a PIN key under K, tag 2 a PIN block (first nibble 0, PIN length 4-12) under that
 *    key; replies 1 a fresh key under the PIN key
 * 22 test 9: tag 1 is the saved public key, tag 2 another
 */
public class ReaderKtc extends StandInReader.Part {
	final StandInReader reader;
	byte[] appHash, publicKey, initKey;
	int version;
	final Map<Integer, byte[]> futureKeys = new HashMap<>();

	ReaderKtc(StandInReader reader) {
		this.reader = reader;
	}

	void reset() {
		appHash = publicKey = initKey = null;
		version = 0;
		futureKeys.clear();
	}

	int handle(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		if (code != 0x9010)
			return CommEnum.RESULT_CMD_NOT_SUPPORT;
		Map<Integer, byte[]> t = new HashMap<>();
		while (in.left() >= 4)
			t.putIfAbsent(in.s(), in.var());
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		boolean ok;
		try {
			ok = function(num(t.get(0)), t, res);
		} catch (Exception e) {
			ok = false; // a tag missing, or of the wrong length or content
		}
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();
		put(tlv, 0, le(ok ? 0 : 1));
		if (ok)
			res.writeTo(tlv);
		out.var(tlv.toByteArray());
		return CommEnum.RESULT_OK;
	}

	private boolean function(int f, Map<Integer, byte[]> t, ByteArrayOutputStream r) throws Exception {
		byte[] k = reader.keys.kek, a = t.get(1), b = t.get(2);
		switch (f) {
		case 0:
			return Arrays.equals(a, check(k));
		case 1: {
			int h = a.length / 2;
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
			return h > 0 && Arrays.equals(Arrays.copyOf(a, h), aes.doFinal(Arrays.copyOfRange(a, h, a.length)));
		}
		case 2: {
			byte[] ipek = t.get(4);
			put(r, 1, sha256(ipek));
			put(r, 2, b);
			put(r, 3, le(ipek.length));
			put(r, 4, des3(Cipher.ENCRYPT_MODE, k, ipek));
			return num(t.get(3)) == b.length && Arrays.equals(a, des3(Cipher.ENCRYPT_MODE, k, pad(b)));
		}
		case 3: {
			byte[] key = des3(Cipher.DECRYPT_MODE, k, Arrays.copyOf(a, a.length - 4));
			boolean ok = b.length == 1 && Arrays.equals(check(key), Arrays.copyOfRange(a, a.length - 4, a.length));
			if (ok)
				initKey = key;
			return ok;
		}
		case 4:
			put(r, 1, des3(Cipher.ENCRYPT_MODE, initKey, pad(b)));
			return a.length > 0;
		case 5:
			return new String(a, StandardCharsets.ISO_8859_1).equals(reader.serial);
		case 6:
			return k != null && initKey != null && publicKey != null;
		case 7:
			appHash = full(a);
			return true;
		case 9:
		case 17:
			put(r, 1, sha256(full(a)));
			return f == 9 || num(t.get(3)) == a.length;
		case 8:
			put(r, 1, appHash);
			return true;
		case 10:
		case 12:
			put(r, 1, f == 10 ? le(version) : publicKey);
			put(r, 2, le(version));
			return publicKey != null;
		case 11:
			publicKey = full(a);
			version++;
			return true;
		case 13:
			if (num(b) != a.length)
				return false;
			futureKeys.put(a[0] & 0xFF, a);
			return true;
		case 14:
			put(r, 1, futureKeys.get(num(a)));
			return true;
		case 15:
			if (a.length != 16)
				return false;
			reader.keys.kek = a;
			return true;
		case 16:
			put(r, 1, k);
			return true;
		case 18:
			check(k);
			return true;
		case 19:
		case 20:
		case 22: {
			byte[] next = b == null ? null : full(hex(b));
			boolean ok = publicKey != null && Arrays.equals(hex(a), publicKey) && !Arrays.equals(next, publicKey);
			if (ok && f == 20) {
				publicKey = next;
				version++;
			}
			return ok && (f == 19 || next != null);
		}
		case 21: {
			byte[] pinKey = des3(Cipher.DECRYPT_MODE, k, hex(a)), block = des3(Cipher.DECRYPT_MODE, pinKey, hex(b));
			byte[] fresh = new byte[16];
			new SecureRandom().nextBytes(fresh);
			put(r, 1, des3(Cipher.ENCRYPT_MODE, pinKey, fresh));
			return (block[0] & 0xF0) == 0 && (block[0] & 0x0F) >= 4 && (block[0] & 0x0F) <= 12;
		}
		}
		return false;
	}

	private static byte[] full(byte[] v) {
		if (v.length == 0)
			throw new IllegalArgumentException("empty");
		return v;
	}

	private static byte[] hex(byte[] text) {
		return Misc.asc2hex(new String(text, StandardCharsets.ISO_8859_1));
	}

	private static int num(byte[] v) {
		return (v[0] & 0xFF) | (v[1] & 0xFF) << 8 | (v[2] & 0xFF) << 16 | (v[3] & 0xFF) << 24;
	}

	private static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static void put(ByteArrayOutputStream out, int tag, byte[] v) {
		out.write(tag >> 8);
		out.write(tag);
		out.write(v.length >> 8);
		out.write(v.length);
		out.write(v, 0, v.length);
	}

	private static byte[] pad(byte[] v) {
		return Arrays.copyOf(v, (v.length + 7) / 8 * 8);
	}

	private static byte[] sha256(byte[] v) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(v);
	}

	private static byte[] check(byte[] key) throws Exception {
		return Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
	}

	/** 3DES-ECB under a 16-byte key (K1 K2 K1), single DES under an 8-byte one. */
	private static byte[] des3(int mode, byte[] key, byte[] data) throws Exception {
		byte[] k = Arrays.copyOf(key, 24);
		for (int i = key.length; i < 24; i++)
			k[i] = key[i % key.length];
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, 0, 24, "DESede"));
		return c.doFinal(data);
	}
}
