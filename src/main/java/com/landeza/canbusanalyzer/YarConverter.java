package com.landeza.canbusanalyzer;

public class YarConverter {

	/**
	 * Two upper-case hex digits, e.g. (byte) 0x9A gives "9A".
	 */
	public static String ByteToHex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

}
