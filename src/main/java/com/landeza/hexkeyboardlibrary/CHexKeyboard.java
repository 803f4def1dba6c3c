package com.landeza.hexkeyboardlibrary;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * The app's own keyboard for hex and decimal fields: a registered field never opens the system
 * keyboard; this one shows below it instead.
 */
public class CHexKeyboard {

    public static final int CODE_DELETE = Keyboard.KEYCODE_DELETE;
    public static final int CODE_DONE = Keyboard.KEYCODE_DONE;
    public static final int CODE_LEFT = -21;
    public static final int CODE_RIGHT = -22;
    public static final int CODE_ALLLEFT = -23;
    public static final int CODE_ALLRIGHT = -24;
    public static final int CODE_RETURN = -25;

    /**
     * onShow is called with the field each time the keyboard shows for it.
     */
    public interface IEvents {
        void onShow(View view);
    }

    private Activity mActivity;
    private KeyboardView mKeyboardView;
    private Keyboard mKeyboardHex;
    private Keyboard mKeyboardDec;
    private IEvents mEventHandler = null;
    private EditText mEditText = null; // the field the keyboard shows for
    private ArrayList<EditText> mEditTexts = new ArrayList<>();
    private int mMaxLength = 0; // 0 - no limit

    public CHexKeyboard(Activity activity, int viewId) {
        mActivity = activity;
        mKeyboardHex = new Keyboard(activity, R.xml.hexkbd);
        mKeyboardDec = new Keyboard(activity, R.xml.hexkbddec);
        mKeyboardView = activity.findViewById(viewId);
        mKeyboardView.setKeyboard(mKeyboardHex);
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mActionListener);
    }

    public void setEventHandler(IEvents handler) {
        mEventHandler = handler;
    }

    public void registerEditText(int id) {
        EditText edit = mActivity.findViewById(id);
        mEditTexts.add(edit);
        edit.setShowSoftInputOnFocus(false);
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    show(view);
                } else {
                    hide();
                }
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(view);
            }
        });
    }

    private void show(View view) {
        mEditText = (EditText) view;
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if (mEventHandler != null) {
            mEventHandler.onShow(view);
        }
    }

    private void hide() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    public void setModeHex() {
        mKeyboardView.setKeyboard(mKeyboardHex);
    }

    public void setModeDec() {
        mKeyboardView.setKeyboard(mKeyboardDec);
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
    }

    public void clearMaxLength() {
        mMaxLength = 0;
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams params = mKeyboardView.getLayoutParams();
        params.width = width;
        mKeyboardView.setLayoutParams(params);
    }

    public void setMargins(int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mKeyboardView.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        mKeyboardView.setLayoutParams(params);
    }

    private KeyboardView.OnKeyboardActionListener mActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            EditText edit = mEditText;
            if (edit == null) {
                return;
            }
            Editable text = edit.getText();
            int pos = Math.max(edit.getSelectionStart(), 0);

            switch (primaryCode) {
                case CODE_DELETE:
                    if (pos > 0) {
                        text.delete(pos - 1, pos);
                    }
                    break;
                case CODE_LEFT:
                    edit.setSelection(Math.max(pos - 1, 0));
                    break;
                case CODE_RIGHT:
                    edit.setSelection(Math.min(pos + 1, text.length()));
                    break;
                case CODE_ALLLEFT:
                    edit.setSelection(0);
                    break;
                case CODE_ALLRIGHT:
                    edit.setSelection(text.length());
                    break;
                case CODE_RETURN:
                    // the next registered field
                    int next = mEditTexts.indexOf(edit) + 1;
                    if (next < mEditTexts.size()) {
                        mEditTexts.get(next).requestFocus();
                    }
                    break;
                case CODE_DONE:
                    hide();
                    break;
                default:
                    if ((mMaxLength == 0) || (text.length() < mMaxLength)) {
                        text.insert(pos, Character.toString((char) primaryCode));
                    }
                    break;
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };
}
