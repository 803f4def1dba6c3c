/*
 * Opens SendItemActivity with intent extras for new, edit and duplicate modes on channel 0, fills
 * in or reads its fields and presses apply. It then checks what the send list holds after
 * CTestEnv.reset makes the holder load it again from the database. It also checks that an invalid
 * frame ID, period or data byte is refused with a toast and that nothing is stored.
 */
package com.landeza.canbusanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendItemActivityTest {

    @Before
    public void setUp() {
        CTestEnv.reset();
    }

    @After
    public void tearDown() {
        CTestEnv.reset();
    }

    /**
     * The extras select the mode, channel 0, the item position and a standard frame format.
     * setup() runs the lifecycle, so the fields are already filled when the test reads them.
     */
    private static SendItemActivity open(int type, int pos) {
        Intent intent = new Intent(CGeneral.context, SendItemActivity.class)
                .putExtra(SendItemActivity.EXTRA_TYPE, type)
                .putExtra(SendItemActivity.EXTRA_ITEM_CHANNEL, 0)
                .putExtra(SendItemActivity.EXTRA_ITEM_POS, pos)
                .putExtra(SendItemActivity.EXTRA_ITEM_CAN_STANDARD, true);
        return Robolectric.buildActivity(SendItemActivity.class, intent).setup().get();
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * An on-request item whose frame is standard, with one data byte 0x9A. It is not set active.
     */
    private static CSendHolder.CSendItem addItem(String caption, int id) {
        CSendHolder holder = CSendHolder.getInstance();
        CSendHolder.CSendItem si = holder.createNewSendItem();
        si.setCaption(caption);
        si.setType(CSendHolder.SEND_TYPE_ON_REQUEST);
        si.getFrame().ID = id;
        si.getFrame().isStandard = true;
        si.getFrame().Len = 1;
        si.getFrame().Data[0] = (byte) 0x9A;
        holder.addSendItem(0, si);
        return si;
    }

    @Test
    public void newPeriodicItemIsSavedAndReadBackAfterReload() {
        SendItemActivity activity = open(SendItemActivity.DIALOG_TYPE_NEW, 0);
        setText(activity, R.id.edMnemonic, "Ping");
        ((Spinner) activity.findViewById(R.id.spType)).setSelection(CSendHolder.SEND_TYPE_PERIODIC);
        setText(activity, R.id.edPeriod, "250");
        // 7FF is hex for the largest 11-bit ID.
        setText(activity, R.id.edFrameId, "7FF");
        ((Spinner) activity.findViewById(R.id.spDataLen)).setSelection(2);
        setText(activity, R.id.edData0, "AB");
        setText(activity, R.id.edData1, "FF");
        activity.findViewById(R.id.btApply).performClick();

        // A valid apply closes the screen with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Dropping the singletons means the values below come from the stored list, not from
        // objects kept in memory.
        CTestEnv.reset(); // reads the list again from the database
        CSendHolder holder = CSendHolder.getInstance();
        assertEquals(1, holder.getSendListCount(0));
        CSendHolder.CSendItem si = holder.getSendItem(0, 0);
        assertEquals("Ping", si.getCaption());
        assertEquals(CSendHolder.SEND_TYPE_PERIODIC, si.getType());
        assertEquals(250, si.getPeriod());
        // The new item comes back active even though the test never set that.
        assertTrue(si.isActive());
        assertEquals(0x7FF, si.getFrame().ID);
        assertTrue(si.getFrame().isStandard);
        assertEquals(2, si.getFrame().Len);
        // Data bytes that were not entered are stored as zero.
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xFF, 0, 0, 0, 0, 0, 0}, si.getFrame().Data);
    }

    @Test
    public void editAndDuplicateStartFromTheItem() {
        addItem("First", 0x12);
        addItem("Second", 0x34);

        SendItemActivity edit = open(SendItemActivity.DIALOG_TYPE_EDIT, 0);
        assertTrue(text(edit, R.id.tvTitle).endsWith(CGeneral.getResString(R.string.cap_send_item_dlg_edit)));
        assertEquals("First", text(edit, R.id.edMnemonic));
        // The ID is shown as three zero-padded hex digits: 0x12 gives "012".
        assertEquals("012", text(edit, R.id.edFrameId));
        assertEquals("9A", text(edit, R.id.edData0));
        setText(edit, R.id.edMnemonic, "Edited");
        edit.findViewById(R.id.btApply).performClick();

        // The duplicate starts from the item as it was just edited, so it shows "Edited".
        SendItemActivity duplicate = open(SendItemActivity.DIALOG_TYPE_DUBLICATE, 0);
        assertEquals("Edited", text(duplicate, R.id.edMnemonic));
        duplicate.findViewById(R.id.btApply).performClick();

        CTestEnv.reset();
        CSendHolder holder = CSendHolder.getInstance();
        // The copy is inserted right after its source, at index 1, with the source's ID and type.
        // That pushes "Second" to index 2.
        assertEquals(3, holder.getSendListCount(0));
        assertEquals("Edited", holder.getSendItem(0, 0).getCaption());
        assertEquals("Edited", holder.getSendItem(0, 1).getCaption());
        assertEquals(0x12, holder.getSendItem(0, 1).getFrame().ID);
        assertEquals(CSendHolder.SEND_TYPE_ON_REQUEST, holder.getSendItem(0, 1).getType());
        assertEquals("Second", holder.getSendItem(0, 2).getCaption());
    }

    @Test
    public void badFieldsAreRefusedAndNothingIsSaved() {
        SendItemActivity activity = open(SendItemActivity.DIALOG_TYPE_NEW, 0);
        // 0x800 is one above 7FF, so it does not fit a standard ID and is refused.
        setText(activity, R.id.edFrameId, "800");
        activity.findViewById(R.id.btApply).performClick();
        assertEquals("Incorrect frame id value", ShadowToast.getTextOfLatestToast());

        setText(activity, R.id.edFrameId, "7FF");
        ((Spinner) activity.findViewById(R.id.spType)).setSelection(CSendHolder.SEND_TYPE_PERIODIC);
        // An empty period is refused once the type is periodic.
        setText(activity, R.id.edPeriod, "");
        activity.findViewById(R.id.btApply).performClick();
        assertEquals("Incorrect transmit period", ShadowToast.getTextOfLatestToast());

        setText(activity, R.id.edPeriod, "100");
        // "G1" is not valid hex, so the data field is refused.
        setText(activity, R.id.edData3, "G1");
        activity.findViewById(R.id.btApply).performClick();
        assertEquals("Incorrect data value", ShadowToast.getTextOfLatestToast());

        // After each refusal the screen stays open and the send list stays empty.
        assertFalse(activity.isFinishing());
        assertEquals(0, CSendHolder.getInstance().getSendListCount(0));
    }
}
