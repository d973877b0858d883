/*
 * The class keeps no state: pcm162ulaw reads sampleCount two-byte samples from the input offset
 * and writes one byte per sample through linear2ulaw.
 */
package com.almevio.voiceSender;

/** Encodes 16-bit linear PCM to G.711 u-law, one byte per sample. */
public class TConversionTool {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	public static void pcm162ulaw(byte[] inBuffer, int inByteOffset, byte[] outBuffer, int outByteOffset, int sampleCount, boolean bigEndian) {
		for (int i = 0; i < sampleCount; i++) {
			int b = inByteOffset + 2 * i;
			// The high byte keeps its sign and the low byte is masked, so big-endian bytes 0xFF,
			// 0xFE give -2.
			int sample = bigEndian ? (inBuffer[b] << 8) | (inBuffer[b + 1] & 0xff)
					: (inBuffer[b + 1] << 8) | (inBuffer[b] & 0xff);
			outBuffer[outByteOffset + i] = linear2ulaw(sample);
		}
	}

	private static byte linear2ulaw(int sample) {
		int sign = (sample >> 8) & 0x80;
		if (sign != 0)
			sample = -sample;
		if (sample > CLIP)
			sample = CLIP;
		sample += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (sample >> (exponent + 3)) & 0x0f;
		// Example: sample 0 becomes 132 after the bias, the loop stops at exponent 0 with mantissa
		// 0, and the inverted result is 0xFF.
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}
}
