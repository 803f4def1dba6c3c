package com.landeza.canbusanalyzer;

public class CTools {

	/**
	 * Four bytes little-endian, the adapter's byte order for IDs and config values.
	 */
	public static int getDWordFromBytes(byte[] buf, int offset) {
		return (buf[offset] & 0xFF)
				| ((buf[offset + 1] & 0xFF) << 8)
				| ((buf[offset + 2] & 0xFF) << 16)
				| ((buf[offset + 3] & 0xFF) << 24);
	}

	public static void setDWordToBytes(int value, byte[] buf, int offset) {
		for (int i = 0; i < 4; i++) {
			buf[offset + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * Decimal text to int; empty or unparsable text gives defValue.
	 */
	public static int strToInt(String s, int defValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/**
	 * Hexadecimal text to int; empty or unparsable text gives defValue.
	 */
	public static int hexStrToInt(String s, int defValue) {
		try {
			return Integer.parseInt(s.trim(), 16);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

}
