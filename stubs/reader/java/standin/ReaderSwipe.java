package standin;

import com.mf.mpos.pub.CommEnum;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The stand-in reader's swipe and IC commands 0x8005, 0x8006 and 0x8007 that jf and yj send.
 *
 * 0x8005 (the card swiped) and 0x8006 (the chip, after StartEmv): the request is a text behind its
 * length (lsh, or the terminal time), then the caller's fill data and, for 0x8006, the EMV tags
 * asked for. The reply: for 0x8005 a result byte (0 read; 1 no card swiped or no MAC key), then the
 * KSN (36 characters), the tracks behind a length (track 2 then track 3, packed two digits a byte,
 * track 2 filled with FF to 24 bytes and track 3 to whole blocks, 3DES under the track key if
 * the reader holds one), the lengths of tracks 1, 2 and 3, 4 random bytes, the PAN (packed behind
 * a 2-byte length, F-padded when odd), the expiry YYMM (2 bytes), the service code (3 characters)
 * and the MAC (8 bytes: ANSI X9.19 over the tracks, the random bytes, the KSN and the request's
 * data after the text).
 * 0x8006 goes on with the PAN sequence number and the chip's TLV of the tags asked for (each behind
 * a length) and the PAN once more.
 * 0x8007: the KSN, 20 characters then the PSAM number (8 bytes, in hex).
 */
public class ReaderSwipe extends StandInReader.Part {
	final StandInReader reader;
	final SecureRandom random = new SecureRandom();

	ReaderSwipe(StandInReader reader) {
		this.reader = reader;
	}

	void reset() {
	}

	int handle(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		if (code == 0x8007) {
			out.raw(ksn());
			return CommEnum.RESULT_OK;
		}
		if (code != 0x8005 && code != 0x8006)
			return CommEnum.RESULT_CMD_NOT_SUPPORT;
		ReaderCards card = reader.cards;
		boolean ic = code == 0x8006;
		in.var();
		byte[] asked = in.rest(), icc = ic ? icc(asked) : null;
		if (ic ? icc == null : card.card != ReaderCards.SWIPE)
			return fail(ic, out);
		String t2 = ic ? card.track2Eq : card.track2, t3 = ic ? null : card.track3;
		int sep = t2.replace('=', 'D').indexOf('D');
		byte[] tracks = card.enc(ReaderCards.bcd(t2), 24), rnd = new byte[4];
		if (t3 != null)
			tracks = cat(tracks, card.enc(ReaderCards.bcd(t3), 0));
		random.nextBytes(rnd);
		String ksn = ksn();
		byte[] mac = mac(cat(cat(tracks, rnd), cat(ksn.getBytes(StandardCharsets.ISO_8859_1), asked)));
		if (mac == null)
			return fail(ic, out);
		if (!ic)
			out.b(0);
		byte[] pan = ReaderCards.bcd(ic ? card.pan : t2.substring(0, sep));
		out.raw(ksn).var(tracks).b(0).b(t2.length()).b(t3 == null ? 0 : t3.length()).raw(rnd).var(pan);
		out.raw(ReaderCards.bcd(ic ? card.expiry.substring(0, 4) : t2.substring(sep + 1, sep + 5)));
		out.raw(t2.substring(sep + 5, sep + 8)).raw(mac);
		if (ic)
			out.var(ReaderCards.bcd(card.panSeq)).var(icc).var(pan);
		return CommEnum.RESULT_OK;
	}

	/** A read that gave nothing: 0x8005 says so in its result byte, 0x8006 in its status. */
	private static int fail(boolean ic, StandInReader.Reply out) {
		if (ic)
			return CommEnum.RESULT_OTHER_ERRORS;
		out.b(1);
		return CommEnum.RESULT_OK;
	}

	private String ksn() {
		byte[] psam = Arrays.copyOf(reader.psam.getBytes(StandardCharsets.ISO_8859_1), 8);
		return (reader.ksn + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20) + ReaderCards.hexText(psam);
	}

	/** The chip's TLV of the tags asked for, as GetEmvData gives it (the fill before them is below 0x40); null with no EMV running. */
	private byte[] icc(byte[] asked) throws Exception {
		int p = 0;
		while (p < asked.length && (asked[p] & 0xFF) < 0x40)
			p++;
		StandInReader.Reply r = reader.new Reply(0x0204, null);
		if (reader.cards.handle(0x0204, new StandInReader.Req(cat(new byte[1], Arrays.copyOfRange(asked, p, asked.length))), r) != CommEnum.RESULT_OK)
			return null;
		byte[] d = r.data.toByteArray();
		return Arrays.copyOfRange(d, 2, 2 + (((d[0] & 0xFF) << 8) | (d[1] & 0xFF)));
	}

	/** The reader's MAC (ANSI X9.19 under the MAC key), or null with no MAC key. */
	private byte[] mac(byte[] data) throws Exception {
		byte[] key = reader.keys.workKeys[1];
		return key == null ? null : ReaderKeys.mac(CommEnum.MACALG.ENCRYPTION_MAC_X919.toByte(), key, data);
	}

	private static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
