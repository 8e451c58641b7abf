/*
 * Maps RTP payload types to the two G.711 coders and picks the codec for a call. get() returns one
 * shared instance per supported type, and select() matches an offer against a configured list.
 * Each G711 instance encodes and decodes one byte per sample through the static mu-law or A-law
 * converters, chosen by its payload number.
 */
package com.garlero.voice.codec;

/**
 * The audio codecs the Java voice engine carries over RTP: G.711 mu-law (PCMU, payload type 0)
 * and A-law (PCMA, payload type 8), 8000 Hz, 20 ms frames of 160 samples, one byte a sample.
 */
public class Codecs {

	public interface Codec {
		/** The static RTP payload type. */
		int number();

		/** The encoding name used in SDP rtpmap lines. */
		String name();

		int sampleRate();

		/** Samples in one 20 ms frame. */
		int frameSize();

		/** Encodes n samples from pcm[off]; returns the bytes written to out[outOff]. */
		int encode(short[] pcm, int off, int n, byte[] out, int outOff);

		/** Decodes n bytes from in[off]; returns the samples written to pcm[outOff]. */
		int decode(byte[] in, int off, int n, short[] pcm, int outOff);
	}

	/** A codec with the payload type it was negotiated for. */
	public static class Map {
		public final int number;
		public final Codec codec;

		public Map(int number, Codec codec) {
			this.number = number;
			this.codec = codec;
		}
	}

	/**
	 * Shared, stateless instances that get() returns for every lookup.
	 */
	private static final Codec PCMU = new G711(0, "PCMU");
	private static final Codec PCMA = new G711(8, "PCMA");

	/** The codec of a payload type, or null when it is not supported (e.g. 18, G.729). */
	public static Codec get(int pt) {
		if (pt == 0) {
			return PCMU;
		}
		if (pt == 8) {
			return PCMA;
		}
		return null;
	}

	/**
	 * The first payload type of offered (in its order) that is also in allowed and supported, or
	 * null when there is none.
	 */
	public static Map select(int[] offered, int[] allowed) {
		// The offer's order decides: offered {18, 8, 0} with allowed {0, 8} gives Map(8, PCMA); an
		// empty or unmatched offer gives null.
		for (int pt : offered) {
			Codec c = get(pt);
			if (c == null) {
				continue;
			}
			for (int a : allowed) {
				if (a == pt) {
					return new Map(pt, c);
				}
			}
		}
		return null;
	}

	private static class G711 implements Codec {
		private final int number;
		private final String name;

		G711(int number, String name) {
			this.number = number;
			this.name = name;
		}

		public int number() {
			return number;
		}

		public String name() {
			return name;
		}

		public int sampleRate() {
			return 8000;
		}

		public int frameSize() {
			return 160;
		}

		public int encode(short[] pcm, int off, int n, byte[] out, int outOff) {
			for (int i = 0; i < n; i++) {
				// One output byte per sample, so the return value always equals n.
				out[outOff + i] = number == 0 ? linear2ulaw(pcm[off + i]) : linear2alaw(pcm[off + i]);
			}
			return n;
		}

		public int decode(byte[] in, int off, int n, short[] pcm, int outOff) {
			for (int i = 0; i < n; i++) {
				pcm[outOff + i] = number == 0 ? ulaw2linear(in[off + i]) : alaw2linear(in[off + i]);
			}
			return n;
		}
	}

	private static final int ULAW_BIAS = 0x84;
	private static final int ULAW_CLIP = 32635;

	/** G.711 mu-law of a 16-bit sample. */
	public static byte linear2ulaw(short sample) {
		// Sample 0: 0 + 0x84 = 132, exponent 0, mantissa (132 >> 3) & 0x0F = 0, and the inverted
		// result is 0xFF.
		int s = sample;
		int sign = 0;
		if (s < 0) {
			sign = 0x80;
			s = -s;
		}
		if (s > ULAW_CLIP) {
			s = ULAW_CLIP;
		}
		s += ULAW_BIAS;
		int exponent = 7;
		// The exponent is the position of the highest set bit from 7 to 14, minus 7; bits below
		// bit 8 give 0.
		for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (s >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	/** The 16-bit sample of a G.711 mu-law byte. */
	public static short ulaw2linear(byte ulaw) {
		// Byte 0xFF inverts to 0, so exponent and mantissa are 0 and ((0 + 132) << 0) - 132 = 0.
		int u = ~ulaw & 0xFF;
		int exponent = (u >> 4) & 0x07;
		int mantissa = u & 0x0F;
		int s = (((mantissa << 3) + ULAW_BIAS) << exponent) - ULAW_BIAS;
		return (short) ((u & 0x80) != 0 ? -s : s);
	}

	private static final int[] ALAW_SEG_END = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };

	/** G.711 A-law of a 16-bit sample. */
	public static byte linear2alaw(short sample) {
		// Sample 0 gives pcm 0, segment 0 and aval 0, and XOR with 0xD5 gives 0xD5; negative
		// samples become -pcm - 1 and use mask 0x55, which differs only in bit 0x80.
		int pcm = sample >> 3;
		int mask;
		if (pcm >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > ALAW_SEG_END[seg]) {
			seg++;
		}
		// A value above the last segment bound is clamped to the largest magnitude, 0x7F.
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4;
		aval |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
		return (byte) (aval ^ mask);
	}

	/** The 16-bit sample of a G.711 A-law byte. */
	public static short alaw2linear(byte alaw) {
		// Byte 0xD5 XOR 0x55 is 0x80: t = 0, segment 0 adds 8, and the set bit 0x80 makes the
		// result +8.
		int a = (alaw & 0xFF) ^ 0x55;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t += 0x108;
			if (seg > 1) {
				t <<= seg - 1;
			}
		}
		return (short) ((a & 0x80) != 0 ? t : -t);
	}
}
