/*
 * A packet is 21 bytes: 2 start, 16 payload, 1 checksum and 2 end.
 */
package com.landeza.canbusanalyzer;

public class CRobotellGeneral {

	public static final int PACKET_SIZE  = 21;
	public static final int PAYLOAD_SIZE = PACKET_SIZE - 5;

}
