/*
 * Shows a dialog where the user types a group name, and reports the result to its target fragment
 * under request code 102. Save passes the name in the "group" extra with an OK result, while
 * cancel sends a canceled result with no data. Both close the dialog and hide the keyboard.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelroria.im.R;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.PelroriaDialogFragment;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarDialogView;

public class NewGroupDialogFragment extends PelroriaDialogFragment {

    private EditText groupField;
    private MessageView message_view;
    private TitleBarDialogView title_bar;

    private LinearLayout topLayout;

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.fragment_new_group, container, false);

         showKeyboardOnStart();

         topLayout = (LinearLayout) view.findViewById(R.id.layout);
		 groupField = (EditText)view.findViewById(R.id.group_text);
		 message_view = (MessageView)view.findViewById(R.id.message_view);
		 title_bar = (TitleBarDialogView)view.findViewById(R.id.title_bar);
		 title_bar.initialize(this, getString(R.string.add_group));
		 title_bar.setRightButtonAction(new Runnable() {
				 @Override
				 public void run() {
					 addGroup();
				 }
		 });
		 title_bar.setLeftButtonAction(new Runnable() {
				 @Override
				 public void run() {
					 // The target fragment gets the cancel directly, with null data, so it must
					 // not read extras for a canceled result.
					 getTargetFragment().onActivityResult(102, Activity.RESULT_CANCELED, null);
					 hideKeyboard();
					 dismiss();
				 }
		 });

        return view;
    }

	private void addGroup() {
        String group = groupField.getText().toString();
        // An empty name leaves the dialog open and reports nothing.
        if (TextUtils.isNotEmpty(group)) {
            Intent intent = new Intent();
            intent.putExtra("group", group);
            getTargetFragment().onActivityResult(102, Activity.RESULT_OK, intent);
            hideKeyboard();
            dismiss();
        }
	}

    @Override
    public MessageView getMessageView() {
        return message_view;
    }

    @Override
    public ViewGroup getTopLevelView() { return topLayout; }

}
