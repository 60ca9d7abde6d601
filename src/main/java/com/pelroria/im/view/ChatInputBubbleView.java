/*
 * Draws a speech-bubble chat input with a pointer on its lower edge, and runs its show and hide
 * animations. Whether the bubble is shown is kept only in the left padding: zero means shown, and
 * a screen-width pad means hidden. onDraw paints the bubble only when shown. Typing into a bubble
 * that is not shown makes the chat fragment show it with the keyboard, and emptying the text makes
 * the fragment hide it. fadeOut sets setGone so the hide happens when the out animation ends, and
 * fadeIn clears that flag first.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelroria.im.R;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.ScreenUtils;

public class ChatInputBubbleView extends ChatInputView implements View.OnClickListener {
    ImageView btn_close_bubble, btn_emoticons, btn_send, btn_collapse;
    Animation chatbubble_out_corner, chatbubble_in_corner, chatbubble_out_bottom, chatbubble_in_bottom;
    /**
     * Set by fadeOut and read in onAnimationEnd, which calls setHidden once. fadeIn resets it, so
     * a fade-out that is still running cannot hide a bubble that was just shown again.
     */
    boolean setGone;

    int w, h, hiddenPadding = 0;
    /**
     * p insets the path on the left and bottom, and ptr on the top and right. The triangle values
     * place and size the pointer on the bottom edge.
     */
    float radius, stroke, p, ptr, triangle_offset, triangle_height, triangle_half_width;
    Path path;
    Paint strokepaint, paint;
    int border_color, background_color;

    public ChatInputBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatInputBubbleView(Context context) {
        super(context);
        init();
    }

    private void init() {
        chatbubble_out_corner = AnimationUtils.loadAnimation(getContext(), R.anim.chatinput_out_corner);
        chatbubble_in_corner = AnimationUtils.loadAnimation(getContext(), R.anim.chatinput_in_corner);
        chatbubble_out_bottom = AnimationUtils.loadAnimation(getContext(), R.anim.chatinput_out_bottom);
        chatbubble_in_bottom = AnimationUtils.loadAnimation(getContext(), R.anim.chatinput_in_bottom);

        // The left padding that hides the bubble: one maximum screen width pushes the content out
        // of view.
        hiddenPadding = ScreenUtils.getMaxScreenWidth();

        background_color = ResourceUtils.getColor(R.color.bubble_input_background);
        border_color = ResourceUtils.getColor(R.color.bubble_input_border);

        radius = ScreenUtils.toPixelsF(18);
        stroke = ScreenUtils.toPixelsF(1.5f);
        p = ScreenUtils.toPixelsF(2f);
        ptr = ScreenUtils.toPixelsF(7);

        triangle_offset = ScreenUtils.toPixelsF(50);
        triangle_height = ScreenUtils.toPixelsF(10);
        triangle_half_width = ScreenUtils.toPixelsF(8);

        strokepaint = new Paint();
        strokepaint.setStyle(Paint.Style.STROKE);
        strokepaint.setStrokeWidth(stroke);
        strokepaint.setColor(border_color);
        strokepaint.setAntiAlias(true);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background_color);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onFinishInflate() {
        text_input = (EditText)findViewById(R.id.text_input);

        btn_close_bubble = (ImageView)findViewById(R.id.btn_bubble_close);
        btn_emoticons = (ImageView)findViewById(R.id.btn_bubble_emoticons);
        btn_send = (ImageView)findViewById(R.id.btn_bubble_send);
        btn_collapse = (ImageView)findViewById(R.id.btn_bubble_collapse);

        btn_send.setOnClickListener(this);
        btn_emoticons.setOnClickListener(this);
        btn_close_bubble.setOnClickListener(this);
        btn_collapse.setOnClickListener(this);
        getTextInput().addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) {
                // When the text becomes empty while shown, the fragment is asked to hide the
                // bubble. When text appears while not shown, the fragment is asked to show the
                // bubble and the keyboard.
                if (TextUtils.isEmpty(s)) {
                    if (isVisible())
                        getChatFragment().hideChatBubble();
                } else if (!isVisible()) {
                    getChatFragment().showChatBubble();
                    getChatFragment().showKeyboard();
                }
            }
        });

        // Called last because the base class attaches its listeners through getTextInput, which
        // returns null until text_input is assigned above.
        super.onFinishInflate();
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
    public void setHidden() {
        // Hiding is done only by this padding. The children shift off to the right, and onDraw
        // skips the bubble path.
        setPadding(hiddenPadding, 0, 0, 0);
        invalidate();
    }

    @Override
    public void setVisible() {
        setPadding(0, 0, 0, 0);
        text_input.requestFocus();
        invalidate();
    }
    @Override
    public boolean isVisible() {
        // Tests padding, not View visibility. So the view still reports visible after fadeOut,
        // until its animation ends.
        return getPaddingLeft() == 0 ? true : false;
    }
    public boolean isHidden() {
        return getPaddingLeft() > 0 ? true : false;
    }

    @Override
    public void onClick(View view) {
        // Close empties the field, which also reaches the watcher's hide request while still
        // shown, and then hides explicitly. Any other view delivered here only gets the field
        // focused.
        if (view.equals(btn_close_bubble)) {
            text_input.setText("");
            getChatFragment().hideChatBubble();
        } else if (view.equals(btn_send))
            getChatFragment().sendMessage();
        else if (view.equals(btn_emoticons))
            getChatFragment().launchEmoticonDialog();
        else if (view.equals(btn_collapse))
            getChatFragment().showInlineInput();
        else
            text_input.requestFocus();
    }

    @Override
    protected void onAnimationEnd() {
        if (setGone) {
            setHidden();
            setGone = false;
        }
    }
    /**
     * Acts only when hidden. The in animation is picked by corner and delayed 200 ms unless the
     * keyboard is already up. The padding is cleared before the animation starts.
     */
    public void fadeIn(boolean corner, boolean keyboard_up) {
        setGone = false;
        if (isHidden()) {
            Animation a = corner ? chatbubble_in_corner : chatbubble_in_bottom;
            a.setStartOffset(keyboard_up ? 0 : 200);
            setVisible();
            startAnimation(a);
        }
    }
    public void fadeOut(boolean corner) {
        if (isVisible()) {
            startAnimation(corner ? chatbubble_out_corner : chatbubble_out_bottom);
            setGone = true;
        }
    }

    @Override
    public void updateTextInputParameters() {
        if (ScreenUtils.isLandscape()) {
            setDisplayLandscape();
        } else {
            setDisplayPortrait();
        }
    }

    public void setDisplayPortrait() {
        // Assumes the parent is a FrameLayout; any other parent makes this cast throw.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        params.leftMargin = ScreenUtils.toPixels(55);
        params.bottomMargin = ScreenUtils.toPixels(25);
        params.rightMargin = ScreenUtils.toPixels(20);
        this.setLayoutParams(params);

        text_input.setMinLines(3);
        text_input.setMaxLines(3);
    }

    /**
     * The short-screen margins are set first and then overwritten in one of the branches below. So
     * the final margins and line count depend only on the height test.
     */
    public void setDisplayLandscape() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        params.leftMargin = ScreenUtils.toPixels(120);
        params.bottomMargin = ScreenUtils.toPixels(20);
        params.rightMargin = ScreenUtils.toPixels(20);
        this.setLayoutParams(params);

        // tall screens get three lines and a bubble starting at mid-width
        if (ScreenUtils.getScreenHeight() > ScreenUtils.toPixels(800)) {
            text_input.setMinLines(3);
            text_input.setMaxLines(3);
            // E.g. on a screen 1600 px wide, the left margin becomes 800 px.
            params.leftMargin = ScreenUtils.getScreenWidth() / 2;
            params.bottomMargin = ScreenUtils.toPixels(25);
            params.rightMargin = ScreenUtils.toPixels(20);
            this.setLayoutParams(params);
        } else {
            text_input.setMinLines(2);
            text_input.setMaxLines(2);
            params.leftMargin = ScreenUtils.toPixels(120);
            params.bottomMargin = ScreenUtils.toPixels(20);
            params.rightMargin = ScreenUtils.toPixels(20);
            this.setLayoutParams(params);
        }
    }

    @Override
    protected void onSizeChanged(int nw, int nh, int _w, int _h) {
        w = nw;
        h = nh;
        path = new Path();
        // Builds the outline clockwise: the top-left arc from 180 degrees, then the top-right arc,
        // then the bottom-right arc raised by triangle_height. Next come the pointer, then the
        // bottom-left arc, then the left edge back up. Each arc oval is radius across, so each
        // corner curves over half of radius.
        path.addArc(new RectF(p, ptr, radius + p, radius + ptr), 180, 90);

        path.arcTo(new RectF(w - radius - ptr, ptr, w - ptr, radius + ptr), 270, 90);

        path.arcTo(new RectF(w - radius - ptr, h - radius - p - triangle_height, w - ptr, h - p - triangle_height), 0, 90);
        path.lineTo(w - p - triangle_offset, h - p - triangle_height);
        // The pointer tip sits on the bottom inset line. E.g. if p, triangle_offset and
        // triangle_half_width come out as 2, 50 and 8 pixels and w is 400, the base runs from
        // x=348 to x=332 and the tip is at x=340.
        path.lineTo(w - p - triangle_offset - triangle_half_width, h - p); // peak
        path.lineTo(w - p - triangle_offset - triangle_half_width * 2, h - p - triangle_height);
        path.arcTo(new RectF(p, h - radius - triangle_height, radius + p, h - p - triangle_height), 90, 90);

        path.lineTo(p, radius + ptr);
        path.close();
        super.onSizeChanged(nw, nh, _w, _h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Same test as isVisible, so a hidden bubble draws only its children. The fill goes first
        // so the stroke border lies on top.
        if (getPaddingLeft() == 0) {
            canvas.drawPath(path, paint);
            canvas.drawPath(path, strokepaint);
        }
    }

}
