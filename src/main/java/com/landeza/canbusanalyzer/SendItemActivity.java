/*
 * Lets the user create, edit or duplicate one CAN frame send entry held in the shared CSendHolder.
 * onCreate reads the intent extras, then init fills the value fields from defaults or from the
 * existing item, and loadControls copies those fields into the views, so init must run first. On
 * Apply, checkFields reads the views back into the same fields and validates them, and apply
 * writes them into a holder item and then adds it, inserts it or reports the change, depending on
 * the dialog type. A hex keyboard is shifted above the focused group using offsets that are
 * measured once after each start.
 */
package com.landeza.canbusanalyzer;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.hexkeyboardlibrary.CHexKeyboard;

import java.util.ArrayList;

public class SendItemActivity extends BaseActivity {
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ITEM_POS = "item_pos";
    public static final String EXTRA_ITEM_CHANNEL = "item_channel";
    /**
     * True selects 11-bit identifiers and false 29-bit ones; a missing extra reads as false.
     */
    public static final String EXTRA_ITEM_CAN_STANDARD = "can_mode";

    public static final int DIALOG_TYPE_NEW = 0;
    public static final int DIALOG_TYPE_EDIT = 1;
    /**
     * Selects the title in loadControls and the holder call in apply; a missing extra reads as
     * DIALOG_TYPE_NEW.
     */
    public static final int DIALOG_TYPE_DUBLICATE = 2;

    private int mDialogType;
    /**
     * Item index on mItemChannel: the item loaded for edit or duplicate, and the insert position
     * for a duplicate.
     */
    private int mItemPos;
    private int mItemChannel;
    private boolean mIsCanStandard; // true - CAN 2.0A, false - CAN 2.0B

    private CSendHolder mSendHolder;

    // Controls
    private ViewGroup mGbMain, mGbFrameId, mGbData, mGbPeriod, mGbSendType;
    private Button mBtApply, mBtCancel;
    private TextView mTvTitle;
    private Spinner mSpSendType, mSpDataLen;
    private EditText mEdPeriod, mEdFrameId, mEdMnemonic;
    private CheckBox mCbIsRequest;
    /**
     * Index i matches data byte i of the frame.
     */
    private EditText[] mEdData = new EditText[8];

    CHexKeyboard mHexKeyboard;

    // Values
    private String mMnemonic;
    private int mSendType;
    private int mPeriod;
    private int mFrameId;
    private int mFrameLen;
    private boolean mFrameIsRequest;
    /**
     * Always eight bytes, but checkFields overwrites only the first mFrameLen; the rest keep their
     * values from init and are still copied into the frame by apply.
     */
    private byte[] mFrameData = new byte[8];
    /**
     * No control changes this, so a new item is active and an edited or duplicated item keeps its
     * source's state.
     */
    private boolean mIsActive; // Active send item

