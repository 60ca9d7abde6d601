/*
 * Shows a chat list group header: the group name in bold with a count beside it.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.R;

public class ChatListGroupView extends RelativeLayout {
    private TextView text_view, count_view;
    private RelativeLayout layout;

    public ChatListGroupView(Context context) {
        super(context);
    }

    public ChatListGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatListGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        text_view = (TextView)findViewById(R.id.text);
        count_view = (TextView)findViewById(R.id.count);
        layout = (RelativeLayout)findViewById(R.id.layout);
    }

    public void bindView(String name, int count) {
        // The name is set as HTML parsed from bold tags wrapped around it, rather than by styling
        // the TextView.
        text_view.setText(Html.fromHtml("<b>" + name + "</b>"));
        // The count is shown as plain decimal text, zero included.
        count_view.setText(String.valueOf(count));
    }
}
