package com.landeza.canbusanalyzer;

public class CRobotellPacket {

	// 	Service frame IDs
	public static final int SERVICE_ID_INIT     = 0x01FFFEFF; // ID для сообщения аппаратной калибровки
	public static final int SERVICE_ID_SET_RATE = 0x01FFFED0; // ID для установки скорости соединения

	// abstract class for Robotell
	// payload structure:
	//   - frame ID - 4 bytes
	//   - frame data - 8 bytes
	//   - frame size - 1 byte
	//   - is service frame - 1 byte
	//   - is extended frame - 1 byte
	//   - is request frame - 1 byte
	// full packet structure:
	//   <0xAA> <0xAA> <payload> <checksum> <0x55> <0x55>
	//       2b          16b        1b         2b
	// payload and checksum bytes 0xAA, 0x55, 0xA5 are preceded by escape byte 0xA5
	protected static abstract class CPacketCustom {

		protected int     mId;
		protected boolean mIsService;
		protected boolean mIsExtended;
		protected boolean mIsRequest;
		protected int     mDataLen;
		protected byte[]  mPayloadData;
		protected byte[]  mData;

		public int getId() {
			return mId;
		}

		// =========================================================================================

		public CPacketCustom() {
			// One extra slot holds the checksum right after the 16 payload bytes.
			mPayloadData = new byte[CRobotellGeneral.PAYLOAD_SIZE+1];
			mData = new byte[8];
		}

		protected void fillPayload() {
			// move frame ID from mId variable to payload
			CTools.setDWordToBytes(mId, mPayloadData, 0);
			// move frame data
			System.arraycopy(mData, 0, mPayloadData, 4, 8);
			// frame size
			mPayloadData[12] = (byte) mDataLen;
			// service frame flag
			mPayloadData[13] = (byte) (mIsService ? 0xFF : 0x00);
			// extended frame flag
			mPayloadData[14] = (byte) (mIsExtended ? 1 : 0);
			// request frame flag
			mPayloadData[15] = (byte) (mIsRequest ? 1 : 0);
			// last byte of payload is checksum
			byte checkSumm = 0;
			// The checksum is the byte sum of the 16 payload bytes with wraparound, e.g. 0xF0 +
			// 0x20 = 0x10.
			for (int i = 0; i < CRobotellGeneral.PAYLOAD_SIZE; i++) {
				checkSumm += mPayloadData[i];
			}
			mPayloadData[CRobotellGeneral.PAYLOAD_SIZE] = checkSumm;
		}

		/**
		 * Subclasses fill mId, mData, the length and the flags here; getData calls it before
		 * fillPayload.
		 */
		protected abstract void setValues();

		public byte[] getData() {
			setValues();
			fillPayload();

			// 40 bytes covers the worst case: 4 framing bytes plus 17 bytes, each possibly
			// escaped, gives 38.
			byte[] tmpBuf = new byte[40];
			int    cnt = 0;

			// start symbol
			tmpBuf[cnt++] = (byte) 0xAA;
			tmpBuf[cnt++] = (byte) 0xAA;

			// payload
			for (byte payloadByte : mPayloadData) {
				// exclude symbols by escape sequence
				if ((payloadByte == (byte) 0xAA) || (payloadByte == (byte) 0x55) || (payloadByte == (byte) 0xA5)) {
					tmpBuf[cnt++] = (byte) 0xA5;
				}
				tmpBuf[cnt++] = payloadByte;
			}

			// end symbol
			tmpBuf[cnt++] = (byte) 0x55;
			tmpBuf[cnt++] = (byte) 0x55;

			// prepare result buffer
			byte[] result = new byte[cnt];
			System.arraycopy(tmpBuf, 0, result, 0, cnt);
			return result;
		}

	}

	// =============================================================================================

	public static class CPacketInit extends CPacketCustom {

		public CPacketInit() {
			mId = SERVICE_ID_INIT;
			mIsService = true;
		}

		/**
		 * Init packet with a fixed 8-byte body, where only byte 3 is 0x80.
		 */
		@Override
		protected void setValues() {
			mDataLen = 8;
			mData[0] = 0x00;
			mData[1] = 0x00;
			mData[2] = 0x00;
			mData[3] = (byte) 0x80;
			mData[4] = 0x00;
			mData[5] = 0x00;
			mData[6] = 0x00;
			mData[7] = 0x00;
			mIsRequest = false;
			mIsExtended = true;
		}

	}

	public static class CPacketSetRate extends CPacketCustom {

		private int mRate;

		public CPacketSetRate(int newRate) {
			mId = SERVICE_ID_SET_RATE;
			mIsService = true;
			mRate = newRate;
		}

		@Override
		protected void setValues() {
			// The rate is sent as a 4-byte value in the frame data.
			mDataLen = 4;
			CTools.setDWordToBytes(mRate, mData, 0);
			mIsRequest = false;
			mIsExtended = true;
		}

	}

	public static class CPacketFrame extends CPacketCustom {

		CCanBusInterfaceCustom.CCanFrame mFrame;

		public CPacketFrame(CCanBusInterfaceCustom.CCanFrame newFrame) {
			mFrame = newFrame;
		}

		@Override
		protected void setValues() {
			mId = mFrame.ID;
			mDataLen = mFrame.Len;
			System.arraycopy(mFrame.Data, 0, mData, 0, 8);
			mIsRequest = mFrame.RTR;
			mIsService = false;
			mIsExtended = !mFrame.isStandard;
		}

	}

}
