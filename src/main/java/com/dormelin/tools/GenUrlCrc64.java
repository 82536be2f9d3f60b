/*
 * Keyword turns the joined text of the chosen keywords into 64- and 32-bit fingerprints with
 * these. The 64-bit path reads a byte-at-a-time table built once in the static block.
 */
package com.dormelin.tools;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** CRC checksums of a string's UTF-8 bytes: CRC-64 (ECMA-182, reflected, as in XZ) and CRC-32. */
public class GenUrlCrc64 {
	private static final long POLY64_REFLECTED = 0xC96C5795D7870F42L;
	private static final long[] TABLE = new long[256];

	static {
		for (int i = 0; i < 256; i++) {
			long crc = i;
			for (int k = 0; k < 8; k++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ POLY64_REFLECTED : crc >>> 1;
			TABLE[i] = crc;
		}
	}

	public static long GenCrc64Long(String str) {
		long crc = -1L;
		for (byte b : str.getBytes(StandardCharsets.UTF_8))
			crc = TABLE[(int) (crc ^ b) & 0xff] ^ (crc >>> 8);
		return ~crc;
	}

	public static int GenCrc32(String str) {
		CRC32 crc = new CRC32();
		crc.update(str.getBytes(StandardCharsets.UTF_8));
		// CRC32 keeps the checksum in the low 32 bits of a long, and the cast keeps exactly those
		// bits, so the result may be negative.
		return (int) crc.getValue();
	}
}
