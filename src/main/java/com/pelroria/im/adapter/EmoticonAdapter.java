/*
 * Supplies the emoticon picker grid with one fixed-size image cell per emoticon in the given list,
 * in list order. A new cell is created only when the grid has no recycled view to hand back. A
 * recycled cell keeps its size and scale type and only gets the new image and description.
 */
package com.pelroria.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelroria.im.model.Emoticon;
import com.pelroria.im.util.ScreenUtils;

import java.util.List;

/**
 * The cells of the emoticon picker grid: one image per emoticon of the chat service's pack.
 */
public class EmoticonAdapter extends BaseAdapter {
	private final Context context;
	private final List<Emoticon> emoticons;

	public EmoticonAdapter(Context context, List<Emoticon> emoticons) {
		this.context = context;
		this.emoticons = emoticons;
	}

	public int getCount() {
		return emoticons.size();
	}

	public Object getItem(int position) {
		return emoticons.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(context);
			// Each cell is 48 by 48 as converted by ScreenUtils.toPixels.
			view.setLayoutParams(new AbsListView.LayoutParams(ScreenUtils.toPixels(48), ScreenUtils.toPixels(48)));
			// CENTER draws the image unscaled in the middle of the cell.
			view.setScaleType(ImageView.ScaleType.CENTER);
		}
		Emoticon emoticon = emoticons.get(position);
		view.setImageDrawable(emoticon.getDrawable());
		// The emoticon's name is the text accessibility services read for the cell.
		view.setContentDescription(emoticon.getName());
		return view;
	}
}
