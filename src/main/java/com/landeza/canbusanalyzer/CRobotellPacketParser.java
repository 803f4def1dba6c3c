/*
 * Turns a stream of received bytes into CAN frames. putByte feeds each byte into a buffer that
 * drops escape bytes and holds the latest 21 bytes. When that buffer is full and the stored byte
 * is 0x55, parse checks the framing and the checksum, builds a frame, and passes it to the handler
 * as a service frame or a data frame. A successful parse clears the buffer; a failed one leaves it
 * to slide forward byte by byte.
 */
package com.landeza.canbusanalyzer;

import android.os.SystemClock;

public class CRobotellPacketParser {

	private static final byte SYMBOL_END = 0x55;

	public interface IOnFrameGotHandler {
		void OnServiceFrameGot(CCanBusInterfaceCustom.CCanFrame frame);

		void OnDataFrameGot(CCanBusInterfaceCustom.CCanFrame frame);
	}

	// =============================================================================================

	protected int mCsErrorCounter;

	/**
	 * Stays null until setOnFrameGotEvent is called. Until then, valid packets are still checked
	 * but their frames are dropped.
	 */
	private IOnFrameGotHandler  mOnFrameGotHandler;
	private CRobotellPacketBuffer mBuffer;
	/**
	 * The time origin, in elapsedRealtime milliseconds, that is set by fixStartTimeStamp.
	 */
	private long mStartTimeStamp;
	private byte[] mData; // raw packet data with escape symbols removed
	private byte[] mPayloadData; // only payload in simple format (without escaped symbols)

	// =============================================================================================

	public CRobotellPacketParser() {
		mOnFrameGotHandler = null;
		mBuffer = new CRobotellPacketBuffer();
		mData = new byte[CRobotellGeneral.PACKET_SIZE];
		mPayloadData = new byte[CRobotellGeneral.PAYLOAD_SIZE];
	}

	/**
	 * Call this at the start of a capture. It zeroes the checksum and escape counters and resets
	 * the time origin.
	 */
	public void fixStartTimeStamp() {
		mCsErrorCounter = 0;
		mBuffer.resetCounters();
		mStartTimeStamp = SystemClock.elapsedRealtime();
	}

	public int getCsErrorCounter() {
		return mCsErrorCounter;
	}

	public int getEscapeCounter() {
		return mBuffer.getEscapeCounter();
	}

	/**
	 * Returns false on a bad start or end marker or on a checksum mismatch. Only a checksum
	 * mismatch is counted.
	 */
	private boolean parse() {
		boolean result = true;
		mBuffer.fillData(mData);
		// check start two bytes
		if ((mData[0] != (byte) 0xAA) || (mData[1] != (byte) 0xAA)) {
			result = false;
		}
		// check end two bytes
		if ((mData[CRobotellGeneral.PACKET_SIZE - 2] != SYMBOL_END)
				|| (mData[CRobotellGeneral.PACKET_SIZE - 1] != SYMBOL_END)) {
			result = false;
		}
		if (result) {
			// copy only payload without start/end symbols
			System.arraycopy(mData, 2, mPayloadData, 0, CRobotellGeneral.PAYLOAD_SIZE);
			// check checksum (byte following the payload)
			byte checkSum = 0;
			// The checksum is the byte sum of the 16 payload bytes, wrapping at 256. For example,
			// a sum of 0x1F3 gives 0xF3.
			for (byte payloadByte : mPayloadData) {
				checkSum += payloadByte;
			}
			if (checkSum == mData[CRobotellGeneral.PACKET_SIZE - 3]) {
				// The payload is laid out as ID at 0-3, data at 4-11, length at 12, service flag
				// at 13, extended flag at 14 and request flag at 15. TimeStamp is the elapsed
				// milliseconds times 10, so 250 ms gives 2500.
				CCanBusInterfaceCustom.CCanFrame frame = new CCanBusInterfaceCustom.CCanFrame();
				// frame ID (4 bytes)
				frame.ID = CTools.getDWordFromBytes(mPayloadData, 0);
				// frame data
				System.arraycopy(mPayloadData, 4, frame.Data, 0, 8);
				// frame data len
				frame.Len = mPayloadData[12];
				// frame is standard
				frame.isStandard = (mPayloadData[14] == 0x00);
				// frame is request
				frame.RTR = (mPayloadData[15] == 0x01);
				// timestamp
				frame.TimeStamp = (int) (SystemClock.elapsedRealtime() - mStartTimeStamp) * 10;
				// frame received
				if (mPayloadData[13] == (byte) 0xFF) {
					// Byte 13 must equal 0xFF for a service frame. Any other value is treated as a
					// data frame.
					if (mOnFrameGotHandler != null) {
						mOnFrameGotHandler.OnServiceFrameGot(frame);
					}
				} else {
					if (mOnFrameGotHandler != null) {
						mOnFrameGotHandler.OnDataFrameGot(frame);
					}
				}
			} else {
				mCsErrorCounter = mCsErrorCounter + 1;
				result = false;
			}
		}
		return result;
	}

	public boolean putByte(byte b) {
		boolean result = false;
		if (mBuffer.put(b)) {
			// Escape bytes never reach this point, because put returns false for them.
			if (b == SYMBOL_END) {
				result = parse();
				if (result) {
					// Clearing keeps this packet's bytes from being reused. After a failure the
					// buffer is not cleared, so the oldest byte drops out on the next put.
					mBuffer.clear(); // start collecting the next packet
				}
			}
		}
		return result;
	}

	public void setOnFrameGotEvent(IOnFrameGotHandler onFrameGotHandler) {
		mOnFrameGotHandler = onFrameGotHandler;
	}

	/**
	 * The logger receives the bytes pushed out of the full buffer.
	 */
	public void setGarbageLogger(CGarbageLogger garbage) {
		mBuffer.setGarbageLogger(garbage);
	}

	public CGarbageLogger getGarbageLogger() {
		return mBuffer.getGarbageLogger();
	}

}
