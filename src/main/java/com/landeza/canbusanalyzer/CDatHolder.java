package com.landeza.canbusanalyzer;

import java.util.ArrayList;

/**
 * Received and sent frames of each channel: a table with one row per frame ID and format, and a
 * trace in order. Filled from the read and send threads; readers get a copy.
 */
public class CDatHolder {

	private static CDatHolder sDatHolder = null;

	private ArrayList<CDatTable> mTables = new ArrayList<>();
	private ArrayList<CDatTrace> mTraces = new ArrayList<>();

	private CDatHolder() {
		for (int i = 0; i < CFlavorConst.CAN_CHANNEL_COUNT; i++) {
			mTables.add(new CDatTable());
			mTraces.add(new CDatTrace());
		}
	}

	public static synchronized CDatHolder getInstance() {
		if (sDatHolder == null)
			sDatHolder = new CDatHolder();
		return sDatHolder;
	}

	public CDatTable getTable(int index) {
		return mTables.get(index);
	}

	public CDatTrace getTrace(int index) {
		return mTraces.get(index);
	}

	/**
	 * The sender reuses a send item's frame object, so each entry keeps its own copy.
	 */
	private static CCanBusInterfaceCustom.CCanFrame copyFrame(CCanBusInterfaceCustom.CCanFrame frame) {
		CCanBusInterfaceCustom.CCanFrame result = new CCanBusInterfaceCustom.CCanFrame();
		System.arraycopy(frame.Data, 0, result.Data, 0, 8);
		result.Len = frame.Len;
		result.RTR = frame.RTR;
		result.isStandard = frame.isStandard;
		result.ID = frame.ID;
		result.TimeStamp = frame.TimeStamp;
		return result;
	}

	/**
	 * One row per frame ID and format: the last frame, how many came and the time between the
	 * last two, in tenths of ms as TimeStamp. A row is never changed, only replaced.
	 */
	public static class CTableRow {
		private final CCanBusInterfaceCustom.CCanFrame mFrame;
		private final int mCount;
		private final int mPeriod;

		private CTableRow(CCanBusInterfaceCustom.CCanFrame frame, int count, int period) {
			mFrame = frame;
			mCount = count;
			mPeriod = period;
		}

		public CCanBusInterfaceCustom.CCanFrame getFrame() {
			return mFrame;
		}

		public int getCount() {
			return mCount;
		}

		public int getPeriod() {
			return mPeriod;
		}
	}

	public static class CDatTable {
		private ArrayList<CTableRow> mRows = new ArrayList<>();

		public synchronized void add(CCanBusInterfaceCustom.CCanFrame frame) {
			CCanBusInterfaceCustom.CCanFrame copy = copyFrame(frame);
			for (int i = 0; i < mRows.size(); i++) {
				CTableRow row = mRows.get(i);
				if ((row.mFrame.ID == frame.ID) && (row.mFrame.isStandard == frame.isStandard)) {
					mRows.set(i, new CTableRow(copy, row.mCount + 1, frame.TimeStamp - row.mFrame.TimeStamp));
					return;
				}
			}
			mRows.add(new CTableRow(copy, 1, 0));
		}

		public synchronized ArrayList<CTableRow> getRows() {
			return new ArrayList<>(mRows);
		}
	}

	/**
	 * A trace entry: the frame and whether it was sent or received.
	 */
	public static class CTraceItem {
		private final CCanBusInterfaceCustom.CCanFrame mFrame;
		private final boolean mIsSent;

		private CTraceItem(CCanBusInterfaceCustom.CCanFrame frame, boolean isSent) {
			mFrame = frame;
			mIsSent = isSent;
		}

		public CCanBusInterfaceCustom.CCanFrame getFrame() {
			return mFrame;
		}

		public boolean isSent() {
			return mIsSent;
		}
	}

	public static class CDatTrace {
		private ArrayList<CTraceItem> mItems = new ArrayList<>();

		public synchronized void add(CCanBusInterfaceCustom.CCanFrame frame, boolean isSent) {
			mItems.add(new CTraceItem(copyFrame(frame), isSent));
		}

		public synchronized ArrayList<CTraceItem> getItems() {
			return new ArrayList<>(mItems);
		}
	}

}
