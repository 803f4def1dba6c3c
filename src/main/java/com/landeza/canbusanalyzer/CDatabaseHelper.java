/*
 * A single, lazily created SQLiteOpenHelper opens the database file analyzer.db at schema version
 * 1 and, when that file is first created, builds one table of send items. Each row holds a profile
 * and list number, a caption, a send type and period, the CAN frame fields (ID, request and
 * standard flags, length, eight data bytes), a position and an active flag. Other code uses the
 * public column-name constants to build queries, and uses sqlStr and sqlBool to turn values into
 * SQL literals. CGeneral.context must be set before the first getInstance call, because the
 * constructor reads it.
 */
package com.landeza.canbusanalyzer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CDatabaseHelper
		extends SQLiteOpenHelper {

	public static final String TABLE_NAME_SEND_ITEMS = "send_items";

	public static final String FIELD_NAME_ID         = "id";
	public static final String FIELD_NAME_PROFILE    = "profile";
	public static final String FIELD_NAME_LIST_NO    = "list_no";
	public static final String FIELD_NAME_CAPTION    = "caption";
	public static final String FIELD_NAME_TYPE       = "send_type";
	public static final String FIELD_NAME_PERIOD     = "period";
	public static final String FIELD_NAME_FRAME_ID   = "frame_id";
	public static final String FIELD_NAME_FRAME_REQ  = "is_request";
	public static final String FIELD_NAME_FRAME_STD  = "is_standard";
	public static final String FIELD_NAME_FRAME_LEN  = "len";
	public static final String FIELD_NAME_FRAME_D0   = "d0";
	public static final String FIELD_NAME_FRAME_D1   = "d1";
	public static final String FIELD_NAME_FRAME_D2   = "d2";
	public static final String FIELD_NAME_FRAME_D3   = "d3";
	public static final String FIELD_NAME_FRAME_D4   = "d4";
	public static final String FIELD_NAME_FRAME_D5   = "d5";
	public static final String FIELD_NAME_FRAME_D6   = "d6";
	public static final String FIELD_NAME_FRAME_D7   = "d7";
	public static final String FIELD_NAME_POSITION   = "position";
	public static final String FIELD_NAME_ACTIVE     = "active";

	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static CDatabaseHelper sDatabaseHelper = null;

	private static final String DATABASE_NAME = "analyzer.db";
	/**
	 * This is the version passed to SQLiteOpenHelper. Raising it makes the platform call onUpgrade
	 * for existing database files.
	 */
	private static final int    SCHEMA        = 1;


	private CDatabaseHelper() {
		super(CGeneral.context, DATABASE_NAME, null, SCHEMA);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// If execSQL throws, the message is logged and setTransactionSuccessful is skipped, so
		// endTransaction rolls the table creation back.
		try {
			db.beginTransaction();

			// Each of the eight data bytes gets its own INTEGER column, and the flag columns hold
			// 0 or 1, as produced by sqlBool.
			String sqlStatement = "CREATE TABLE "+TABLE_NAME_SEND_ITEMS+" (" +
					FIELD_NAME_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, " +
					FIELD_NAME_PROFILE+" INTEGER, " +
					FIELD_NAME_LIST_NO+" INTEGER, " +
					FIELD_NAME_CAPTION+" TEXT, " +
					FIELD_NAME_TYPE+" INTEGER, " +
					FIELD_NAME_PERIOD+" INTEGER, " +
					FIELD_NAME_FRAME_ID+" INTEGER, " +
					FIELD_NAME_FRAME_REQ+" INTEGER, " +
					FIELD_NAME_FRAME_STD+" INTEGER, " +
					FIELD_NAME_FRAME_LEN+" INTEGER, " +
					FIELD_NAME_FRAME_D0+" INTEGER, " +
					FIELD_NAME_FRAME_D1+" INTEGER, " +
					FIELD_NAME_FRAME_D2+" INTEGER, " +
					FIELD_NAME_FRAME_D3+" INTEGER, " +
					FIELD_NAME_FRAME_D4+" INTEGER, " +
					FIELD_NAME_FRAME_D5+" INTEGER, " +
					FIELD_NAME_FRAME_D6+" INTEGER, " +
					FIELD_NAME_FRAME_D7+" INTEGER, " +
					FIELD_NAME_POSITION+" INTEGER, " +
					FIELD_NAME_ACTIVE+" INTEGER)";

			db.execSQL(sqlStatement);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(CGeneral.APP_TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static CDatabaseHelper getInstance() {
		if (sDatabaseHelper == null) {
			sDatabaseHelper = new CDatabaseHelper();
		}
		return sDatabaseHelper;
	}

	/**
	 * Wraps the text in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 */
	public static String sqlStr(String s) {
		return "\""+s.replaceAll("\"", "\"\"")+"\"";
	}

	/**
	 * The Boolean is unboxed, so passing null throws a NullPointerException.
	 */
	public static String sqlBool(Boolean b) {
		return b ? "1" : "0";
	}

}
