/*
 * Dialog for adding, editing or deleting a saved custom status made of a mode and message text,
 * reporting the outcome to its target fragment through onActivityResult with request code 100. The
 * constructor's mode, message and editing values are saved in onSaveInstanceState and restored in
 * onActivityCreated, which then pre-fills the text, shows the delete button when editing and
 * selects the spinner position. Spinner positions 0, 1 and 2 map to available, away and busy in
 * both directions. Saving stores a new StatusRow and returns cstat_msg and cstat_mode; deleting
 * returns deleted set to true.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.storage.StatusDataSource;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.PelroriaDialogFragment;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarDialogView;

public class CustomStatusDialogFragment extends PelroriaDialogFragment {

  private int mode;
  private String message;
  private boolean editing;

  private ViewGroup topLayout;
  private EditText textField;
  private Spinner modeField;
  private Button button_delete;
  private MessageView message_view;
  private TitleBarDialogView title_bar;
  private StatusRow originalstatus;

  /**
   * Used when the framework recreates the dialog; fields then come from the saved bundle in
   * onActivityCreated.
   */
  public CustomStatusDialogFragment() {
  }

  public CustomStatusDialogFragment(int mode, String msg, boolean editing) {
    this.mode = mode;
    message = msg;
    this.editing = editing;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_custom_status, container, false);

    showKeyboardOnStart();

    topLayout = (ViewGroup) view.findViewById(R.id.layout);
    textField = (EditText) view.findViewById(R.id.status_text);
    modeField = (Spinner) view.findViewById(R.id.status_mode);
    button_delete = (Button) view.findViewById(R.id.button_delete);
    message_view = (MessageView) view.findViewById(R.id.message_view);
    title_bar = (TitleBarDialogView) view.findViewById(R.id.title_bar);

    title_bar.initialize(this, getString(R.string.add_custom_status_message));

    title_bar.setRightButtonAction(new Runnable() {
      @Override
      public void run() {
        addUpdateStatus();
      }
    });

    button_delete.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        deleteStatus();
      }
    });

    // The order of these entries must match the position mapping in onActivityCreated and
    // addUpdateStatus.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
    adapter.add(Mode.displayName(Mode.MODE_AVAILABLE));
    adapter.add(Mode.displayName(Mode.MODE_AWAY));
    adapter.add(Mode.displayName(Mode.MODE_BUSY));
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    modeField.setAdapter(adapter);
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("mode", mode);
    savedInstanceState.putString("message", message);
    savedInstanceState.putBoolean("editing", editing);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // On recreation the bundle overrides whatever the no-argument constructor left in the fields.
    if (savedInstanceState != null) {
      mode = savedInstanceState.getInt("mode");
      message = savedInstanceState.getString("message");
      editing = savedInstanceState.getBoolean("editing");
    }
    if (editing) {
      // Snapshot of the entry being edited, used later to remove it from StatusDataSource on save
      // or delete.
      originalstatus = new StatusRow(Mode.getMode(mode), message, true);
      textField.setText(message);
      button_delete.setVisibility(View.VISIBLE);
    }
    // Any other mode, including available, leaves the spinner at its default position 0; for
    // example a busy mode selects position 2.
    if (mode == Mode.MODE_AWAY.getMode()) {
      modeField.setSelection(1);
    } else if (mode == Mode.MODE_BUSY.getMode()) {
      modeField.setSelection(2);
    }
  }

  @Override
  public MessageView getMessageView() {
    return message_view;
  }

  @Override
  public ViewGroup getTopLevelView() {
    return topLayout;
  }

  private void addUpdateStatus() {
    final String message = textField.getText().toString();
    // An empty message shows an error and keeps the dialog open without saving anything.
    if (TextUtils.isEmpty(message)) {
      getMessageView().showError("Please enter a custom message.");
    } else {
      int idx = modeField.getSelectedItemPosition();
      final Mode selectedMode;
      // Position 1 maps to away, 2 to busy, and anything else, including no selection, to
      // available.
      if (idx == 1) {
        selectedMode = Mode.MODE_AWAY;
      } else if (idx == 2) {
        selectedMode = Mode.MODE_BUSY;
      } else {
        selectedMode = Mode.MODE_AVAILABLE;
      }
      if (editing) {
        // the edited entry replaces the original one, so delete the original first
        StatusDataSource.removeStatus(originalstatus);
      }
      StatusDataSource.saveStatus(new StatusRow(selectedMode, message, true));

      // The result is delivered on the UI thread, and the dialog is dismissed only after the
      // target fragment has handled it.
      PelroriaIM.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Intent intent = new Intent();
          intent.putExtra("cstat_msg", message);
          intent.putExtra("cstat_mode", selectedMode.getMode());
          getTargetFragment().onActivityResult(100, Activity.RESULT_OK, intent);
          hideKeyboard();
          CustomStatusDialogFragment.this.dismiss();
        }
      });
    }
  }

  /**
   * Removes the original entry and reports only the deleted flag, with no message or mode extras.
   */
  private void deleteStatus() {
    StatusDataSource.removeStatus(originalstatus);
    Intent intent = new Intent();
    intent.putExtra("deleted", true);
    getTargetFragment().onActivityResult(100, Activity.RESULT_OK, intent);
    hideKeyboard();
    this.dismiss();
  }

}
