/*
 * Drives card reading through Controler against the StandInReader. It covers swiped and inserted
 * cards through ReadCard, the step-by-step OpenCardReader, ReadMagcard and EMV calls, PIN entry,
 * and cancelled or absent cards. Each test first sets fields of the reader's ReaderCards to choose
 * the card presented, then checks the result fields, the reported steps and the tag data.
 * ControlerTest.connect links before each test and Controler.Destory drops the link after it. PIN
 * blocks are checked by deciphering them with clearPinBlock under the reader's PIN key.
 */
package com.mf.mpos.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.ReaderCards;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ControlerCardTest {
	final ReaderCards cards = StandInReader.get().cards;

	@Before
	public void setUp() {
		ControlerTest.connect();
	}

	@After
	public void tearDown() {
		Controler.Destory();
	}

	/** The clear ISO 9564 format-0 block: the PIN block deciphered with the PIN key, XOR the PAN field. */
	static String clearPinBlock(byte[] key, byte[] block, String panField) throws Exception {
		// DESede needs 24 bytes, so the 16-byte key becomes K1 K2 K1 by copying its first 8 bytes
		// to the end.
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		byte[] clear = c.doFinal(block);
		byte[] pan = Misc.asc2hex(panField);
		// XOR with the PAN field (0000 then the 12 PAN digits left of the check digit) leaves the
		// clear PIN field: the length, the digits, then F padding.
		for (int i = 0; i < 8; i++)
			clear[i] ^= pan[i];
		return Misc.hex2asc(clear);
	}

	@Test
	public void readCardGivesASwipedCardsPanExpiryAndTrack2AndReportsSteps() {
		cards.card = ReaderCards.SWIPE;
		// Track 2 with '=' as separator: the PAN before it, then expiry 2705 and service code 101.
		cards.track2 = "6217001234567890=27051011234";
		ReadCardParam param = new ReadCardParam();
		param.setAmount(1234);
		param.setPinInput((byte) 0);
		List<Byte> steps = new ArrayList<>();
		param.setOnSteplistener(steps::add);
		ReadCardResult r = Controler.ReadCard(param);
		assertTrue(r.isSucc());
		assertEquals(1, r.cardType);
		assertEquals("6217001234567890", r.pan);
		assertEquals("2705", r.expData);
		assertEquals("101", r.serviceCode);
		// ReadCard gives track 2 with D as the separator, whereas ReadMagcard below keeps the '='.
		assertEquals("6217001234567890D27051011234", r.track2);
		assertFalse(r.fallback);
		// A swipe with setPinInput 0 reports steps 1 and 5, in that order.
		assertEquals("[1, 5]", steps.toString());
	}

	@Test
	public void readCardGivesAnInsertedCardsChipTagsTheAmountAndThePinBlock() throws Exception {
		cards.card = ReaderCards.INSERT;
		cards.pan = "6217009876543210";
		cards.panSeq = "02";
		cards.expiry = "290630";
		cards.track2Eq = "6217009876543210D2906220123456";
		cards.pin = "2468";
		ReadCardParam param = new ReadCardParam();
		param.setAmount(5000);
		param.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
		// Only the tags asked for come back, as TLV in the order they were asked.
		param.setTags(Arrays.asList(EmvTagDef.EMV_TAG_5A_IC_PAN, EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA,
				EmvTagDef.EMV_TAG_5F34_IC_PANSN, EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN, EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE));
		List<Byte> steps = new ArrayList<>();
		param.setOnSteplistener(steps::add);
		ReadCardResult r = Controler.ReadCard(param);
		assertTrue(r.isSucc());
		assertEquals(2, r.cardType);
		// Each tag is followed by a one-byte length and the value: 5A 08 the 8-byte PAN, 57 0F the
		// 15-byte track 2 equivalent, 5F34 01 the sequence number, 9F02 06 the amount 5000 in BCD,
		// 9C 01 00 the sale.
		assertEquals("5A086217009876543210" + "570F6217009876543210D2906220123456" + "5F340102"
				+ "9F0206000000005000" + "9C0100", r.icData);
		assertEquals("02", r.pansn);
		assertEquals("6217009876543210", r.pan);
		assertEquals(4, r.pinLen);
		// PIN 2468 has length 4 and gives 042468 then F padding. The PAN field takes 700987654321,
		// the 12 digits of 6217009876543210 left of its check digit.
		assertEquals("042468FFFFFFFFFF", clearPinBlock(cards.pinKey, Misc.asc2hex(r.pinblock), "0000700987654321"));
		// An inserted card that asks for a PIN reports steps 1, 6 and 2.
		assertEquals("[1, 6, 2]", steps.toString());
	}

	@Test
	public void readCardCancelledOrWithNoCardIsNoSuccess() {
		cards.card = ReaderCards.CANCEL;
		ReadCardResult r = Controler.ReadCard(new ReadCardParam());
		// A cancel is not a link error: commResult is NOERROR, cardType is 0 and isSucc is false.
		// With no card, cardType is 5.
		assertEquals(COMMRET.NOERROR, r.commResult);
		assertEquals(0, r.cardType);
		assertFalse(r.isSucc());
		cards.card = ReaderCards.NONE;
		r = Controler.ReadCard(new ReadCardParam());
		assertEquals(5, r.cardType);
		assertFalse(r.isSucc());
	}

	@Test
	public void swipeReadThroughOpenCardReaderAndReadMagcard() {
		cards.card = ReaderCards.SWIPE;
		cards.track2 = "6217001234567890=27051011234";
		assertEquals(CommEnum.SWIPECARDTYPE.MAGCARD,
				Controler.OpenCardReader("Sale", 100, 30, CommEnum.OPENCARDTYPE.MAG_IC_RFID, "").cardType);
		ReadMagcardResult m = Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.MASK);
		assertTrue(m.readResult);
		// PANMASK.MASK keeps the first six and last four digits.
		assertEquals("621700******7890", m.sPan);
		assertEquals("2705", m.sExpData);
		assertEquals("6217001234567890=27051011234", m.sTrack2);
		// The length is that of the 28-character track text.
		assertEquals(28, m.track2Len);
	}

	@Test
	public void emvRunsOnAnInsertedCardAndTheHostAnswerDecides() {
		cards.card = ReaderCards.INSERT;
		cards.pan = "6217009876543210";
		assertEquals(CommEnum.SWIPECARDTYPE.ICCARD,
				Controler.OpenCardReader("Sale", 2500, 30, CommEnum.OPENCARDTYPE.MAG_IC_RFID, "").cardType);
		// With FORCEONLINE.YES, StartEmv is expected to end in ONLINE.
		assertEquals(CommEnum.STARTEMVRESULT.ONLINE, Controler.StartEmv(2500, 100, CommEnum.TRANSTYPE.FUNC_SALE,
				CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES).execResult);
		GetEmvDataResult data = Controler.GetEmvData(CommEnum.TRANSTYPE.FUNC_SALE, false);
		HashMap<String, byte[]> tlv = Misc.tlv2Map(data.tlvData, data.nDatalen);
		assertEquals("000000002500", Misc.hex2asc(tlv.get("9F02")));
		assertEquals("000000000100", Misc.hex2asc(tlv.get("9F03")));
		assertEquals("00", Misc.hex2asc(tlv.get("9C")));
		// 9F37 must be 4 bytes; its value is not checked.
		assertEquals(4, tlv.get("9F37").length);
		// Every tag that GetTags lists for a sale must be in the data; the tag's hex is the
		// failure message.
		for (byte[] tag : Controler.GetTags(CommEnum.TRANSTYPE.FUNC_SALE))
			assertTrue(Misc.hex2asc(tag), tlv.containsKey(Misc.hex2asc(tag)));
		assertEquals("6217009876543210", Misc.hex2asc(Controler.GetEmvICData().PAN_5A));
		// Only 4 bytes of the response are passed, so the trailing FF is left out. This answer
		// gives SUCC, while 8A023035 below gives REJECT.
		assertEquals(CommEnum.EMVDEALONLINERSP.SUCC, Controler.EmvDealOnlineRsp(true, Misc.asc2hex("8A023030FF"), 4).authResult);
		Controler.EndEmv();

		Controler.OpenCardReader("Sale", 2500, 30, CommEnum.OPENCARDTYPE.MAG_IC_RFID, "");
		// A second run with an other amount of 0 shows that the host answer alone decides the
		// result.
		Controler.StartEmv(2500, 0, CommEnum.TRANSTYPE.FUNC_SALE, CommEnum.ECASHPERMIT.FORBIT,
				CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
		assertEquals(CommEnum.EMVDEALONLINERSP.REJECT, Controler.EmvDealOnlineRsp(true, Misc.asc2hex("8A023035"), 4).authResult);
		Controler.EndEmv();
	}

	@Test
	public void inputPinGivesTheFormat0BlockOrTheKeyThatEndedEntry() throws Exception {
		cards.pin = "13579";
		InputPinResult p = Controler.InputPin((byte) 6, (byte) 30, "6217001234567890123");
		assertEquals(CommEnum.POSKEYTYPE.OK, p.keyType);
		assertEquals(5, p.pwdLen);
		// PIN 13579 gives 05, the digits, then F padding. The PAN field from 6217001234567890123
		// is 123456789012.
		assertEquals("0513579FFFFFFFFF", clearPinBlock(cards.pinKey, p.pinBlock, "0000123456789012"));
		// Setting pinEnd makes the reader end entry with that key, so the result carries that key
		// type and an empty PIN block.
		cards.pinEnd = CommEnum.POSKEYTYPE.CANCEL;
		p = Controler.InputPin((byte) 6, (byte) 30, "6217001234567890123");
		assertEquals(CommEnum.POSKEYTYPE.CANCEL, p.keyType);
		assertEquals(0, p.pinBlock.length);
	}
}
