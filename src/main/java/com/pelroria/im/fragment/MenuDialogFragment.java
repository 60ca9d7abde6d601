/*
 * Shows a titled dialog listing string choices as single-line, clickable text rows with thin
 * dividers between them, and reports the tapped row's text back to the target fragment through
 * onActivityResult with the stored request code. The item list, title and request code live in
 * fields that are written to and read back from the saved-instance bundle, so they survive
 * recreation through the no-argument constructor. A target fragment must be set before any row is
 * tapped.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.drawable.SelectBackground;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.view.PelroriaDialogFragment;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarDialogView;

import java.util.ArrayList;

public class MenuDialogFragment extends PelroriaDialogFragment implements View.OnClickListener {

	private LinearLayout layout;
	private LinearLayout menu_items;
	private TitleBarDialogView title_bar;
	private ArrayList<String> items;
	private int request_code;
	private String title;


	public MenuDialogFragment(ArrayList<String> items, String title, int request_code) {
		this.items = items;
		this.title = title;
		this.request_code = request_code;
	}

	/**
	 * Leaves the fields empty; onCreateView fills them from the saved bundle when the system
	 * recreates the dialog.
	 */
	public MenuDialogFragment() {
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArrayList("items", items);
		savedInstanceState.putString("title", title);
		savedInstanceState.putInt("request_code", request_code);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// On first display the bundle is null, so the constructor's values are kept.
		if (savedInstanceState != null) {
			items = savedInstanceState.getStringArrayList("items");
			title = savedInstanceState.getString("title");
			request_code = savedInstanceState.getInt("request_code");
		}
		View view = inflater.inflate(
				R.layout.fragment_menu, container, false);		
		layout =  (LinearLayout) view.findViewById(R.id.layout);
		
		menu_items=  (LinearLayout) view.findViewById(R.id.menu_items_layout);
		
		title_bar = (TitleBarDialogView) view.findViewById(R.id.title_bar);
		title_bar.initialize(this, title);
		title_bar.hideRightButton();
		
		setItems();

		return view;
	}
	
	/**
	 * A null item list adds no rows, leaving only the title bar.
	 */
	private void setItems() {
		
		if (items != null) {	
			int count = 0;
			int padding = ScreenUtils.toPixels(16.0F);
			
			for (String item : items) {
				count = count + 1;
				TextView itemView = new TextView(getActivity());
				itemView.setPadding(padding, padding, padding, padding);
				itemView.setTextAppearance(getActivity(), R.style.menu_item);
				itemView.setText(item);
				itemView.setClickable(true);
				itemView.setEnabled(true);
				itemView.setMaxLines(1);
				
				itemView.setBackgroundDrawable(new SelectBackground(R.color.screen_background_light));
				itemView.setOnClickListener(this);
				
				menu_items.addView(itemView);
				// The count is one-based, so no divider follows the last row: three items give two
				// dividers.
				if (count != items.size()) {
					//put divider
					View border = new View(getActivity());
					border.setBackgroundColor(getResources().getColor(R.color.dialog_list_divider));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					border.setLayoutParams(params);
					menu_items.addView(border);
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.putExtra("menu_item", ((TextView)view).getText().toString());
		// The chosen text is sent under "menu_item", so two rows with the same label cannot be
		// told apart by the receiver.
		MenuDialogFragment.this.dismiss();
		getTargetFragment().onActivityResult(request_code, Activity.RESULT_OK, intent);
	}

	@Override
	public MessageView getMessageView() {	
		// No message view exists for this dialog.
		return null;
	}
	
	@Override
	public ViewGroup getTopLevelView() {
		return layout;
	}
	
}
