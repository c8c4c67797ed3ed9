/*
 * Runs BaseSwiper.StartCSwiper against ReaderCards, the card the StandInReader presents, over a
 * link made by ControlerTest.connect(). Each test sets the card's data, runs a sale and checks the
 * SwiperInfo the swiper fills in. The cases covered are chip data with the host's reply, link
 * errors during the chip read, and the magnetic-stripe fallback. Prompts the swiper shows are
 * collected in shown through the callback passed to its constructor.
 */
package com.mf.mpos.pub.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.ControlerTest;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.ReaderCards;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BaseSwiperTest {
	final ReaderCards cards = StandInReader.get().cards;
	final List<String> shown = new ArrayList<>();
	/**
	 * Captured when the instance is made, before setUp changes Controler.locale, so tearDown can
	 * put back the value other tests expect.
	 */
	final Locale locale = Controler.locale;

	@Before
	public void setUp() {
		// English prompts are needed for the text compared in the first test.
		Controler.locale = Locale.ENGLISH;
		ControlerTest.connect();
	}

	@After
	public void tearDown() {
		Controler.Destory();
		Controler.locale = locale;
	}

	@Test
	public void startCSwiperReadsAnInsertedCardAndTheHostApproves() {
		cards.card = ReaderCards.INSERT;
		cards.pan = "6217005555666677889";
		cards.panSeq = "03";
		cards.expiry = "300131";
		cards.track2Eq = "6217005555666677889D3001220123450";
		BaseSwiper swiper = new BaseSwiper(shown::add);
		SwiperInfo info = swiper.StartCSwiper(8800, CommEnum.TRANSTYPE.FUNC_SALE, 30, false);
		assertEquals(Error.NOERROR, info.result);
		assertTrue(info.isIcCard);
		assertEquals("6217005555666677889", info.sPan);
		assertEquals("03", info.pansn);
		assertEquals("300131", info.sExpData);
		assertEquals("6217005555666677889D3001220123450", info.sTrack2);
		// tlvData is parsed into a tag map, and the amount 8800 comes back under 9F02 as the
		// twelve digits 000000008800.
		assertEquals("000000008800", Misc.hex2asc(Misc.tlv2Map(info.tlvData, info.nDatalen).get("9F02")));
		assertTrue(swiper.EmvDealOnlineRsp(true, Misc.asc2hex("8A023030")));

		// Prompts reach shown through the main looper, so the looper is idled for up to 2 s until
		// all four have arrived.
		long deadline = System.currentTimeMillis() + 2000;
		while (shown.size() < 4 && System.currentTimeMillis() < deadline)
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Resetting the card reader..", "Please insert card or credit card..",
				"Reading card, please don't pull out the card..", "Reading EMV data..."), shown);
	}

	@Test
	public void startCSwiperReportsLinkErrorsOfTheChipRead() {
		cards.card = ReaderCards.INSERT;
		// corruptCode picks whose reply is spoiled, here the chip read and below the card details;
		// either way the result is OTHERERR and no PAN is reported.
		StandInReader.get().corruptCode = 0x0203;
		SwiperInfo info = new BaseSwiper(shown::add).StartCSwiper(100, CommEnum.TRANSTYPE.FUNC_SALE, 30, false);
		assertEquals(Error.OTHERERR, info.result);
		assertEquals(null, info.sPan);
		// and of the card details read after the EMV data
		StandInReader.get().corruptCode = 0x0205;
		info = new BaseSwiper(shown::add).StartCSwiper(100, CommEnum.TRANSTYPE.FUNC_SALE, 30, true);
		assertEquals(Error.OTHERERR, info.result);
		assertEquals(null, info.sPan);
	}

	@Test
	public void startCSwiperFallsBackToTheStripeWhenTheChipFails() {
		cards.card = ReaderCards.INSERT;
		cards.chipFails = true;
		cards.track2 = "6217001111222233=26121011234";
		// The Chinese locale makes the title the reader receives the Chinese sale text checked
		// next.
		Controler.locale = Locale.CHINA;
		SwiperInfo info = new BaseSwiper(shown::add).StartCSwiper(100, CommEnum.TRANSTYPE.FUNC_SALE, 30, false);
		assertEquals("消费", cards.title);
		assertEquals(Error.NOERROR, info.result);
		assertTrue(info.isFallBack);
		assertFalse(info.isIcCard);
		assertEquals("6217001111222233", info.sPan);
		// With the chip failing, the expiry 2612 is taken from the four digits after '=' in the
		// stripe's track 2.
		assertEquals("2612", info.sExpData);
		assertEquals("6217001111222233=26121011234", info.sTrack2);
	}
}
