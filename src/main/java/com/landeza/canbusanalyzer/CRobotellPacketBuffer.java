package com.landeza.canbusanalyzer;

/**
 * Ring buffer holding the last 21 unescaped bytes, used to find a packet boundary in the byte
 * stream.
 */
public class CRobotellPacketBuffer {
	private static final byte SYMBOL_ESCAPE = (byte) 0xA5;

	private byte[] mBuf;
	private int mCount;
	private int mPosStart;
	private int mPosEnd;
	private boolean mEscapeActive;
	/**
	 * Bit mask with one bit per ring slot, marking slots whose byte arrived escaped so logged
	 * garbage can show the escape byte again; 21 slots fit in an int.
	 */
	private int mEscapeFlag;
	private int mEscapeCounter;

	private CGarbageLogger mGarbageLogger = null;

	// =============================================================================================

	public CRobotellPacketBuffer() {
		mBuf = new byte[CRobotellGeneral.PACKET_SIZE];

		clear();
		resetCounters();
	}

	public void resetCounters() {
		mEscapeCounter = 0;
	}

	public int getEscapeCounter() {
		return mEscapeCounter;
	}

	public void clear() {
		mPosStart = 0;
		mPosEnd = 0;
		mCount = 0;
		mEscapeActive = false;
		mEscapeFlag = 0;
		// garbage part
		if (mGarbageLogger != null) {
			// force save previous data
			mGarbageLogger.fix();
		}
	}

	public boolean isFull() {
		return (mCount >= CRobotellGeneral.PACKET_SIZE);
	}

	/**
	 * Returns true once 21 bytes are buffered. From then on, each new byte overwrites the oldest
	 * one, which is logged as garbage if a logger is set.
	 */
	public boolean put(byte b) {
		// bit mask of the current position
		int currentPos = 1 << mPosEnd;
		if ((mGarbageLogger != null) && isFull() && ((b != SYMBOL_ESCAPE) || mEscapeActive)) {
			// logging
			if ((mEscapeFlag & currentPos) != 0) {
				// symbol at this position was escaped, log the escape byte too
				mGarbageLogger.putByte(SYMBOL_ESCAPE);
				// clear flag of current position
				mEscapeFlag &= ~currentPos;
			}
		}

		// A single escape byte is dropped and the next byte is stored literally, so A5 A5 stores
		// one 0xA5.
		if ((b == SYMBOL_ESCAPE) && !mEscapeActive) {
			mEscapeActive = true;
			// statistics
			mEscapeCounter++;
			// the current symbol should NOT be put (reason for return false)
			return false;
		} else {
			// the flag of this position now marks the new byte, once the old one's escape is logged
			if (mEscapeActive)
				mEscapeFlag |= currentPos;
			mEscapeActive = false;
		}
		// garbage part
		if ((mGarbageLogger != null) && isFull()) {
			mGarbageLogger.putByte(mBuf[mPosEnd]);
		}
		// end of garbage part
		mBuf[mPosEnd] = b;
		mPosEnd = mPosEnd + 1;
		if (mPosEnd >= CRobotellGeneral.PACKET_SIZE) {
			mPosEnd = 0;
		}
		mCount = mCount + 1;
		if (isFull()) {
			// When full, the oldest byte sits at the write position, so the packet starts there.
			mPosStart = mPosEnd;
		}
		// indicate that buffer is full
		return isFull();
	}

	/**
	 * Copies the ring out in arrival order; buf must hold at least 21 bytes.
	 */
	public void fillData(byte[] buf) {
		if (mPosStart == 0) { // special case, but very often
			System.arraycopy(mBuf, 0, buf, 0, CRobotellGeneral.PACKET_SIZE);
		} else {
			int partLen = CRobotellGeneral.PACKET_SIZE - mPosStart;
			System.arraycopy(mBuf, mPosStart, buf, 0, partLen);
			System.arraycopy(mBuf, 0, buf, partLen, CRobotellGeneral.PACKET_SIZE - partLen);
		}
	}

	public void setGarbageLogger(CGarbageLogger garbage) {
		mGarbageLogger = garbage;
	}

	public CGarbageLogger getGarbageLogger() {
		return mGarbageLogger;
	}

}
