/*
 * Replaces emoticon text with images when the preference allows it. setText(String, String) scans
 * the text for the given service, sets it as spannable, attaches an EmoticonSpan to each match,
 * then applies the text again. The spans align to the bottom of the line and replace zero font
 * descent and bottom values.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelroria.im.model.EmoticonSection;
import com.pelroria.im.model.Emoticons;
import com.pelroria.im.preference.Preferences;

public class EmoticonTextView extends TextView {
	public EmoticonTextView(Context context) {
		super(context);
	}

	public EmoticonTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmoticonTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setText(String text, String serviceStr) {
		EmoticonSection[] emotes = null;
		// Short-circuiting means the scan runs only when emoticons are enabled; a null or empty
		// scan result falls back to plain text.
		if (Preferences.showEmoticons() && (emotes = Emoticons.scanForEmoticons(text, serviceStr)) != null && emotes.length > 0) {
            super.setText(text, TextView.BufferType.SPANNABLE);

            Spannable em = (Spannable)getText();
            
            for (int i=0; i<emotes.length; i++) {
            	EmoticonSpan imgSpn = new EmoticonSpan(emotes[i].getEmoticon().getResource());
                em.setSpan(imgSpn, emotes[i].getStartIndex(), emotes[i].getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Applies the text again so the layout includes the added spans.
            setText(em);
		} else {
			super.setText(text);
		}
	}
	
	
	public class EmoticonSpan extends ImageSpan implements LineHeightSpan {
		public EmoticonSpan(int resource) {
			super(getContext(), resource, ALIGN_BOTTOM);
		}

		/**
		 * If the font metrics report a zero descent or bottom, they become 6 and 7 so the line
		 * keeps room below the baseline; values that are not zero are left alone.
		 */
		public void chooseHeight(CharSequence text, int start, int end,
				int spanstartv, int v, Paint.FontMetricsInt fm) {
			if (fm.descent == 0)
				fm.descent = 6;
			if (fm.bottom == 0)
				fm.bottom = 7;
		}
		
	}
}
