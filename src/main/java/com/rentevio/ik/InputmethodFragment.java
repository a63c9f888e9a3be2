/*
 * Captures soft-keyboard input in an EditText and forwards it through sendMsg as text messages and
 * key-event messages. The keyboard is requested 500 ms after the window gains focus. On focus loss
 * a pending request is cancelled, the keyboard is hidden, and the host is asked to close the input
 * method. Text edits arrive through the TextWatcher callbacks, while the DEL and ENTER keys arrive
 * through onKey.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEventEx;

public class InputmethodFragment extends BaseFragment implements TextWatcher, View.OnKeyListener {
    private InputMethodManager inputMethodManager;
    private EditText editText;
    /**
     * Kept as a single instance so hide() can cancel a pending delayed show with removeCallbacks.
     */
    private Runnable showSoftInput = new Runnable() {

        @Override
        public void run() {
            inputMethodManager.showSoftInput(editText, 0);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rentevio__fragment_inputmethod, container, false);
        inputMethodManager = (InputMethodManager) inflater.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText = (EditText) view.findViewById(R.id.editText);
        editText.addTextChangedListener(this);
        editText.setOnKeyListener(this);
        // Focus goes to the EditText so the soft keyboard targets it when shown.
        editText.requestFocus();
        return view;
    }

    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            show();
        } else {
            // Hiding runs before closeInputmethod() so a delayed show cannot reopen the keyboard
            // afterwards.
            hide();
            closeInputmethod();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        editText.removeTextChangedListener(this);
    }

    private void show() {
        // 显示输入法
        Config.getHandler().postDelayed(showSoftInput, 500);
    }

    private void hide() {
        // 隐藏输入法
        Config.getHandler().removeCallbacks(showSoftInput);
        // The show request uses flags 0 rather than SHOW_FORCED, so HIDE_NOT_ALWAYS does hide it.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An edit that replaces `before` characters with `count` new ones is sent as that many
        // backspaces plus the new text. Example: replacing "ab" with "abc" gives start 0, before
        // 2, count 3, so two backspaces are sent, then "abc". Pure deletions (count 0) send
        // nothing here.
        if (count > 0) {
            if (before > 0) {
                // 退格符
                while (before-- > 0) {
                    Log.i("inputmethod", "退格");
                    doBackSpace();
                }
            }
            // The range start to start + count is exactly the text that was inserted.
            String text = s.subSequence(start, start + count).toString();
            doText(text);
            Log.i("inputmethod", text);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        final int action = event.getAction();
        switch (keyCode) {
            // Both key down and key up are consumed, but only ACTION_UP sends a message, so one
            // press sends exactly one backspace. The following setText("") reaches onTextChanged
            // with count 0 and sends nothing extra.
            case KeyEvent.KEYCODE_DEL: {
                // 退格键（67）
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "退格");
                    editText.setText("");
                    doBackSpace();
                }
                return true;
            }
            case KeyEvent.KEYCODE_ENTER: {
                // 回车键（66）
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "回车");
                    editText.setText("");
                    doEnter();
                }
                return true;
            }
            // Other keys are left to the EditText, and their text arrives through onTextChanged.
            default:
                return false;
        }
    }

    private void doText(String text) {
        // 发送文本消息
        final MsgInputText msg = new MsgInputText(text);
        sendMsg(msg);
    }

    private void doBackSpace() {
        // ASCII退格符
        final MsgKeyEventEx msg = new MsgKeyEventEx(8);
        sendMsg(msg);
    }

    private void doEnter() {
        // ASCII回车符
        final MsgKeyEventEx msg = new MsgKeyEventEx(13);
        sendMsg(msg);
    }

    private void closeInputmethod() {
        final Activity activity = getActivity();
        final Fragment parent = getParentFragment();
        // A parent fragment takes precedence over the activity. If neither implements
        // InputmethodAction, nothing happens, and the returned boolean is ignored.
        if (parent != null && parent instanceof InputmethodAction) {
            ((InputmethodAction) parent).closeInputmethod();
        } else if (activity != null && activity instanceof InputmethodAction) {
            ((InputmethodAction) activity).closeInputmethod();
        }
    }

    /**
     * Implemented by the hosting parent fragment or activity to close the input-method screen.
     */
    public static interface InputmethodAction {
        /**
         * 关闭输入法的Action
         *
         * @return 已经处理则返回true
         */
        public boolean closeInputmethod();
    }
}