    // Other
    private String mErrorStr;
    /**
     * Reset in onStart so onShow measures the offsets again after each start.
     */
    private boolean mIsKbOffsetSet = false;
    /**
     * Each offset is the gap between a group's bottom edge and the bottom of mGbMain.
     */
    private int mKbOffsetId = 0, mKbOffsetData = 0, mKbOffsetSendType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_item);

        mSendHolder = CSendHolder.getInstance();

        mGbMain = findViewById(R.id.gbMain);
        mGbFrameId = findViewById(R.id.gbFrameId);
        mGbData = findViewById(R.id.gbData);
        mGbSendType = findViewById(R.id.gbType);
        mBtApply = findViewById(R.id.btApply);
        mBtCancel = findViewById(R.id.btCancel);
        mTvTitle = findViewById(R.id.tvTitle);
        mEdMnemonic = findViewById(R.id.edMnemonic);
        mSpSendType = findViewById(R.id.spType);
        mEdPeriod = findViewById(R.id.edPeriod);
        mEdFrameId = findViewById(R.id.edFrameId);
        mCbIsRequest = findViewById(R.id.cbRequest);
        mSpDataLen = findViewById(R.id.spDataLen);
        mEdData[0] = findViewById(R.id.edData0);
        mEdData[1] = findViewById(R.id.edData1);
        mEdData[2] = findViewById(R.id.edData2);
        mEdData[3] = findViewById(R.id.edData3);
        mEdData[4] = findViewById(R.id.edData4);
        mEdData[5] = findViewById(R.id.edData5);
        mEdData[6] = findViewById(R.id.edData6);
        mEdData[7] = findViewById(R.id.edData7);
        mGbPeriod = findViewById(R.id.gbPeriod);

        mBtApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apply();
            }
        });

        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without touching the holder.
                setResult(RESULT_CANCELED);
                SendItemActivity.this.finish();
            }
        });

        mSpSendType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the period group's visibility in step with the selected send type.
                updateSendType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Create keyboard
        mHexKeyboard = new CHexKeyboard(this, R.id.keyboardview);
        mHexKeyboard.setEventHandler(mKeyBoardEventHandler);

        // Register EditText with keyboard
        mHexKeyboard.registerEditText(R.id.edPeriod);
        mHexKeyboard.registerEditText(R.id.edFrameId);
        mHexKeyboard.registerEditText(R.id.edData0);
        mHexKeyboard.registerEditText(R.id.edData1);
        mHexKeyboard.registerEditText(R.id.edData2);
        mHexKeyboard.registerEditText(R.id.edData3);
        mHexKeyboard.registerEditText(R.id.edData4);
        mHexKeyboard.registerEditText(R.id.edData5);
        mHexKeyboard.registerEditText(R.id.edData6);
        mHexKeyboard.registerEditText(R.id.edData7);

        mDialogType = getIntent().getIntExtra(EXTRA_TYPE, DIALOG_TYPE_NEW);
        mItemChannel = getIntent().getIntExtra(EXTRA_ITEM_CHANNEL, 0);
        mItemPos = getIntent().getIntExtra(EXTRA_ITEM_POS, 0);
        mIsCanStandard = getIntent().getBooleanExtra(EXTRA_ITEM_CAN_STANDARD, false);

        // If the edit or duplicate target is missing, init returns early and leaves the value
        // fields at their defaults: zeros and a null mnemonic.
        init();
        loadControls();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mIsKbOffsetSet = false;
    }

    private CHexKeyboard.IEvents mKeyBoardEventHandler = new CHexKeyboard.IEvents() {
        @Override
        public void onShow(View view) {
            if (!mIsKbOffsetSet) {
                // Example: if mGbMain is 800 high and mGbFrameId ends at 300, the offset is 500,
                // and setMargins below gets a top margin of -500.
                mKbOffsetId = mGbMain.getHeight() - mGbFrameId.getBottom();
                mKbOffsetData = mGbMain.getHeight() - mGbData.getBottom();
                mKbOffsetSendType = mGbMain.getHeight() - mGbSendType.getBottom();

                mHexKeyboard.setWidth(mGbMain.getWidth());

                mIsKbOffsetSet = true;
            }

            // Data fields use the data offset, and the period field uses the send type group's
            // offset.
            int offset = mKbOffsetData;
            if (view == mEdFrameId) {
                offset = mKbOffsetId;
            } else if (view == mEdPeriod) {
                offset = mKbOffsetSendType;
            }

            mHexKeyboard.setMargins(0, -offset, 0, 0);

            if (view == mEdPeriod) {
                // The period is decimal and the ID and data are hex, which matches the parsers
                // used in checkFields.
                mHexKeyboard.setModeDec();
            } else {
                mHexKeyboard.setModeHex();
            }

            if (view == mEdFrameId) {
                // Three hex digits can reach 0xFFF, above the 11-bit limit, so checkFields still
                // checks the range.
                mHexKeyboard.setMaxLength(mIsCanStandard ? 3 : 8);
            } else {
                mHexKeyboard.clearMaxLength();
            }
        }
    };

    private void setErrorStr(String errStr) {
        mErrorStr = errStr;
    }

    /**
     * Reads every control into the value fields and stops at the first bad field, storing a
     * message and focusing that field. The period is checked only for periodic sends; otherwise
     * mPeriod keeps its init value.
     */
    private boolean checkFields() {
        mMnemonic = mEdMnemonic.getText().toString();
        mSendType = mSpSendType.getSelectedItemPosition();
        // The length spinner lists 0 to 8, so the position is the byte count.
        mFrameLen = mSpDataLen.getSelectedItemPosition();

        // Periodic send
        if (mSendType == CSendHolder.SEND_TYPE_PERIODIC) {
            // Text that can't be parsed gives 0, which is rejected along with negative values.
            int value = CTools.strToInt(mEdPeriod.getText().toString(), 0);
            if (value <= 0) {
                setErrorStr("Incorrect transmit period");
                mEdPeriod.requestFocus();
                return false;
            }

            mPeriod = value;
        }

        // Check frame ID and request
        int iMaxId = mIsCanStandard ? 2047 : 536870911;
        // The default -1 makes text that can't be parsed fail the range check.
        int value = CTools.hexStrToInt(mEdFrameId.getText().toString(), -1);
        if ((value < 0) || (value > iMaxId)) {
            setErrorStr("Incorrect frame id value");
            mEdFrameId.requestFocus();
            return false;
        } else {
            mFrameId = value;
        }

        mFrameIsRequest = mCbIsRequest.isChecked();

        // Check all bytes
        for (int i = 0; i < mFrameLen; i++) {
            // Data values are only checked for being non-negative; the mask keeps the low 8 bits,
            // so "1FF" is stored as 0xFF.
            value = CTools.hexStrToInt(mEdData[i].getText().toString(), -1);
            if (value < 0) {
                setErrorStr("Incorrect data value");
                mEdData[i].requestFocus();
                return false;
            } else {
                mFrameData[i] = (byte) (value & 0xFF);
            }
        }

        return true;
    }

    private void apply() {
        if (!checkFields()) {
            // mErrorStr was set by the checkFields call that failed.
            Toast toast = Toast.makeText(this, mErrorStr, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // Ok, we may append this send item to holder
        CSendHolder.CSendItem sendItem;
        if (mDialogType == DIALOG_TYPE_EDIT) {
            // Edit changes the holder's own item in place, while new and duplicate fill a fresh
            // item.
            sendItem = mSendHolder.getSendItem(mItemChannel, mItemPos);
        } else {
            sendItem = mSendHolder.createNewSendItem();
        }

        sendItem.setCaption(mMnemonic);
        sendItem.setType(mSendType);
        // Other send types leave the item's period untouched.
        if (mSendType == CSendHolder.SEND_TYPE_PERIODIC) {
            sendItem.setPeriod(mPeriod);
        }

        CCanBusInterfaceCustom.CCanFrame frame = sendItem.getFrame();
        frame.ID = mFrameId;
        frame.RTR = mFrameIsRequest;
        // The standard flag comes from the intent extra, not from the item being edited.
        frame.isStandard = mIsCanStandard;
        frame.Len = mFrameLen;
        // All eight bytes are copied whatever Len is.
        for (int i = 0; i < 8; i++) {
            frame.Data[i] = mFrameData[i];
        }

        sendItem.setActive(mIsActive);

        if (mDialogType == DIALOG_TYPE_NEW) {
            mSendHolder.addSendItem(mItemChannel, sendItem);
        } else if (mDialogType == DIALOG_TYPE_DUBLICATE) {
            // The copy goes in at the source item's position on the same channel.
            mSendHolder.insertSendItem(mItemChannel, mItemPos, sendItem);
        } else { // DIALOG_TYPE_EDIT
            // Edit only notifies, because the item already sits in the holder.
            mSendHolder.notifySendItemChanged(sendItem);
        }

        setResult(RESULT_OK);
        finish();
    }

    private void init() {
        // Set default values
        if (mDialogType == DIALOG_TYPE_NEW) {
            mMnemonic = "";
            mSendType = CSendHolder.SEND_TYPE_SINGLE;
            mPeriod = CSendHolder.DEFAULT_ITEM_PERIOD;
            mFrameId = 0;
            // A new item defaults to a single send of eight zero bytes with ID 0.
            mFrameLen = 8;
            mFrameIsRequest = false;
            for (int i = 0; i < 8; i++) {
                mFrameData[i] = 0;
            }
            mIsActive = true;
        } else {
            // Duplicate or edit
            CSendHolder.CSendItem sendItem = mSendHolder.getSendItem(mItemChannel, mItemPos);
            // Leaves the value fields unset, as noted in onCreate.
            if (sendItem == null) return;

            mMnemonic = sendItem.getCaption();
            mSendType = sendItem.getType();
            mPeriod = sendItem.getPeriod();

            // Frame
            CCanBusInterfaceCustom.CCanFrame frame = sendItem.getFrame();
            mFrameId = frame.ID;
            mFrameLen = frame.Len;
            mFrameIsRequest = frame.RTR;
            // Copies values, so later changes in the dialog don't touch the source frame until
            // apply.
            for (int i = 0; i < 8; i++) {
                mFrameData[i] = frame.Data[i];
            }

            mIsActive = sendItem.isActive();
        }
    }

    private void updateSendType() {
        // Spinner positions are compared directly with CSendHolder type constants, so the item
        // order in loadControls must match them.
        int i = mSpSendType.getSelectedItemPosition();
        // Period is shown only for periodic send
        if (i == CSendHolder.SEND_TYPE_PERIODIC) {
            mGbPeriod.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the group's space in the layout, so the other controls don't move.
            mGbPeriod.setVisibility(View.INVISIBLE);
        }
    }

    private void loadControls() {
        Resources res = getResources();

        // Dialog title
        String title = res.getString(R.string.cap_send_item_dialog) + ": ";
        switch (mDialogType) {
            case DIALOG_TYPE_NEW:
                title += res.getString(R.string.cap_send_item_dlg_new);
                break;
            case DIALOG_TYPE_EDIT:
                title += res.getString(R.string.cap_send_item_dlg_edit);
                break;
            case DIALOG_TYPE_DUBLICATE:
                title += res.getString(R.string.cap_send_item_dlg_dublicate);
                break;
            default:
                // An unknown type leaves only the caption and ": ".
                break;
        }
        mTvTitle.setText(title);
        mEdMnemonic.setText(mMnemonic);

        // Send type
        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(res.getString(R.string.str_send_item_type_single));
        spinnerArray.add(res.getString(R.string.str_send_item_type_periodic));
        spinnerArray.add(res.getString(R.string.str_send_item_type_on_request));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpSendType.setAdapter(adapter);
        mSpSendType.setSelection(mSendType);

        // Period
        mEdPeriod.setText(Integer.toString(mPeriod));

        // Frame ID
        String sAddr;
        if (mIsCanStandard) {
            // Zero-padded to the mode's width, for example ID 0x12 gives "012" in standard mode
            // and "00000012" in extended mode.
            sAddr = String.format("%03X", mFrameId);
        } else {
            sAddr = String.format("%08X", mFrameId);
        }
        mEdFrameId.setText(sAddr);

        // Request
        mCbIsRequest.setChecked(mFrameIsRequest);

        // Length
        ArrayList<String> lenArray = new ArrayList<>();
        // Nine entries, 0 to 8, so the position equals the data length.
        for (int i = 0; i <= 8; i++) {
            lenArray.add(Integer.toString(i));
        }
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, lenArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpDataLen.setAdapter(adapter);
        // mFrameLen must be in 0 to 8 to pick an existing entry.
        mSpDataLen.setSelection(mFrameLen);

        // Data
        for (int i = 0; i < 8; i++) {
            // %X formats a Byte by its own 8 bits, so a negative byte such as 0x9A gives "9A".
            mEdData[i].setText(String.format("%02X", mFrameData[i]));
        }
    }

}
