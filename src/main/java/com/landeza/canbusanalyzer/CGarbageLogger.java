/*
 * Collects raw bytes as hex text. putByte adds to the current line, fix closes that line into the
 * list, and getCount and getLogStr read the stored lines.
 */
package com.landeza.canbusanalyzer;

import java.util.ArrayList;

public class CGarbageLogger {

	private ArrayList<String> mList;
	private String            mCurrent;

	// =============================================================================================

	public CGarbageLogger() {
		mList = new ArrayList<>();
		mCurrent = "";
	}

	public void putByte(byte b) {
		if (mCurrent.length() > 0) {
			// Each byte is written as two uppercase hex digits separated by spaces. For example,
			// 0x0A followed by 0xFF gives "0A FF".
			mCurrent += String.format(" %02X", b);
		} else {
			mCurrent = String.format("%02X", b);
		}
	}

	public void fix() {
		// An empty line is never stored, so repeated fix calls add no blank entries.
		if (mCurrent.length() > 0) {
			mList.add(mCurrent); // add item to list
			mCurrent = ""; // clear buffer for next block
		}
	}

	public void clear() {
		mList.clear();
		mCurrent = "";
	}

	public int getCount() {
		return mList.size();
	}

	public String getLogStr(int idx) {
		// An index out of range returns "Error" instead of throwing.
		String result = "Error";
		if ((idx >= 0) && (idx < mList.size())) {
			result = mList.get(idx);
		}
		return result;
	}

}
