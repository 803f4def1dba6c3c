/*
 * Drives the hex keyboard on the send-item screen under Robolectric. setUp opens SendItemActivity
 * for a standard-ID frame, and focus() puts an edit field under the keyboard. press() then feeds
 * key codes straight to the keyboard view's action listener, as taps would. The tests check field
 * text, focus moves and keyboard visibility, and use hasKey to read the layout shown, which tells
 * hex mode from decimal mode.
 */
package com.landeza.hexkeyboardlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;

import com.landeza.canbusanalyzer.CGeneral;
import com.landeza.canbusanalyzer.CTestEnv;
import com.landeza.canbusanalyzer.SendItemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CHexKeyboardTest {

    private SendItemActivity mActivity;
    private KeyboardView mKeyboardView;

    @Before
    public void setUp() {
        CTestEnv.reset();
        Intent intent = new Intent(CGeneral.context, SendItemActivity.class)
                .putExtra(SendItemActivity.EXTRA_ITEM_CAN_STANDARD, true);
        mActivity = Robolectric.buildActivity(SendItemActivity.class, intent).setup().get();
        mKeyboardView = mActivity.findViewById(com.landeza.canbusanalyzer.R.id.keyboardview);
    }

    private EditText focus(int id) {
        EditText edit = mActivity.findViewById(id);
        edit.requestFocus();
        return edit;
    }

    private void press(String keys) {
        // getOnKeyboardActionListener is protected in KeyboardView, so it is called by reflection.
        KeyboardView.OnKeyboardActionListener listener =
                ReflectionHelpers.callInstanceMethod(mKeyboardView, "getOnKeyboardActionListener");
        for (char c : keys.toCharArray()) {
            int code = c;
            // Digits and letters go through as their own char code, and six symbols stand for
            // control keys; for example, "l<" moves left, then deletes.
            switch (c) {
                case '<': code = CHexKeyboard.CODE_DELETE; break;
                case 'l': code = CHexKeyboard.CODE_LEFT; break;
                case '^': code = CHexKeyboard.CODE_ALLLEFT; break;
                case '$': code = CHexKeyboard.CODE_ALLRIGHT; break;
                case '>': code = CHexKeyboard.CODE_RETURN; break;
                case '.': code = CHexKeyboard.CODE_DONE; break;
            }
            listener.onKey(code, null);
        }
    }

    private boolean hasKey(int code) {
        for (Keyboard.Key key : mKeyboardView.getKeyboard().getKeys()) {
            // Only each key's primary code is compared.
            if (key.codes[0] == code) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void keysTypeIntoTheFieldHeldToItsMaxLength() {
        assertEquals(View.GONE, mKeyboardView.getVisibility());
        EditText edFrameId = focus(com.landeza.canbusanalyzer.R.id.edFrameId);
        assertEquals(View.VISIBLE, mKeyboardView.getVisibility());
        assertTrue(hasKey('F'));

        // On the empty field, moving to the end and deleting three times leaves it empty, with no
        // error.
        press("$<<<");
        assertEquals("", edFrameId.getText().toString());
        press("1AF3"); // a standard ID has three digits at most
        assertEquals("1AF", edFrameId.getText().toString());
        // Trace: on "1AF", l moves the cursor before F and < deletes A, giving "1F". Then ^ goes
        // to the start, 2 makes "21F", and $ returns to the end.
        press("l<^2$");
        assertEquals("21F", edFrameId.getText().toString());

        press(">"); // return moves to the next field
        assertTrue(mActivity.findViewById(com.landeza.canbusanalyzer.R.id.edData0).hasFocus());
        press("."); // done hides the keyboard
        assertEquals(View.GONE, mKeyboardView.getVisibility());
    }

    @Test
    public void decimalModeHasNoHexDigits() {
        EditText edPeriod = focus(com.landeza.canbusanalyzer.R.id.edPeriod);
        assertFalse(hasKey('A'));
        assertTrue(hasKey('9'));
        // $ jumps past the field's preset "1000", so 0 and 5 append to give "100005".
        press("$05");
        assertEquals("100005", edPeriod.getText().toString());
    }
}
