/*
 * Connects an on-screen KeyboardView from the given activity's layout to a single EditText, using
 * the key layout in R.xml.symbols. Every key press goes through keyListener, which edits the text
 * at the cursor, moves the cursor, or hides the keyboard. show, hide and isVisible only change or
 * read the view's visibility.
 */
package com.quaroren.zima.widget;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.quaroren.zimaemnew.R;

public class SecureKeyboard {

    private KeyboardView keyboardView;
    private Keyboard k1;
    private EditText editText;

    /**
     * The activity must already show a layout containing R.id.keyboard_view; otherwise
     * findViewById gives null and setKeyboard throws.
     */
    public SecureKeyboard(Activity activity, Context context, EditText editText) {
        this.editText = editText;
        //加载Keyboard XML文件布局
        k1 = new Keyboard(context, R.xml.symbols);

        //获取KeyboardView控件并设置控件可用
        keyboardView = (KeyboardView) activity.findViewById(R.id.keyboard_view);
        keyboardView.setKeyboard(k1);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(true);

        //为KeyboardView控件设置按键监听接口
        keyboardView.setOnKeyboardActionListener(keyListener);
    }

    public void hide() {
        int visibility = keyboardView.getVisibility();
        if (visibility == View.VISIBLE) {
            keyboardView.setVisibility(View.GONE);
        }
    }

    public void show() {
        int visibility = keyboardView.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            keyboardView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isVisible() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            Editable editable = editText.getText();
            // Only the selection start is used. With a range selected, deletes and inserts act at
            // its start and the selected text stays.
            int start = editText.getSelectionStart();
            if (primaryCode == Keyboard.KEYCODE_CANCEL) { //退出按钮
                hide();
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) { //删除
                if (editable != null && editable.length() > 0) {
                    if (start > 0) {
                        // Removes the character before the cursor: "abc" with the cursor at 2
                        // becomes "ac".
                        editable.delete(start - 1, start);
                    }
                }
            } else if (primaryCode == 57419) { //左移
                // Cursor moves are kept between 0 and the text length.
                if (start > 0) {
                    editText.setSelection(start - 1);
                }
            } else if (primaryCode == 57421) { //右移
                if (start < editText.length()) {
                    editText.setSelection(start + 1);
                }
            } else { //小键盘
                // Any other key code is inserted at the cursor as the single char with that value.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onPress(int keyCode) {
        }

        @Override
        public void onRelease(int keyCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }
    };
}
