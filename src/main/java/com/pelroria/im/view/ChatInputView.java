/*
 * A shared base for the chat input variants. Each subclass supplies the EditText and its shown or
 * hidden handling, and this class wires send behaviour onto that field. Hardware Enter and D-pad
 * center send on key down, Alt+Enter inserts a newline, and the soft keyboard's Send action sends.
 * updateTextInput reapplies the preference-driven key handling and then the subclass's line
 * limits.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.fragment.ChatFragment;
import com.pelroria.im.preference.Preferences;

public abstract class ChatInputView extends RelativeLayout {

    protected EditText text_input;

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatInputView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public abstract void updateTextInputParameters();

    public abstract EditText getTextInput();
    public abstract void clearTextInput();
    public abstract void setHidden();
    public abstract void setVisible();
    public abstract boolean isVisible();

    protected ChatFragment getChatFragment() {
        // Requires the view's context to be a HomeActivity; any other context makes this cast
        // throw.
        return ((HomeActivity)getContext()).getChatFragment();
    }

    public void updateTextInput() {
        text_input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Autocorrect and sentence capitalization are read from preferences each time this runs,
        // so later changes take effect on the next call.
        text_input.setKeyListener(TextKeyListener.getInstance(Preferences.autoCorrect(), Preferences.autoCapitalize() ? TextKeyListener.Capitalize.SENTENCES : TextKeyListener.Capitalize.NONE));
        text_input.setSingleLine(false);
        text_input.setHorizontallyScrolling(false);
        text_input.setVerticalScrollBarEnabled(true);
        updateTextInputParameters();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Subclasses must assign text_input before calling this, or getTextInput returns null
        // here.
        getTextInput().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        getTextInput().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key down is handled. The matching key up falls through and returns false,
                // so each press sends once.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            getChatFragment().sendMessage();
                            return true;
                        case KeyEvent.KEYCODE_ENTER:
                            if (event.isAltPressed()) {
                                getTextInput().append("\n");
                                return true;
                            }

                            // pressed 'Enter' key, trigger send
                            getChatFragment().sendMessage();
                            return true;
                    }
                }
                return false;
            }
        });
        getTextInput().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // events with Alt held are left unhandled
                if (keyEvent != null && keyEvent.isAltPressed())
                    return false;

                // Keyboard action specified: "Send"
                if (actionId == EditorInfo.IME_ACTION_SEND)
                    getChatFragment().sendMessage();
                return true;
            }
        });
    }
}
