/*
 * Keeps the CAN frames to send as CHANNEL_COUNT ordered lists. The lists are held in memory and
 * mirrored in one SQLite table, and one shared instance is reached through getInstance. The
 * constructor reads every list once. After that, list changes (add, insert, remove, move) are
 * applied to memory first and then written to the table by a private helper, each in its own
 * transaction. Edits and active toggles made directly on an item reach the table only through
 * notifySendItemChanged and notifySendItemStateChanged. Each list also keeps a queue of requested
 * frame IDs: pushRequest records an ID, and popSendItemByRequest later turns it into the matching
 * on-request item.
 */
package com.landeza.canbusanalyzer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CSendHolder {

    /**
     * Values stored in the send_type column; getItemByRequest only matches SEND_TYPE_ON_REQUEST
     * items, and getTypeStr gives each a label.
     */
    public final static int SEND_TYPE_SINGLE = 0;
    public final static int SEND_TYPE_PERIODIC = 1;
    public final static int SEND_TYPE_ON_REQUEST = 2;

    /**
     * Period given to new items, in milliseconds as getTypeStr labels it.
     */
    protected static final int DEFAULT_ITEM_PERIOD = 1000;

    /**
     * Number of lists the constructor builds; a list number is an index from 0 to CHANNEL_COUNT -
     * 1 and is stored in the list_no column.
     */
    public final static int CHANNEL_COUNT = 2;

    private SQLiteDatabase mDB = null;
    private String mDbTableName = CDatabaseHelper.TABLE_NAME_SEND_ITEMS;
    /**
     * Profile written to new rows and used to filter loading; nothing in this class changes it
     * from 0.
     */
    private int mProfileId = 0;

    private static CSendHolder sSendHolder = null;
    /**
     * One CSendList per channel, where the index equals the list number.
     */
    private ArrayList<CSendList> mList;

    /**
     * Loads each channel's list from the database once, at first use, for profile mProfileId;
     * later database changes are not re-read.
     */
    private CSendHolder() {
        mDB = CDatabaseHelper.getInstance().getWritableDatabase();

        mList = new ArrayList<CSendList>();

        for (int i = 0; i < CHANNEL_COUNT; i++) {

            CSendList list = new CSendList(i);
            loadListFromDb(list, i);
            mList.add(list);
        }
    }

    /**
     * Creates the single instance on the first call, which also loads every list from the
     * database; later calls return that same object.
     */
    public static CSendHolder getInstance() {
        if (sSendHolder == null)
            sSendHolder = new CSendHolder();
        return sSendHolder;
    }

    /**
     * Returns the live list object, so changes made through its own methods touch memory only and
     * are not written to the table.
     */
    public CSendList getSendList(int listNo) {
        if (listNo >= 0 && listNo < mList.size())
            return mList.get(listNo);
        return null;
    }

    public int getSendListCount(int listNo) {
        if (listNo >= 0 && listNo < mList.size())
            return mList.get(listNo).getCount();
        else
            return 0;
    }

    /**
     * Returns null when the list number or the item number is out of range.
     */
    public CSendItem getSendItem(int listNo, int itemNo) {
        // getSendListCount returns 0 for an invalid list number, so this one range test also
        // rejects a bad listNo before mList.get is reached.
        if (itemNo >= 0 && itemNo < getSendListCount(listNo))
            return mList.get(listNo).getList().get(itemNo);
        else
            return null;
    }

    /**
     * On an exception the transaction is rolled back and the message is only logged, so callers
     * see no error.
     */
    private void deleteSendItemFromDb(int itemId) {
        String sSql = "";

        mDB.beginTransaction();
        try {
            sSql = "DELETE FROM " + mDbTableName + " WHERE " +
                    "id=" + Integer.toString(itemId);
            mDB.execSQL(sSql);
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(CGeneral.APP_TAG, e.getMessage());
        } finally {
            mDB.endTransaction();
        }
    }

    public boolean removeSendItem(int listNo, int itemNo) {
        if (listNo >= 0 && listNo < mList.size()) {
            // The id is read before removal, because removing shifts later items down and itemNo
            // would then point at a different item.
            CSendItem si = getSendItem(listNo, itemNo);
            int itemId = 0;

            if (si != null)
                itemId = si.getId();

            boolean res = mList.get(listNo).remove(itemNo);

            // The row is deleted only when the in-memory removal succeeded. Remaining rows keep
            // their old position values, leaving a gap such as 0, 2, 3, which still loads in the
            // same order because loading sorts by position.
            if (res)
                deleteSendItemFromDb(itemId);

            return res;
        } else
            return false;
    }

    /**
     * Appends this profile's rows for the given list number in ascending position order; column
     * indexes are looked up once before the loop, and an empty result leaves the list empty.
     */
    private void loadListFromDb(CSendList list, int listNo) {
        String sql = "SELECT * FROM " + mDbTableName +
                " WHERE profile=" + Integer.toString(mProfileId) +
                " AND list_no=" + Integer.toString(listNo) +
                " ORDER BY position";
        Cursor cursor = mDB.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            int fld_id = cursor.getColumnIndex("id");
            int fld_caption = cursor.getColumnIndex("caption");
            int fld_send_type = cursor.getColumnIndex("send_type");
            int fld_period = cursor.getColumnIndex("period");
            int fld_frame_id = cursor.getColumnIndex("frame_id");
            int fld_is_request = cursor.getColumnIndex("is_request");
            int fld_is_standard = cursor.getColumnIndex("is_standard");
            int fld_len = cursor.getColumnIndex("len");
            int[] fld_data = new int[8];
            for (int i = 0; i < 8; i++)
                fld_data[i] = cursor.getColumnIndex("d" + Integer.toString(i));
            int fld_active = cursor.getColumnIndex("active");

            do {
                CSendItem si = new CSendItem();
                CCanBusInterfaceCustom.CCanFrame frame = si.getFrame();

                si.setId(cursor.getInt(fld_id));
                si.setCaption(cursor.getString(fld_caption));
                si.setType(cursor.getInt(fld_send_type));
                si.setPeriod(cursor.getInt(fld_period));

                frame.ID = cursor.getInt(fld_frame_id);
                // Flags are stored as integers and only exactly 1 reads as true.
                frame.RTR = (cursor.getInt(fld_is_request) == 1);
                frame.isStandard = (cursor.getInt(fld_is_standard) == 1);
                frame.Len = cursor.getInt(fld_len);

                for (int i = 0; i < 8; i++) {
                    int ib = cursor.getInt(fld_data[i]);
                    // The write methods store bytes as signed values, so masking then casting
                    // round-trips: byte 0xC8 is written as -56, -56 & 0xff gives 200, and casting
                    // 200 back to byte gives -56 again.
                    frame.Data[i] = (byte)(ib & 0xff);
                }

                si.setActive(cursor.getInt(fld_active) == 1);

                list.add(si);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Rewrites position for every item to its current index inside one transaction, so a failure
     * part way rolls back every update; mList.get throws for a bad listNo, so callers check the
     * range first.
     */
    private void saveListPositionToDb(int listNo) {
        CSendList list = mList.get(listNo);
        if (list == null)
            return;

        String sSql = "";

        mDB.beginTransaction();
        try {
            for (int i = 0; i < list.getCount(); i++) {
                CSendItem si = list.getList().get(i);
                // Rows are matched by id, so every item must already carry its database id.
                sSql = "UPDATE " + mDbTableName + " SET " +
                        "position=" + Integer.toString(i) +
                        " WHERE id=" + Integer.toString(si.getId());
                mDB.execSQL(sSql);
            }
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(CGeneral.APP_TAG, e.getMessage());
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Persists only the active flag; every other field is left as stored.
     */
    private void saveItemStateToDb(CSendItem si) {
        String sSql = "";

        mDB.beginTransaction();
        try {
            sSql = "UPDATE " + mDbTableName + " SET " +
                    "active=" + CDatabaseHelper.sqlBool(si.isActive()) +
                    " WHERE id=" + Integer.toString(si.getId());
            mDB.execSQL(sSql);
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(CGeneral.APP_TAG, e.getMessage());
        } finally {
            mDB.endTransaction();
        }
    }

    private void saveItemPositionToDb(CSendItem si, int position) {
        String sSql = "";

        mDB.beginTransaction();
        try {
            sSql = "UPDATE " + mDbTableName + " SET " +
                    "position=" + Integer.toString(position) +
                    " WHERE id=" + Integer.toString(si.getId());
            mDB.execSQL(sSql);
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(CGeneral.APP_TAG, e.getMessage());
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Returns the largest id in the whole table, or 0 when the table is empty, since MAX then
     * yields NULL.
     */
    private int getLastItemIdFromDb() {
        int itemId = 0;
        String sql = "SELECT MAX(id) FROM " + mDbTableName;
        Cursor cursor = mDB.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            if (!cursor.isNull(0))
                itemId = cursor.getInt(0);
        }
        cursor.close();

        return itemId;
    }

    /**
     * Writes every editable field except active and position, matched by id; frame bytes go out as
     * signed values, e.g. 0xFF as -1.
     */
    public void updateItemToDb(CSendItem si) {
        CCanBusInterfaceCustom.CCanFrame frame = si.getFrame();
        String sSql = "";

        mDB.beginTransaction();
        try {
            sSql = "UPDATE " + mDbTableName + " SET " +
                    "caption=" + CDatabaseHelper.sqlStr(si.getCaption()) + "," +
                    "send_type=" + Integer.toString(si.getType()) + "," +
                    "period=" + Integer.toString(si.getPeriod()) + "," +
                    "frame_id=" + Integer.toString(frame.ID) + "," +
                    "is_request=" + CDatabaseHelper.sqlBool(frame.RTR) + "," +
                    "is_standard=" + CDatabaseHelper.sqlBool(frame.isStandard) + "," +
                    "len=" + Integer.toString(frame.Len) + "," +
                    "d0=" + Integer.toString(frame.Data[0]) + "," +
                    "d1=" + Integer.toString(frame.Data[1]) + "," +
                    "d2=" + Integer.toString(frame.Data[2]) + "," +
                    "d3=" + Integer.toString(frame.Data[3]) + "," +
                    "d4=" + Integer.toString(frame.Data[4]) + "," +
                    "d5=" + Integer.toString(frame.Data[5]) + "," +
                    "d6=" + Integer.toString(frame.Data[6]) + "," +
                    "d7=" + Integer.toString(frame.Data[7]) +
                    " WHERE id=" + Integer.toString(si.getId());
            mDB.execSQL(sSql);
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(CGeneral.APP_TAG, e.getMessage());
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * The INSERT has no position column, so the caller must set the position afterwards by the id
     * this method assigns.
     */
    private void addSendItemToDb(int listNo, CSendItem si) {
        CCanBusInterfaceCustom.CCanFrame frame = si.getFrame();
        // Stays true unless execSQL throws, so the id lookup below runs only after a committed
        // insert.
        boolean res = true;
        String sSql = "";

        mDB.beginTransaction();
        try {
            sSql = "INSERT INTO " + mDbTableName +
                    " (profile," +
                    "list_no," +
                    "caption," +
                    "send_type," +
                    "period," +
                    "frame_id," +
                    "is_request," +
                    "is_standard," +
                    "len," +
                    "d0," +
                    "d1," +
                    "d2," +
                    "d3," +
                    "d4," +
                    "d5," +
                    "d6," +
                    "d7," +
                    "active" +
                    ") VALUES (" +
                    Integer.toString(mProfileId) + "," +
                    Integer.toString(listNo) + "," +
                    CDatabaseHelper.sqlStr(si.getCaption()) + "," +
                    Integer.toString(si.getType()) + "," +
                    Integer.toString(si.getPeriod()) + "," +
                    Integer.toString(frame.ID) + "," +
                    CDatabaseHelper.sqlBool(frame.RTR) + "," +
                    CDatabaseHelper.sqlBool(frame.isStandard) + "," +
                    Integer.toString(frame.Len) + "," +
                    Integer.toString(frame.Data[0]) + "," +
                    Integer.toString(frame.Data[1]) + "," +
                    Integer.toString(frame.Data[2]) + "," +
                    Integer.toString(frame.Data[3]) + "," +
                    Integer.toString(frame.Data[4]) + "," +
                    Integer.toString(frame.Data[5]) + "," +
                    Integer.toString(frame.Data[6]) + "," +
                    Integer.toString(frame.Data[7]) + "," +
                    CDatabaseHelper.sqlBool(si.isActive()) +
                    ")";
            mDB.execSQL(sSql);
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(CGeneral.APP_TAG, e.getMessage());
            res = false;
        } finally {
            mDB.endTransaction();
        }
        if (res) // если функция закончила операцию успешно
            si.setId( getLastItemIdFromDb() ); // определяем и устанавливаем ID вставленного шаблона
    }

    /**
     * The item must already carry its row id, set on load or by addSendItemToDb, since the update
     * is matched by id.
     */
    public void notifySendItemChanged(CSendItem si) {
        // сохраняем изменения в БД
        updateItemToDb(si);
    }

    public void notifySendItemStateChanged(CSendItem si) {
        // сохраняем состояние в БД
        saveItemStateToDb(si);
    }

    /**
     * Order matters here. The row is inserted first so the item gets its id, and only then can the
     * position update find it. The position is the last index, e.g. 3 when the list now holds 4
     * items. A bad list number returns false and changes nothing.
     */
    public boolean addSendItem(int listNo, CSendItem si) {
        boolean res;

        if (listNo >= 0 && listNo < mList.size()) {
            mList.get(listNo).add(si);

            addSendItemToDb(listNo, si);

            saveItemPositionToDb(si, mList.get(listNo).getCount() - 1);

            res = true;
        } else
            res = false;
        return res;
    }

    /**
     * Places si right after itemNo: itemNo = -1 inserts at the front and itemNo = count - 1
     * appends, while ArrayList.add throws IndexOutOfBoundsException when itemNo + 1 lies outside
     * 0..count. Every position is rewritten because the insertion shifts all later items; e.g.
     * inserting after item 0 of three moves the old items 1 and 2 to positions 2 and 3.
     */
    public boolean insertSendItem(int listNo, int itemNo, CSendItem si) {
        boolean res;

        if (listNo >= 0 && listNo < mList.size()) {
            mList.get(listNo).insert(itemNo + 1, si);

            addSendItemToDb(listNo, si);

            saveListPositionToDb(listNo);

            res = true;
        } else
            res = false;
        return res;
    }

    /**
     * Positions are rewritten only when moveItem actually swapped two items; a refused move leaves
     * both memory and table untouched.
     */
    public boolean moveSendItem(int listNo, int itemNo, boolean moveUp) {
        if (listNo >= 0 && listNo < mList.size()) {
            boolean res = mList.get(listNo).moveItem(itemNo, moveUp);

            if (res)
                saveListPositionToDb(listNo);

            return res;
        } else
            return false;
    }

    /**
     * CSendItem is an inner class bound to a holder instance, so outside code gets new items here
     * instead of writing holder.new CSendItem().
     */
    public CSendItem createNewSendItem() {
        return new CSendItem();
    }

    /**
     * Returns null for a bad list number, an empty request queue, or a request with no matching
     * item.
     */
    public CSendItem popSendItemByRequest(int listNo) {
        if (listNo >= 0 && listNo < mList.size())
            return mList.get(listNo).popItemByRequest();
        else
            return null;
    }

    /**
     * Requests for a bad list number are ignored.
     */
    public void pushRequest(int listNo, int frameID, boolean isStandardFrame) {
        if (listNo >= 0 && listNo < mList.size())
            mList.get(listNo).pushRequest(frameID, isStandardFrame);
    }

    /**
     * Changes only the frames held in memory; see CSendList.setCanModeStandard.
     */
    public void setCanModeStandard(int listNo, boolean isStandardFrames) {
        if (listNo >= 0 && listNo < mList.size())
            mList.get(listNo).setCanModeStandard(isStandardFrames);
    }

    /**
     * One send template: caption, send type, period, active flag and the CAN frame, plus runtime
     * fields that are never written to the table.
     */
    public class CSendItem {
        private int mId;
        private String mCaption;
        private int mType;
        private boolean mIsActive = false;
        private int mPeriod = DEFAULT_ITEM_PERIOD;
        private CCanBusInterfaceCustom.CCanFrame mFrame = new CCanBusInterfaceCustom.CCanFrame();

        /**
         * Time of the last send from SystemClock.elapsedRealtime, in milliseconds since boot; it
         * stays 0, like mCount, until registerShot is first called.
         */
        private long mLastSendTick;
        private int mCount;
        private int mTag;

        public void setId(int value) {
            mId = value;
        }

        public int getId() {
            return mId;
        }

        public void setCaption(String value) {
            mCaption = value;
        }

        public String getCaption() {
            return mCaption;
        }

        public void setType(int value) {
            mType = value;
        }

        public int getType() {
            return mType;
        }

        public void setActive(boolean value) {
            mIsActive = value;
        }

        public boolean isActive() {
            return mIsActive;
        }

        /**
         * For periodic items the label adds the period and the unit; e.g. period 500 gives the
         * periodic label, a space, 500, a space and the millisecond unit. A type outside the three
         * constants keeps the fallback string.
         */
        public String getTypeStr() {
            String s = "unkonwn";

            switch (mType) {
                case CSendHolder.SEND_TYPE_SINGLE:
                    s = CGeneral.getResString(R.string.str_send_item_type_single);
                    break;
                case CSendHolder.SEND_TYPE_PERIODIC:
                    s = CGeneral.getResString(R.string.str_send_item_type_periodic) +
                            " " + Integer.toString(mPeriod) +
                            " " + CGeneral.getResString(R.string.str_measure_unit_msec);
                    break;
                case CSendHolder.SEND_TYPE_ON_REQUEST:
                    s = CGeneral.getResString(R.string.str_send_item_type_on_request);
                    break;
            }

            return s;
        }

        /**
         * Replaces the frame object itself, whereas loadListFromDb fills the frame from getFrame
         * in place.
         */
        public void setFrame(CCanBusInterfaceCustom.CCanFrame value) {
            mFrame = value;
        }

        public CCanBusInterfaceCustom.CCanFrame getFrame() {
            return mFrame;
        }

        public void setPeriod(int value) {
            mPeriod = value;
        }

        public int getPeriod() {
            return mPeriod;
        }

        public int getCount() {
            return mCount;
        }

        private void incCount() {
            mCount++;
        }

        /**
         * Stamps the current time and counts one more send, both in memory only.
         */
        public void registerShot() {
            mLastSendTick = SystemClock.elapsedRealtime();
            incCount();
        }

        public long getLastSendTick() {
            return mLastSendTick;
        }
    }

    /**
     * One channel's ordered items plus a queue of pending request frame IDs. Its methods change
     * memory only; persistence is done by the CSendHolder methods that call them.
     */
    public class CSendList {
        private ArrayList<CSendItem> mList;
        /**
         * A ConcurrentLinkedQueue, so IDs can be added and polled from different threads without
         * extra locking.
         */
        private Queue<Integer> mReqQueue;
        /**
         * Defaults to false, so pushRequest accepts only extended-frame requests until
         * setCanModeStandard sets it.
         */
        private boolean mIsCanModeStandard;

        private int mTag;


        public CSendList(int tag) {
            super();

            mTag = tag;

            mList = new ArrayList<CSendItem>();
            mReqQueue = new ConcurrentLinkedQueue<Integer>();
        }

        public void load() {

        }

        public void add(CSendItem si) {
            mList.add(si);
        }

        /**
         * index must be within 0..size, as ArrayList.add requires.
         */
        public void insert(int index, CSendItem si) {
            mList.add(index, si);
        }

        public ArrayList<CSendItem> getList() {
            return mList;
        }

        public int getCount() {
            return mList.size();
        }

        public boolean remove(int itemNo) {
            if (itemNo >= 0 && itemNo < mList.size()) {
                mList.remove(itemNo);
                return true;
            } else
                return false;
        }

        /**
         * Valid moves are up from index 1 to the last, and down from index 0 to the one before the
         * last. Anything else returns false with the list unchanged.
         */
        public boolean moveItem(int itemNo, boolean moveUp) {
            if ((moveUp && (itemNo > 0) && itemNo < mList.size())
                    || (!moveUp && itemNo >= 0 && itemNo < (mList.size() - 1))
                    ) {
                // swap with the neighbour above or below
                int index2 = moveUp ? (itemNo - 1) : (itemNo + 1);

                CSendItem si = mList.get(itemNo);
                mList.set(itemNo, mList.get(index2));
                mList.set(index2, si);
                return true;
            } else
                return false;
        }

        /**
         * Returns the first item in list order that is active, of on-request type and has the
         * given ID, or null when none does; the frame's standard or extended flag is not compared.
         */
        public CSendItem getItemByRequest(int frameId) {
            CSendItem res = null;
            Iterator<CSendItem> itemIterator = mList.iterator();
            while (itemIterator.hasNext()) {
                CSendItem si = itemIterator.next();
                CCanBusInterfaceCustom.CCanFrame frame = si.getFrame();
                if (si.isActive() &&
                        si.getType() == CSendHolder.SEND_TYPE_ON_REQUEST &&
                        frame.ID == frameId
                        ) {
                    res = si;
                    break;
                }
            }
            return res;
        }

        /**
         * Sets the list's mode and overwrites isStandard on every item's frame in memory; the
         * table keeps the old values until each item is written again through updateItemToDb.
         */
        public void setCanModeStandard(boolean value) {
            mIsCanModeStandard = value;
            Iterator<CSendItem> itemIterator = mList.iterator();
            while (itemIterator.hasNext()) {
                CSendItem si = itemIterator.next();
                CCanBusInterfaceCustom.CCanFrame frame = si.getFrame();

                frame.isStandard = mIsCanModeStandard;
            }
        }

        /**
         * Drops requests whose frame format differs from the list's mode, e.g. a standard-frame
         * request while the mode is extended.
         */
        public void pushRequest(int frameId, boolean isStandardFrame) {
            if (isStandardFrame != mIsCanModeStandard)
                return;
            mReqQueue.add(frameId);
        }

        /**
         * Takes the oldest request, which is consumed even when no item matches, so the caller
         * gets null and that request is gone.
         */
        public CSendItem popItemByRequest() {
            if (!mReqQueue.isEmpty()) {
                int id = mReqQueue.poll();
                return getItemByRequest(id);
            } else
                return null;
        }
    }
}
