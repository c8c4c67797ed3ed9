/*
 * Answers two commands: 0x9014 keeps a random 16-byte key in sessionKey and replies its check
 * value and RSA encipherment, and 0x800D replies the preset amount zero-padded to 12 digits, or a
 * cancel or timeout code.
 */
package standin;

import com.mf.mpos.pub.CommEnum;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * The stand-in reader's zfzf commands: transport session key (0x9014) and amount typed on the keypad (0x800D).
 */
public class ReaderZfzf extends StandInReader.Part {
	final StandInReader reader;
	final SecureRandom random = new SecureRandom();

	/** The last transport session key made (16 bytes), kept for the test to compare. */
	public byte[] sessionKey;
	/** The amount typed on the keypad, in cents, and how its entry ends: OK, CANCEL or TIMEOUT. */
	public String amount;
	public CommEnum.POSKEYTYPE amountEnd;

	ReaderZfzf(StandInReader reader) {
		this.reader = reader;
	}

	void reset() {
		sessionKey = null;
		amount = "1234";
		amountEnd = CommEnum.POSKEYTYPE.OK;
	}

	int handle(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		switch (code) {
		case 0x9014: {
			// the RSA modulus (exponent 65537); replies the key's check value (4 bytes), then the
			// key enciphered under the modulus (RSA, PKCS#1 v1.5)
			byte[] modulus = in.rest();
			byte[] key = new byte[16];
			random.nextBytes(key);
			byte[] enc;
			try {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
						.generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537))));
				enc = rsa.doFinal(key);
			} catch (Exception e) {
				return CommEnum.RESULT_PARAMS;
			}
			sessionKey = key;
			out.raw(ReaderKeys.check(key)).raw(enc);
			return CommEnum.RESULT_OK;
		}
		case 0x800D: {
			// timeout (seconds), prompt; replies 0 and the amount as 12 digits, or 1 cancel, 2 timeout
			in.b();
			in.text();
			if (amountEnd == CommEnum.POSKEYTYPE.CANCEL)
				out.b(1);
			else if (amountEnd == CommEnum.POSKEYTYPE.TIMEOUT)
				out.b(2);
			else
				out.b(0).raw(String.format("%12s", amount).replace(' ', '0').getBytes(StandardCharsets.ISO_8859_1));
			return CommEnum.RESULT_OK;
		}
		}
		return CommEnum.RESULT_CMD_NOT_SUPPORT;
	}
}
