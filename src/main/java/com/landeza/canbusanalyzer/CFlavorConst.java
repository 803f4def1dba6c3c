package com.landeza.canbusanalyzer;

/**
 * Build-specific constants for this device flavor.
 */
public class CFlavorConst {

	// device specific constants
	public static final int CAN_CHANNEL_COUNT = 1;

}
