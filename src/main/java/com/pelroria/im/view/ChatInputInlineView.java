/*
 * An inline chat input bar made of a text field with send, emoticon and expand buttons, whose
 * clicks go to the chat fragment supplied by the parent ChatInputView. Pixel sizes are computed in
 * the constructors, the children are looked up and wired once inflation finishes, and measuring
 * gives the bar an exact height driven by the text field. Hiding and showing are no-ops, so the
 * bar always reports itself visible.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelroria.im.R;
import com.pelroria.im.util.ScreenUtils;

public class ChatInputInlineView extends ChatInputView implements View.OnClickListener {
    ImageView btn_emoticons, btn_expand;
    Button btn_send;
    int input_max_height, padding_top, padding_bottom;

    public ChatInputInlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ChatInputInlineView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs from both constructors, so the paddings exist before onFinishInflate applies them.
     */
    private void init() {
        input_max_height = ScreenUtils.toPixels(77);
        padding_bottom = ScreenUtils.toPixels(4);
        padding_top = ScreenUtils.toPixels(5);
    }

    @Override
    protected void onFinishInflate() {
        text_input = (EditText)findViewById(R.id.text_input);
        btn_send = (Button)findViewById(R.id.btn_inline_send);
        btn_emoticons = (ImageView)findViewById(R.id.btn_inline_emoticons);
        btn_expand = (ImageView)findViewById(R.id.btn_inline_expand);

        setPadding(0, padding_top, 0, padding_bottom);
        btn_send.setOnClickListener(this);
        btn_emoticons.setOnClickListener(this);
        btn_expand.setOnClickListener(this);

        super.onFinishInflate();
    }

    @Override
    public void updateTextInputParameters() {
        // Keeps the text field between one and three lines tall.
        text_input.setMaxLines(3);
        text_input.setMinLines(1);
    }

    @Override
    public EditText getTextInput() {
        return text_input;
    }

    @Override
    public void clearTextInput() {
        text_input.getText().clear();
    }

    @Override
    public void setHidden() {}

    @Override
    public void setVisible() {}

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Matches the clicked view against each button in turn; a view that matches none does
        // nothing.
        if (view.equals(btn_send))
            getChatFragment().sendMessage();
        else if (view.equals(btn_emoticons))
            getChatFragment().launchEmoticonDialog();
        else if (view.equals(btn_expand))
            getChatFragment().showBubbleInput();
    }

    public void showExpandButton() {
        btn_expand.setVisibility(View.VISIBLE);
    }
    public void hideExpandButton() {
        btn_expand.setVisibility(View.GONE);
    }

    @Override
    protected void onSizeChanged(int nw, int nh, int _w, int _h) {
        // Caps the text field at input_max_height if it was measured taller, then requests a
        // redraw.
        if (text_input.getMeasuredHeight() > input_max_height) {
            text_input.setHeight(input_max_height);
            invalidate();
        }
        super.onSizeChanged(nw, nh, _w, _h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the text field first so its height can set the bar's own height.
        measureChild(text_input, widthMeasureSpec, heightMeasureSpec);
        // If the conversions gave 154, 10 and 8 pixels, the threshold is 136: a field measuring 60
        // yields 154, one measuring 140 yields 140, and resolveSize then limits the result to the
        // parent's spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resolveSize((text_input.getMeasuredHeight() < input_max_height - padding_bottom - padding_top) ? input_max_height : text_input.getMeasuredHeight(), heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
