/*
 * Checks each G.711 codec from Codecs.get by encoding fixed PCM samples, comparing the bytes, then
 * decoding those bytes and comparing the samples. It also checks how Codecs.select picks a payload
 * type from an offered list against the app's list.
 */
package com.garlero.voice.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * G.711 as the voice engine carries it: known samples through mu-law (PT 0) and A-law (PT 8) and
 * back, and the choice of the payload type from an SDP offer.
 */
public class CodecsTest {

	/**
	 * Covers zero, small values of both signs, and both 16-bit extremes, so sign handling and the
	 * ends of the range are exercised.
	 */
	private static final short[] PCM = { 0, 1000, -1000, 32767, -32768 };

	private static void roundTrip(int pt, byte[] coded, short[] decoded) {
		Codecs.Codec c = Codecs.get(pt);
		byte[] out = new byte[PCM.length];
		assertEquals(PCM.length, c.encode(PCM, 0, PCM.length, out, 0));
		assertArrayEquals(coded, out);
		short[] back = new short[PCM.length];
		// Decoded samples are compared with their own expected array, not with PCM, because the
		// 8-bit coding loses precision.
		assertEquals(PCM.length, c.decode(out, 0, out.length, back, 0));
		assertArrayEquals(decoded, back);
	}

	@Test
	public void muLawKnownSamples() {
		roundTrip(0, new byte[] { (byte) 0xFF, (byte) 0xCE, 0x4E, (byte) 0x80, 0x00 },
				new short[] { 0, 988, -988, 32124, -32124 });
	}

	@Test
	public void aLawKnownSamples() {
		roundTrip(8, new byte[] { (byte) 0xD5, (byte) 0xFA, 0x7A, (byte) 0xAA, 0x2A },
				new short[] { 8, 1008, -1008, 32256, -32256 });
	}

	@Test
	public void selectsFirstOfferedSupportedCodec() {
		int[] app = { 18, 8, 0 };
		// The order of the offer decides. 18 is listed by both sides but is never chosen, since an
		// offer of only 18 and 101 gives null. So 0, offered before 8, is chosen, while the offer
		// {8, 0} gives 8.
		Codecs.Map m = Codecs.select(new int[] { 18, 0, 8, 101 }, app);
		assertEquals(0, m.number);
		assertEquals(0, m.codec.number());
		assertEquals(8, Codecs.select(new int[] { 8, 0 }, app).codec.number());
		assertNull(Codecs.select(new int[] { 18, 101 }, app));
	}
}
